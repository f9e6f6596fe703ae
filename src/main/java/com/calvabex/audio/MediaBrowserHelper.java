package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a MediaBrowserCompat to a media browser service and gives a MediaControllerCompat for
 * its session. onStart() connects (call it on the main thread), onStop() disconnects. On connect
 * the browser subscribes to the service's root; subclasses get onConnected() and
 * onChildrenLoaded(). Callbacks registered with registerCallback() are attached to every
 * controller this helper makes.
 */
public class MediaBrowserHelper {
    private static final String TAG = MediaBrowserHelper.class.getSimpleName();

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<>();

    private final MediaBrowserConnectionCallback mConnectionCallback = new MediaBrowserConnectionCallback();
    private final MediaBrowserSubscriptionCallback mSubscriptionCallback = new MediaBrowserSubscriptionCallback();

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void onStart() {
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext,
                    new ComponentName(mContext, mServiceClass), mConnectionCallback, null);
            mMediaBrowser.connect();
        }
        Log.d(TAG, "onStart: connecting to " + mServiceClass.getSimpleName());
    }

    public void onStop() {
        if (mMediaController != null) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                mMediaController.unregisterCallback(callback);
            }
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            if (mMediaBrowser.isConnected()) {
                mMediaBrowser.unsubscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
            }
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
        Log.d(TAG, "onStop: disconnected from " + mServiceClass.getSimpleName());
    }

    /**
     * Called once the browser is connected and the controller is made.
     */
    protected void onConnected(MediaControllerCompat mediaController) {
    }

    /**
     * Called when the children of the service's root are loaded.
     */
    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    /**
     * The controller of the service's session; null while not connected.
     */
    protected final MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /**
     * The transport controls of the service's session; null while not connected.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            Log.d(TAG, "getTransportControls: not connected");
            return null;
        }
        return mMediaController.getTransportControls();
    }

    /**
     * Attaches the callback to the controller now (when connected) and to every later one. A
     * connected controller's current metadata and state are passed on at once.
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback == null) {
            return;
        }
        mCallbackList.add(callback);
        if (mMediaController != null) {
            attachCallback(callback);
        }
    }

    private void attachCallback(MediaControllerCompat.Callback callback) {
        mMediaController.registerCallback(callback);
        MediaMetadataCompat metadata = mMediaController.getMetadata();
        if (metadata != null) {
            callback.onMetadataChanged(metadata);
        }
        PlaybackStateCompat state = mMediaController.getPlaybackState();
        if (state != null) {
            callback.onPlaybackStateChanged(state);
        }
    }

    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            if (mMediaBrowser == null) {
                return;
            }
            try {
                mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            } catch (Exception e) {
                Log.w(TAG, "onConnected: no controller", e);
                return;
            }
            // A copy, as callbacks may register more callbacks from here.
            for (MediaControllerCompat.Callback callback : new ArrayList<>(mCallbackList)) {
                attachCallback(callback);
            }
            MediaBrowserHelper.this.onConnected(mMediaController);
            if (mMediaBrowser != null) {
                mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
            }
        }

        @Override
        public void onConnectionSuspended() {
            Log.d(TAG, "onConnectionSuspended");
            if (mMediaController != null) {
                for (MediaControllerCompat.Callback callback : mCallbackList) {
                    mMediaController.unregisterCallback(callback);
                }
                mMediaController = null;
            }
        }

        @Override
        public void onConnectionFailed() {
            Log.d(TAG, "onConnectionFailed: " + mServiceClass.getSimpleName());
            mMediaBrowser = null;
        }
    }

    private class MediaBrowserSubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    }
}
