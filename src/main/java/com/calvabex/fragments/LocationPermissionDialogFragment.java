/*
 * Shows a plain AlertDialog with a title, a message and two buttons, and passes each button press
 * on to the one listener the caller sets. The dialog requests nothing itself; what follows a press
 * is left entirely to that listener.
 */
package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * Explains why location is needed before the app asks for the permission. The positive button
 * lets the caller request it (or open the app settings); the negative button declines.
 */
public class LocationPermissionDialogFragment extends DialogFragment {

    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * A plain field, so a dialog that the fragment manager re-creates starts with no listener and
     * its buttons only close it.
     */
    private LocationPermissionEventListener eventListener;

    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener listener) {
        eventListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.location_permission_title)
                .setMessage(R.string.location_permission_message)
                .setPositiveButton(R.string.location_permission_continue, (dialog, which) -> {
                    // Checked on each press, so with no listener set a press just closes the
                    // dialog.
                    if (eventListener != null) {
                        eventListener.onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(R.string.location_permission_not_now, (dialog, which) -> {
                    if (eventListener != null) {
                        eventListener.onNegativeButtonClicked();
                    }
                })
                .create();
    }
}
