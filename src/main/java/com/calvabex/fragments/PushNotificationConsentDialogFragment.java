package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;

/**
 * Push notification consent, shown below Android 13 where there is no system permission for it.
 * Allowing switches push, sound and vibration on (as the section front does when the system
 * permission is already granted); declining switches push off. The closed listener, if set, runs
 * when the dialog goes away.
 */
public class PushNotificationConsentDialogFragment extends DialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext().getApplicationContext();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.push_consent_title)
                .setMessage(R.string.push_consent_message)
                .setPositiveButton(R.string.push_consent_allow, (dialog, which) -> {
                    FCMTopicManager.initTopics();
                    WhizFCMInterface.setPushEnabled(context, true);
                    WhizFCMInterface.setSoundEnabled(context, true);
                    WhizFCMInterface.setVibrationEnabled(context, true);
                })
                .setNegativeButton(R.string.push_consent_deny, (dialog, which) ->
                        WhizFCMInterface.setPushEnabled(context, false))
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDialogClosedListener != null) {
            onDialogClosedListener.onDialogClosed();
            onDialogClosedListener = null;
        }
    }
}
