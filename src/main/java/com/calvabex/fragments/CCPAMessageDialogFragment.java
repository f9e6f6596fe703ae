package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * CCPA notice. The section front adds it as an overlay in its container (not as a dialog) and
 * removes it itself from the click listener: accepting reports onCCPAActionAccepted, the
 * "click here" link reports onCCPAClickHereClicked (the do-not-sell page).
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
        View root = inflater.inflate(R.layout.ccpa_message, container, false);
        root.findViewById(R.id.ccpaAccept).setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onCCPAActionAccepted();
            }
        });
        root.findViewById(R.id.ccpaClickHere).setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onCCPAClickHereClicked();
            }
        });
        return root;
    }
}
