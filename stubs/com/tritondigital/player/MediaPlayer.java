// Stand-in for Triton Digital's player SDK (not served): the player base class with the listener
// interfaces the app implements, written from the app's calls only.
package com.tritondigital.player;

import android.os.Bundle;

/**
 * Base of the stand-in player: holds the listeners and reports state changes to them. States are
 * the ints the app maps (201 connecting, 202 error, 203 playing, 205 stopped, 206 paused).
 */
public abstract class MediaPlayer {

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMetaDataReceivedListener {
        void onMetaDataReceived(MediaPlayer player, Bundle metadata);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;

    private OnCuePointReceivedListener mCuePointListener;
    private OnMetaDataReceivedListener mMetaDataListener;
    private OnInfoListener mInfoListener;
    private OnStateChangedListener mStateChangedListener;
    private int mState = STATE_STOPPED;

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mCuePointListener = listener;
    }

    public void setOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        mMetaDataListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    OnCuePointReceivedListener getCuePointListener() {
        return mCuePointListener;
    }

    public int getState() {
        return mState;
    }

    void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mStateChangedListener != null) {
                mStateChangedListener.onStateChanged(this, state);
            }
        }
    }

    public abstract void play();

    public abstract void pause();

    public abstract void release();

    public abstract int getPosition();

    public abstract void seekTo(int position);

    public abstract void setVolume(float volume);
}
