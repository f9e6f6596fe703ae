package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.mflib_common.R;

/**
 * Bottom sheet shown when the app is opened by the radio alarm. Once shown it has the main
 * screen start the live radio (ALARM_FOREGROUND_PLAY), waiting while there is no live stream yet
 * (the stations load in the background); its Stop button pauses the radio
 * (ALARM_FOREGROUND_STOP) and closes the sheet.
 */
public class AlarmBottomDialog extends BottomSheetDialogFragment {

    private static final long RETRY_MS = 500;
    private static final int MAX_TRIES = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean radioStarted;
    private int tries;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radioStarted = savedInstanceState != null && savedInstanceState.getBoolean("RADIO_STARTED");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = PlainViews.verticalLayout(requireContext());
        TextView title = new TextView(requireContext());
        title.setText(R.string.radio_alarm_title);
        title.setPadding(32, 32, 32, 32);
        root.addView(title);
        PlainViews.addButton(root, R.string.radio_alarm_stop, v -> {
            send(SectionFrontActivity.NOTIFY_ALARM_STOP);
            dismiss();
        });
        return root;
    }

    /** The main screen registers its alarm receiver on resume, before its fragments resume. */
    @Override
    public void onResume() {
        super.onResume();
        if (!radioStarted) {
            startRadio();
        }
    }

    private void startRadio() {
        if (AudioAutoStartHelper.getAudioMetaData() == null && ++tries < MAX_TRIES) {
            handler.postDelayed(this::startRadio, RETRY_MS);
            return;
        }
        radioStarted = true;
        send(SectionFrontActivity.NOTIFY_ALARM_PLAY);
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("RADIO_STARTED", radioStarted);
    }

    private void send(String action) {
        Context context = requireContext();
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
