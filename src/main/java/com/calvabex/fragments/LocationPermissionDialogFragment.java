package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Explains why location is needed before the app asks for the permission. The positive button
 * lets the caller request it (or open the app settings); the negative button declines.
 * Placeholder: a plain dialog with the system's OK and Cancel labels and no text stands in for
 * the designed one.
 */
public class LocationPermissionDialogFragment extends DialogFragment {

    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    private LocationPermissionEventListener eventListener;

    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener listener) {
        eventListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (eventListener != null) {
                        eventListener.onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (eventListener != null) {
                        eventListener.onNegativeButtonClicked();
                    }
                })
                .create();
    }
}
