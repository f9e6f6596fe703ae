package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Username and password login dialog, used when the login type is neither browser ("piano") nor
 * Auth0. The status listener, if set, is told whether a login succeeded.
 * Placeholder: the login form is not shown yet, so the listener is never called.
 */
public class LoginDialogFragment extends DialogFragment {

    public interface LoginStatusListener {
        void onLoginStatusChanged(boolean isLoginSuccess);
    }

    private LoginStatusListener loginStatusListener;

    public void setLoginStatusListener(LoginStatusListener listener) {
        loginStatusListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }
}
