package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * CCPA notice. The section front adds it as an overlay in its container (not as a dialog) and
 * removes it itself from the click listener: accepting reports onCCPAActionAccepted, the
 * "click here" link reports onCCPAClickHereClicked (the do-not-sell page).
 * Placeholder: only an accept button with the system's OK label is shown; there is no notice text
 * and no "click here" link yet.
 */
public class CCPAMessageDialogFragment extends DialogFragment {

    public interface OnClickListener {
        void onCCPAActionAccepted();

        void onCCPAClickHereClicked();
    }

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = PlaceholderViews.verticalLayout(requireContext());
        PlaceholderViews.addButton(root, android.R.string.ok, v -> {
            if (onClickListener != null) {
                onClickListener.onCCPAActionAccepted();
            }
        });
        return root;
    }
}
