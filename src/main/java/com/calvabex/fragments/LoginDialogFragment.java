/*
 * Inflates the login layout, checks the entered fields and passes them to LoginManager.login with
 * this fragment as the response listener. The response can arrive on any thread, so
 * onLoginResponseReceived moves its work onto the UI thread. There it either records the logged-in
 * state and closes the dialog, or enables the button again and shows a message. The login button
 * stays disabled from the request until its response, so only one request is pending at a time.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;

/**
 * Username and password login dialog, used when the login type is neither browser ("piano") nor
 * Auth0: the whiz login against the publisher's authentication URL (LoginManager.login). A failed
 * login shows the server's message and keeps the dialog open; a successful one closes it. The
 * status listener, if set, is told whether a login succeeded.
 */
public class LoginDialogFragment extends DialogFragment implements LoginManager.LoginResponseListener {

    public interface LoginStatusListener {
        void onLoginStatusChanged(boolean isLoginSuccess);
    }

    private LoginStatusListener loginStatusListener;
    /**
     * Kept so the click handler and the response callback can reach the message view and the login
     * button after inflation.
     */
    private View rootView;

    public void setLoginStatusListener(LoginStatusListener listener) {
        loginStatusListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_dialog, container, false);
        rootView.findViewById(R.id.login).setOnClickListener(v -> {
            // The username is trimmed but the password is not: a username of only spaces counts as
            // empty, while spaces around a password are sent as typed.
            String userName = ((EditText) rootView.findViewById(R.id.userName)).getText().toString().trim();
            String password = ((EditText) rootView.findViewById(R.id.password)).getText().toString();
            if (userName.isEmpty() || password.isEmpty()) {
                showMessage("Please enter your username and password.");
            } else if (NetworkHelper.isNetworkConnected(requireActivity(), true)) {
                // Disabled before the call so a second tap cannot start another request; only a
                // failed response enables it again.
                v.setEnabled(false);
                LoginManager.login(userName, password, this);
            }
        });
        return rootView;
    }

    private void showMessage(String message) {
        TextView messageView = rootView.findViewById(R.id.loginMessage);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoginResponseReceived(boolean success, String message, boolean lockUI, boolean firstLogin) {
        FragmentActivity activity = getActivity();
        // The fragment may already be detached when the response comes back; the result is then
        // dropped and the status listener is not told.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (success) {
                AnalyticsManager.setUserSubscriberStatus(1);
                FBAnalytics.setLoggedInProperty(true);
                if (activity instanceof MFActivity) {
                    ((MFActivity) activity).showToast("Login successful.");
                }
                // Allows state loss because the response can arrive after the activity has saved
                // its state.
                dismissAllowingStateLoss();
            } else {
                rootView.findViewById(R.id.login).setEnabled(true);
                // A null server message falls back to the fixed text.
                showMessage(message == null ? "Incorrect username/password. Please try again." : message);
            }
            // The listener hears both outcomes, after the dialog's own handling.
            if (loginStatusListener != null) {
                loginStatusListener.onLoginStatusChanged(success);
            }
        });
    }
}
