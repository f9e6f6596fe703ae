/*
 * Ties a SeekBar to a media session through its controller. setMediaController registers
 * ControllerCallback, which feeds the duration into showDuration and starts or stops polling by
 * playback state. While the session is playing, a main-thread handler loop sends the "progress"
 * command every second, and the reply's result code is shown as the position in milliseconds.
 * mIsTracking blocks these updates while the user drags, and releasing the thumb seeks.
 * disconnectController, session destruction and detaching from the window all stop the polling.
 */
package com.calvabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A SeekBar that follows the playback of a media session: its max is the media's duration, its
 * progress the position (asked from the session once a second while playing), and dragging it
 * seeks. The elapsed time and duration are shown in the given text views.
 */
public class MediaSeekBar extends SeekBar {

    private static final long POLL_INTERVAL_MS = 1000;
    /**
     * The session's reply to this custom command must put the position, in milliseconds, in the
     * result code.
     */
    private static final String COMMAND_PROGRESS = "progress";

    /**
     * Bound to the main looper, so the poll and the ResultReceiver replies run on the UI thread
     * where views may be changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaControllerCompat mMediaController;
    private ControllerCallback mControllerCallback;
    private TextView mElapsedView;
    private TextView mDurationView;
    private boolean mIsTracking;
    private boolean mPolling;

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so a stop or disconnect ends the loop even when a tick is
            // already running.
            if (!mPolling || mMediaController == null) {
                return;
            }
            // Replies are ignored while the user drags, so the thumb doesn't jump under the
            // finger, and they are also ignored after a disconnect.
            mMediaController.sendCommand(COMMAND_PROGRESS, null, new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (!mIsTracking && mMediaController != null) {
                        showProgress(resultCode);
                    }
                }
            });
            // The runnable reposts itself; only stopPolling, through the flag and removeCallbacks,
            // ends the chain.
            mHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private final OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes already set the text in showProgress, so only drags update the
            // label here.
            if (fromUser) {
                setTime(mElapsedView, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
            if (mMediaController != null) {
                // Seeks once, on release, not on every move; the progress is in milliseconds
                // because max is the duration in milliseconds.
                mMediaController.getTransportControls().seekTo(getProgress());
            }
        }
    };

    public MediaSeekBar(Context context) {
        super(context);
        // Set through super; a caller that later sets its own listener replaces this one and loses
        // the label updates and seeking.
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    /**
     * Follows this controller (replacing the one followed before).
     */
    public void setMediaController(MediaControllerCompat mediaController, TextView elapsedView, TextView durationView) {
        // Unregisters the old callback and stops its polling before switching; passing null only
        // detaches.
        disconnectController();
        if (mediaController == null) {
            return;
        }
        mMediaController = mediaController;
        mElapsedView = elapsedView;
        mDurationView = durationView;
        mControllerCallback = new ControllerCallback();
        mediaController.registerCallback(mControllerCallback);
        // Callbacks fire only on changes, so the current metadata and state are pushed through the
        // same callback to set up the bar now.
        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata != null) {
            mControllerCallback.onMetadataChanged(metadata);
        }
        PlaybackStateCompat state = mediaController.getPlaybackState();
        if (state != null) {
            mControllerCallback.onPlaybackStateChanged(state);
        }
    }

    /**
     * Stops following the controller.
     */
    public void disconnectController() {
        stopPolling();
        if (mMediaController != null && mControllerCallback != null) {
            mMediaController.unregisterCallback(mControllerCallback);
        }
        mControllerCallback = null;
        mMediaController = null;
    }

    private void showDuration(long duration) {
        // A duration of 0 or less, such as an unknown length, leaves max and the text unchanged.
        if (duration > 0) {
            setMax((int) duration);
            setTime(mDurationView, (int) duration);
        }
    }

    private void showProgress(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            setProgress(position);
            setTime(mElapsedView, position);
        }
    }

    private static void setTime(TextView view, int millis) {
        if (view != null) {
            // formatElapsedTime takes seconds: 125000 ms becomes 125 s, shown as "02:05"; negative
            // values show as zero.
            view.setText(DateUtils.formatElapsedTime(Math.max(0, millis) / 1000));
        }
    }

    private void startPolling() {
        // The flag stops repeated PLAYING callbacks from posting a second loop that would double
        // the poll rate.
        if (!mPolling) {
            mPolling = true;
            mHandler.post(mPollRunnable);
        }
    }

    private void stopPolling() {
        mPolling = false;
        mHandler.removeCallbacks(mPollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only polling stops here; the controller callback stays registered until
        // disconnectController.
        stopPolling();
        super.onDetachedFromWindow();
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                showDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                return;
            }
            Bundle extras = state.getExtras();
            // The duration may also come in the state extras under the metadata key; getLong gives
            // 0 when it is absent, and showDuration ignores 0.
            if (extras != null) {
                showDuration(extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            }
            // While playing, polling supplies the position, so the state's own position is only
            // used in other states.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                startPolling();
            } else {
                stopPolling();
                // STATE_NONE and negative positions are skipped, and a drag in progress keeps its
                // thumb position.
                if (!mIsTracking && state.getPosition() >= 0 && state.getState() != PlaybackStateCompat.STATE_NONE) {
                    showProgress((int) state.getPosition());
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Once the session is gone the controller is useless, so polling stops and the
            // callback is dropped.
            disconnectController();
        }
    }
}
