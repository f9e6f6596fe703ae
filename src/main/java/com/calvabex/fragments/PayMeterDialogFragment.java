package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Pay meter: tells the user how much free content is left and offers a login. Dismissing it
 * reports onPaymeterDismissed; the login button reports onLoginButtonClicked instead.
 * Placeholder: the meter text and the login button are not shown yet.
 */
public class PayMeterDialogFragment extends DialogFragment {

    public static final String TAG = "PayMeterDialogFragment";

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();

        void onPaymeterDismissed();
    }

    private OnPaymeterDialogEventListener eventListener;

    /**
     * Returns this dialog, so that it can be shown in the same statement.
     */
    public PayMeterDialogFragment setEventListener(OnPaymeterDialogEventListener listener) {
        eventListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (eventListener != null) {
            eventListener.onPaymeterDismissed();
            eventListener = null;
        }
    }
}
