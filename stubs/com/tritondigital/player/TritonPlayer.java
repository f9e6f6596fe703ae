// Stand-in for Triton Digital's player SDK (not served): the station player, written from the
// app's calls only.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

/**
 * A station player built from station settings ("station_mount", "station_broadcaster",
 * "station_name", ...). Turning a mount into a stream is the work of Triton's service, which
 * this stand-in does not have: play() reports connecting and then the error state, so the app
 * shows a playback error. pause() reports paused while playing; a released player reports nothing more.
 */
public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";

    private final Bundle mSettings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouter.RouteInfo mRoute;
    private float mVolume = 1f;
    private boolean mReleased;

    public TritonPlayer(Context context, Bundle settings) {
        mSettings = settings != null ? new Bundle(settings) : new Bundle();
    }

    public void setMediaRoute(MediaRouter.RouteInfo route) {
        mRoute = route;
    }

    @Override
    public void play() {
        if (mReleased) {
            return;
        }
        setState(STATE_CONNECTING);
        // States are reported after the call returns, as a real player reports them.
        mHandler.post(() -> {
            if (!mReleased && getState() == STATE_CONNECTING) {
                Log.w(TAG, "cannot resolve mount " + mSettings.getString("station_mount")
                        + " of " + mSettings.getString("station_broadcaster") + " without Triton's service");
                setState(STATE_ERROR);
            }
        });
    }

    @Override
    public void pause() {
        if (!mReleased && getState() == STATE_PLAYING) {
            setState(STATE_PAUSED);
        }
    }

    @Override
    public void release() {
        if (!mReleased) {
            mReleased = true;
            // A released player reports nothing more.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Position in milliseconds; nothing is played, so 0.
     */
    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public void seekTo(int position) {
        // A live stream without playback has nowhere to seek.
    }

    @Override
    public void setVolume(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
    }
}
