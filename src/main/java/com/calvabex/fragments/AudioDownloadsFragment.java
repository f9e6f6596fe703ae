/*
 * Builds a bottom sheet whose one vertical layout is both the returned view and the list of
 * downloads. showDownloads fills it from AudioDownloadsModel, and each row's delete button removes
 * that download and calls showDownloads again, so the sheet is rebuilt from the model after every
 * delete.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Sheet that manages the downloaded audio items, opened from the audio player: each download by
 * title, with a button that removes it. When it is dismissed the activity is told, if it
 * implements DownloadFragmentClosedListener, so that lists showing download states can refresh.
 */
public class AudioDownloadsFragment extends BottomSheetDialogFragment {

    public interface DownloadFragmentClosedListener {
        void onDownloadFragmentClosed();
    }

    /**
     * Root view and row container at once; it must be set before showDownloads runs, which
     * onCreateView ensures.
     */
    private LinearLayout list;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        list = PlainViews.verticalLayout(requireContext());
        showDownloads();
        return list;
    }

    private void showDownloads() {
        // Clearing first keeps a rebuild after a delete from stacking new rows under the old ones.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (AudioDownloadsTable.AudioDownloadItem item : AudioDownloadsModel.getInstance().getDownloadItems()) {
            View row = inflater.inflate(R.layout.audio_download_item, list, false);
            ((TextView) row.findViewById(R.id.tvDownloadTitle)).setText(item.getTitle());
            row.findViewById(R.id.tvDeleteDownload).setOnClickListener(v -> {
                // The download is removed by its audio URL, then the whole list is redrawn rather
                // than just this row.
                AudioDownloadsModel.getInstance().deleteDownloadItem(item.getAudioUrl());
                showDownloads();
            });
            list.addView(row);
        }
        // Each item adds exactly one row, so zero children means the model returned no downloads;
        // a single padded message stands in for the list.
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(requireContext());
            empty.setText(R.string.audio_downloads_empty);
            empty.setPadding(32, 32, 32, 32);
            list.addView(empty);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof test is also false when the fragment has no activity, so nothing is
        // notified then.
        if (getActivity() instanceof DownloadFragmentClosedListener) {
            ((DownloadFragmentClosedListener) getActivity()).onDownloadFragmentClosed();
        }
    }
}
