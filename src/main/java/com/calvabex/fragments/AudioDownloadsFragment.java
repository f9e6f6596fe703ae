package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Sheet that manages the downloaded audio items, opened from the audio player. When it is
 * dismissed the activity is told, if it implements DownloadFragmentClosedListener, so that lists
 * showing download states can refresh.
 * Placeholder: the downloads list is not shown yet.
 */
public class AudioDownloadsFragment extends BottomSheetDialogFragment {

    public interface DownloadFragmentClosedListener {
        void onDownloadFragmentClosed();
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
        if (getActivity() instanceof DownloadFragmentClosedListener) {
            ((DownloadFragmentClosedListener) getActivity()).onDownloadFragmentClosed();
        }
    }
}
