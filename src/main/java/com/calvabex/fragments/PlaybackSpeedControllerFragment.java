/*
 * Shows a dialog with a seek bar that chooses the audio playback speed from seven fixed steps,
 * placed at a given top offset and width. newInstance stores the position in the arguments,
 * onCreate reads it back, and the window is placed on every resume and configuration change. Speed
 * changes made by the user are saved to preferences and passed to the listener, which is cleared
 * on detach.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

public class PlaybackSpeedControllerFragment extends DialogFragment {
    private View rootView;
    /**
     * Seek bar progress is an index into this array, so progress must stay between 0 and 6.
     */
    private final float[] speedValues = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2.0f};
    private int dialogTop, dialogWidth;
    private OnPlaybackSpeedChangeListener playbackSpeedChangeListener;

    /**
     * top becomes the window's y offset and width becomes its layout width when setupDialogWindow
     * runs.
     */
    public static PlaybackSpeedControllerFragment newInstance(int top, int width) {
        Bundle args = new Bundle();
        args.putInt("TOP", top);
        args.putInt("WIDTH", width);
        PlaybackSpeedControllerFragment fragment = new PlaybackSpeedControllerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, both values stay 0.
        if (getArguments() != null) {
            dialogTop = getArguments().getInt("TOP");
            dialogWidth = getArguments().getInt("WIDTH");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before any content is attached, as requestFeature
        // requires. The transparent background leaves only the layout's own drawing visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        // The dialog window exists by resume, so the position is applied here and applied again
        // after configuration changes.
        setupDialogWindow();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    private void setupDialogWindow() {
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.y = dialogTop;
            windowParams.width = dialogWidth;
            // TOP | START gravity makes y count down from the top edge of the screen.
            window.setGravity(Gravity.TOP | Gravity.START);
            window.setAttributes(windowParams);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setPlaybackSpeedChangeListener(OnPlaybackSpeedChangeListener listener) {
        playbackSpeedChangeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.playback_speed_controller, container, false);
        SeekBar seekBar = rootView.findViewById(R.id.seekBar);
        UIUtils.setAppColor(seekBar);
        // Starts from the saved speed, defaulting to 1f, which is index 2; a saved 1.5 gives index
        // 4.
        seekBar.setProgress(getProgressValue(UserPrefs.getAudioPlaybackSpeed(1f)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, and only when a listener is set; without one the
                // speed is not saved either. For example, progress 3 saves and reports 1.25.
                if (seekBar != null && fromUser && playbackSpeedChangeListener != null) {
                    UserPrefs.setAudioPlaybackSpeed(speedValues[progress]);
                    playbackSpeedChangeListener.onPlaybackSpeedChanged(speedValues[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return rootView;
    }

    /**
     * Uses exact float equality; a speed that is not in the array maps to index 1, which is 0.75.
     */
    private int getProgressValue(float playbackSpeed) {
        for (int i = 0; i < speedValues.length; i++) {
            if (playbackSpeed == speedValues[i]) {
                return i;
            }
        }
        return 1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, seek changes are neither saved nor reported until a new listener is set.
        playbackSpeedChangeListener = null;
    }

    public interface OnPlaybackSpeedChangeListener {
        void onPlaybackSpeedChanged(float playbackSpeed);
    }
}
