// Stand-in for Triton Digital's player SDK (not served): the station player, written from the
// app's calls only.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * A station player built from station settings ("station_mount", "station_broadcaster",
 * "station_name", ...). Triton's provisioning service turns a mount into a stream; here the
 * app's stand-in server does: the app's string resource "baseUrl" points at it, and
 * GET <baseUrl>triton/<mount> answers {"stream": url, "cue_points": [{key: value, ...}]}.
 * The stream plays through android.media.MediaPlayer, looping as a live stream does. play()
 * reports connecting, then playing once the stream has started (then each cue point, as a Bundle
 * of its strings), or the error state when the mount does not resolve or the stream fails.
 * pause() reports paused while playing; a released player reports nothing more.
 */
public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";

    private final Context mContext;
    private final Bundle mSettings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouter.RouteInfo mRoute;
    private android.media.MediaPlayer mPlayer;
    private JSONArray mCuePoints;
    private float mVolume = 1f;
    private boolean mReleased;

    public TritonPlayer(Context context, Bundle settings) {
        mContext = context.getApplicationContext();
        mSettings = settings != null ? new Bundle(settings) : new Bundle();
    }

    public void setMediaRoute(MediaRouter.RouteInfo route) {
        mRoute = route;
    }

    @Override
    public void play() {
        if (mReleased || getState() == STATE_CONNECTING || getState() == STATE_PLAYING) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.start();
            setState(STATE_PLAYING);
            return;
        }
        setState(STATE_CONNECTING);
        final String mount = mSettings.getString("station_mount");
        new Thread(() -> {
            JSONObject provisioning = null;
            try {
                provisioning = new JSONObject(get(provisioningBase() + "triton/" + mount));
            } catch (Exception e) {
                Log.w(TAG, "cannot resolve mount " + mount + " of " + mSettings.getString("station_broadcaster"), e);
            }
            final JSONObject resolved = provisioning;
            mHandler.post(() -> startStream(resolved));
        }).start();
    }

    private String provisioningBase() {
        int id = mContext.getResources().getIdentifier("baseUrl", "string", mContext.getPackageName());
        return id == 0 ? "" : mContext.getString(id);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void startStream(JSONObject provisioning) {
        if (mReleased || getState() != STATE_CONNECTING) {
            return;
        }
        if (provisioning == null || provisioning.optString("stream").isEmpty()) {
            setState(STATE_ERROR);
            return;
        }
        mCuePoints = provisioning.optJSONArray("cue_points");
        mPlayer = new android.media.MediaPlayer();
        mPlayer.setLooping(true);
        mPlayer.setOnPreparedListener(mp -> {
            if (mp == mPlayer && getState() == STATE_CONNECTING) {
                mp.setVolume(mVolume, mVolume);
                mp.start();
                setState(STATE_PLAYING);
                sendCuePoints();
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == mPlayer) {
                releasePlayer();
                setState(STATE_ERROR);
            }
            return true;
        });
        try {
            mPlayer.setDataSource(provisioning.getString("stream"));
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot open the stream of " + mSettings.getString("station_mount"), e);
            releasePlayer();
            setState(STATE_ERROR);
        }
    }

    private void sendCuePoints() {
        if (mCuePoints == null || getCuePointListener() == null) {
            return;
        }
        for (int i = 0; i < mCuePoints.length(); i++) {
            JSONObject cue = mCuePoints.optJSONObject(i);
            if (cue == null) {
                continue;
            }
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = cue.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, cue.optString(key));
            }
            getCuePointListener().onCuePointReceived(this, bundle);
        }
    }

    @Override
    public void pause() {
        if (!mReleased && getState() == STATE_PLAYING) {
            mPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    @Override
    public void release() {
        if (!mReleased) {
            mReleased = true;
            // A released player reports nothing more.
            mHandler.removeCallbacksAndMessages(null);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Position in milliseconds.
     */
    @Override
    public int getPosition() {
        return mPlayer != null && (getState() == STATE_PLAYING || getState() == STATE_PAUSED)
                ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (mPlayer != null && (getState() == STATE_PLAYING || getState() == STATE_PAUSED)) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void setVolume(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume, mVolume);
        }
    }
}
