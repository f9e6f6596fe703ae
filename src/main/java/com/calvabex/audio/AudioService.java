/*
 * Hosts a media session for the app's audio, serves a browse tree and search results to the app
 * itself and to Android Auto clients, and moves itself into and out of the foreground as playback
 * changes. Queue items reach MediaSessionCallback's playlist through onAddQueueItem. onPrepare or
 * onPlayFromMediaId resolves the chosen item into mPreparedMedia, and onPlay hands that metadata
 * to the Triton adapter if one exists, otherwise to mPlayback. Both adapters report back through
 * the single MediaPlayerListener, which updates session state, metadata and the notification. The
 * callback and the listener share the queue, the index, the prepared metadata and the
 * mTritonPlayer field, and the listener edits the callback's fields directly.
 */
package com.calvabex.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.notifications.MediaNotificationManager;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.audio.players.TritonPlayerAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The outer fields are shared by both inner classes, and onCreate must have run before any
 * callback fires, because the session, the callback and mPlayback are all created there.
 */
public class AudioService extends MediaBrowserServiceCompat {
    private static final String TAG = AudioService.class.getSimpleName();

    /**
     * Created in onCreate and released in onDestroy; other code uses it without a null check,
     * apart from a few callbacks that check it.
     */
    private MediaSessionCompat mSession;
    /**
     * Default adapter, created once in onCreate. Seek, speed, ad stop and the progress used by
     * fast-forward and rewind always go to it, even while the Triton adapter plays.
     */
    private PlayerAdapter mPlayback;
    /**
     * Stays null unless a live stream qualifies. Only MediaPlayerListener creates it. While it is
     * non-null, onPlay sends play requests to it instead of mPlayback.
     */
    private PlayerAdapter mTritonPlayer = null;
    private MediaSessionCallback mCallback;
    private MediaNotificationManager mMediaNotificationManager;
    /**
     * Makes startForegroundService run once per started period; moveServiceOutOfStartedState
     * clears it.
     */
    private boolean mServiceInStartedState;
    private MediaPlayerListener playerListener;

    /**
     * A browser that this service connects to itself. It is created on the first TOP_PARENT load
     * and disconnected in onDestroy.
     */
    private MediaBrowserHelper mMediaBrowserHelper = null;
    /**
     * Stays null until the helper's onConnected runs. Code that pushes items into the queue skips
     * that work while it is null.
     */
    private MediaControllerCompat mMediaController = null;

    /**
     * Collects the playable items built from live categories during TOP_PARENT loads. Items are
     * only ever added, so it keeps entries from every earlier listing; duplicates are dropped
     * later by onAddQueueItem's media-id check.
     */
    private final Set<MediaBrowserCompat.MediaItem> liveRadio = new HashSet<>();


    @Override
    public void onCreate() {
        super.onCreate();

        // Create a new MediaSession.
        mSession = new MediaSessionCompat(this, "AudioService");
        mCallback = new MediaSessionCallback();
        // The callback is attached before the token is published, so transport controls from the
        // first connected client are handled.
        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // MediaBrowserServiceCompat needs the session token before browser clients can connect and
        // get a controller.
        setSessionToken(mSession.getSessionToken());

        mMediaNotificationManager = new MediaNotificationManager(this);

        playerListener = new MediaPlayerListener();
        // The listener is kept in a field so that every TritonPlayerAdapter created later reports
        // to the same listener as mPlayback.
        mPlayback = new MediaPlayerAdapter(this, playerListener);

        Log.d(TAG, "onCreate: AudioService creating MediaSession, and MediaNotificationManager");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Players are paused only in car UI mode. In both cases the lifecycle observer is stopped
        // and the service stops itself.
        boolean isCarUiMode = Utils.isCarUiMode(this);

        if (mPlayback != null && isCarUiMode){
            mPlayback.pause();
        }

        if (mTritonPlayer != null && isCarUiMode){
            mTritonPlayer.pause();
        }

        ((MFApp)getApplication()).stopLifeCycleObserver();

        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The notification manager is shut down first, then both players are stopped, and the
        // session is released after the self-connected browser has disconnected.
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();

        if (mTritonPlayer != null) {
            mTritonPlayer.stop();
        }

        // The browser it connected to itself for Android Auto is disconnected with it.
        if (mMediaBrowserHelper != null) {
            // Disconnects the browser that this service opened to itself, so the self-connection
            // does not outlive the service.
            mMediaBrowserHelper.onStop();
        }

        // Always release the MediaSession to clean up resources
        // and notify associated MediaController(s).
        mSession.release();
        // Clears the shared player view model together with the service.
        AudioPlayerViewModel.getInstance().destroy();

        Log.e("MFDEBUG", "AudioService.onDestroy()");
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The app's own package gets the AudioLibrary root. The two Android Auto client names get
        // ROOT with extras. Any other package gets null, which refuses the connection.
        if (clientPackageName.equals(getPackageName())) {
            return new BrowserRoot(AudioLibrary.getInstance().getRoot(), null);
        } else if (clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD)
                || clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD_SIMULATOR)) {
            Bundle extras = new Bundle();

            // Tells the Auto client that search is available; queries then arrive at onSearch and
            // onPlayFromSearch.
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);

            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            // The browsable and playable content-style hints are given the same value.
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
            return new BrowserRoot(AndroidAutoDataManager.ROOT, extras);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentMediaId,
                               Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Four cases, chosen by parent id. The library root returns the library list. ROOT returns
        // one browsable node. TOP_PARENT returns live stations flattened into playable items plus
        // non-live categories. Any other id is looked up as a category title.
        if (parentMediaId.equals(AudioLibrary.getInstance().getRoot())) {
            result.sendResult(AudioLibrary.getInstance().getMediaItems());
        } else if (parentMediaId.equals(AndroidAutoDataManager.ROOT)) {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> liveAudioData =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();
            // Without loaded data, the only node is a browsable placeholder whose title asks the
            // user to open the app on the phone first.
            if (liveAudioData == null || liveAudioData.isEmpty()) {

                MediaMetadataCompat item = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "message")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Start the app on phone and re-connect to Android Auto.")
                        .build();

                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(item.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(mediaItem);
            } else {
                // With data present, ROOT has a single browsable child titled with the app label,
                // which leads to TOP_PARENT.
                MediaMetadataCompat item = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, AndroidAutoDataManager.TOP_PARENT)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.launcher_app_label))
                        .build();
                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(item.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(mediaItem);
            }
            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(AndroidAutoDataManager.TOP_PARENT)) {

            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> liveAudioData =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();

            if (liveAudioData != null && !liveAudioData.isEmpty()) {
                for (MediaBrowserCompat.MediaItem mediaItem : liveAudioData.keySet()) {
                    ArrayList<MediaMetadataCompat> list = liveAudioData.get(mediaItem);
                    // A category with a null or empty list is left out of the listing altogether.
                    if (list != null && list.size() > 0) {
                        // Only the first entry's IS_LIVE decides for the whole category, and
                        // parseBoolean gives false for null or anything except "true". For
                        // example, if the first entry has "true", all three entries of a
                        // three-item category become playable items here; otherwise only the
                        // category key item is listed.
                        boolean isLive = Boolean.parseBoolean(list.get(0).getString("IS_LIVE"));
                        if (isLive) {
                            for (MediaMetadataCompat m : list) {
                                MediaBrowserCompat.MediaItem liveItem = new MediaBrowserCompat.MediaItem(
                                        m.getDescription(),
                                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                                );
                                liveRadio.add(liveItem);
                                mediaItems.add(liveItem);
                            }
                        } else {
                            mediaItems.add(mediaItem);
                        }
                    }
                }
            }

            // The result is sent before the helper is started, so the reply does not wait for the
            // self-connection.
            result.sendResult(mediaItems);

            // Happens only once, on the first TOP_PARENT load. The helper gives this service a
            // MediaControllerCompat on its own session, used to send queue commands.
            if (mMediaBrowserHelper == null) {
                mMediaBrowserHelper = new MediaBrowserHelper(this, AudioService.class) {
                    @Override
                    protected void onConnected(MediaControllerCompat mediaController) {
                        AudioService.this.mMediaController = mediaController;
                    }

                    @Override
                    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                        super.onChildrenLoaded(parentId, children);

                        // Whenever the helper reports loaded children, every collected live item
                        // is offered to the queue. onAddQueueItem drops any whose media id is
                        // already queued.
                        if (AudioService.this.mMediaController != null) {
                            for (MediaBrowserCompat.MediaItem mediaItem : liveRadio) {
                                AudioService.this.mMediaController.addQueueItem(mediaItem.getDescription());
                            }
                        }
                    }
                };
                // Connecting is asynchronous: mMediaController stays null until onConnected runs,
                // so loads made before then add nothing to the queue.
                mMediaBrowserHelper.onStart();
            }
        } else {
            List<MediaMetadataCompat> metaData = new ArrayList<>();
            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> liveAudioData =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();

            // Categories are matched by title, not by media id. If several titles match, the last
            // one iterated wins. If none match, metaData stays an empty list and an empty result
            // is sent.
            for (MediaBrowserCompat.MediaItem mediaItem : liveAudioData.keySet()) {
                if (mediaItem.getDescription().getTitle().equals(parentMediaId)) {
                    metaData = liveAudioData.get(mediaItem);
                }
            }

            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

            for (MediaMetadataCompat item : metaData) {
                mediaItems.add(
                        new MediaBrowserCompat.MediaItem(
                                item.getDescription(),
                                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        )
                );
            }

            // Live items are queued before the category's items. Both steps are skipped until the
            // helper has connected.
            if (mMediaController != null) {

                for (MediaBrowserCompat.MediaItem liveItem : liveRadio) {
                    mMediaController.addQueueItem(liveItem.getDescription());
                }

                for (MediaBrowserCompat.MediaItem mediaItem : mediaItems) {
                    mMediaController.addQueueItem(mediaItem.getDescription());
                }
            }

            result.sendResult(mediaItems);
        }
    }

    @Override
    public void onSearch(String query, Bundle extras,
                         Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        List<MediaMetadataCompat> searchResults =
                AndroidAutoDataManager.getInstance(this).getMediaMetadataCompatForSearchQuery(query);
        // Every search hit is returned as a playable item, in the order the data manager gives.
        for (MediaMetadataCompat item : searchResults) {
            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(mediaItem);
        }
        result.sendResult(mediaItems);
    }


    // MediaSession Callback: Transport Controls -> MediaPlayerAdapter
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Mirrors the session queue: each change made here is followed by setQueue. The listener
         * also inserts an ad at index 0 while an ad plays.
         */
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        /**
         * The metadata being played or about to be played. Null means the next onPlay must run
         * onPrepare to resolve the item at mQueueIndex.
         */
        private MediaMetadataCompat mPreparedMedia;
        /**
         * Set to -1 when the queue is cleared; onPrepare turns any negative value back into 0.
         */
        private int mQueueIndex = 0;

        public boolean isTritonStream() {
            // True only if every check passes: prepared media exists, the stations model allows
            // Triton, IS_LIVE is "true", and BROADCASTER, MOUNT and STATION are all non-empty.
            // Missing any one of them keeps playback on mPlayback.
            return mPreparedMedia != null &&
                    StationsModel.getInstance() != null &&
                    StationsModel.getInstance().canUseTritonPlayer() &&
                    Boolean.parseBoolean(mPreparedMedia.getString("IS_LIVE")) &&
                    !TextUtils.isEmpty(mPreparedMedia.getString("BROADCASTER")) &&
                    !TextUtils.isEmpty(mPreparedMedia.getString("MOUNT")) &&
                    !TextUtils.isEmpty(mPreparedMedia.getString("STATION"));
        }

        /**
         * Called on each playing state with the duration from the state's extras. It rebuilds
         * mPreparedMedia with that duration and with album art resolved to a local file.
         */
        public void updateMetadataDuration(long duration) {

            if (mPreparedMedia == null) {
                return;
            }

            // The builder starts from a copy of the current metadata, so every existing key is
            // kept.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(mPreparedMedia);

            String uriStr = mPreparedMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if (!TextUtils.isEmpty(uriStr)) {
                Uri u = Uri.parse(uriStr);
                if (u != null) {
                    try {
                        // submit().get() blocks the calling thread until Glide has the file. On
                        // any failure, the original remote URI is written to both art keys
                        // instead.
                        File f = Glide.with(MFApp.getContext())
                                .asFile()
                                .load(u)
                                .submit()
                                .get();
                        u = Uri.fromFile(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, u.toString());
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, u.toString());
                }
            }

            // getLong gives 0 for a missing key, so an absent SECTION_ID ends up stored as an
            // explicit 0.
            long sectionId = mPreparedMedia.getLong("SECTION_ID");
            builder.putLong("SECTION_ID", sectionId);

            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            mPreparedMedia = builder.build();

            // The rebuilt metadata is published only for non-live items. For live items it stays
            // in mPreparedMedia, where onMetadataReceived later uses it as the base.
            if (!Boolean.parseBoolean(mPreparedMedia.getString("IS_LIVE"))) {
                mSession.setMetadata(mPreparedMedia);
            }
        }

        private boolean isReadyToPlay() {
            // Playing needs at least one queued item; the prepared metadata alone is not enough.
            return !mPlaylist.isEmpty();
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Items are de-duplicated by media id. The queue id comes from the description's
            // hashCode, and onSkipToQueueItem matches against that id.
            String mediaId = description.getMediaId();

            for (MediaSessionCompat.QueueItem item : mPlaylist) {
                if (item.getDescription().getMediaId().equals(mediaId)) {
                    return;
                }
            }

            MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, description.hashCode());
            mPlaylist.add(queueItem);
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // The argument is ignored: the whole queue is cleared and the index becomes -1.
            mPlaylist.clear();
            mQueueIndex = -1;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPrepare() {
            Log.e("MFDEBUG", "AudioService.onPrepare()");
            if (mPlaylist.isEmpty()) {
                return;
            }

            if (mQueueIndex < 0) {
                mQueueIndex = 0;
            }

            // Set the session active  (and update metadata and state)
            String mediaId = mPlaylist.get(mQueueIndex).getDescription().getMediaId();

            // The app's own library is checked first, and the Android Auto catalogue only when the
            // library has no entry for the id.
            mPreparedMedia = AudioLibrary.getInstance().getMetadata(mediaId);
            if (mPreparedMedia == null) {
                mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompat(mediaId);
            }

            mSession.setMetadata(mPreparedMedia);
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }

            updatePendingIntent();
            // triggering onPlay() is left to the system.
        }

        /**
         * Tapping the session UI opens SectionFrontActivity for the item's section. The fixed
         * request code together with FLAG_UPDATE_CURRENT means each call replaces the extras of
         * the same pending intent.
         */
        private void updatePendingIntent() {
            if (mPreparedMedia != null) {
                long sectionId = mPreparedMedia.getLong("SECTION_ID");
                Intent sessionIntent = new Intent(getApplicationContext(), SectionFrontActivity.class);
                sessionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sessionIntent.putExtra("SectionId", sectionId);
                sessionIntent.putExtra("AudioPlayer", true);
                // FLAG_IMMUTABLE is required for pending intents on recent Android versions; these
                // extras are fixed once the intent is created.
                PendingIntent sessionPendingIntent = PendingIntent.getActivity(getApplicationContext(), 99, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mSession.setSessionActivity(sessionPendingIntent);
            }
        }

        @Override
        public void onPlay() {
            Log.e("MFDEBUG", "AudioService.onPlay()");
            if (!isReadyToPlay()) {
                return;
            }

            // Skips, and onPlayFromMediaId outside car mode, leave mPreparedMedia null, so here it
            // is resolved again from mQueueIndex.
            if (mPreparedMedia == null) {
                onPrepare();
            }

            // While a Triton adapter exists it takes every play request. onPlayFromMediaId, the
            // skips and onPlayFromSearch drop it before calling onPlay, so a new selection starts
            // on mPlayback.
            if (mTritonPlayer != null) {
                mTritonPlayer.playFromMedia(mPreparedMedia, null);
            } else {
                mPlayback.playFromMedia(mPreparedMedia, null);
            }

            Log.d(TAG, "onPlayFromMediaId: MediaSession active");
        }

        /**
         * Stops and drops the Triton adapter, so that the next onPlay starts on mPlayback.
         */
        private void dropTritonPlayer() {
            if (mTritonPlayer != null) {
                mTritonPlayer.stop();
                mTritonPlayer = null;
            }
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // Searches linearly by queue id and plays by media id. The loop does not stop at a
            // match, so each item sharing that id triggers a play in turn.
            if (mPlaylist != null && mPlaylist.size() > 0) {
                for (MediaSessionCompat.QueueItem item : mPlaylist) {
                    if (item.getQueueId() == queueId) {
                        onPlayFromMediaId(item.getDescription().getMediaId(), null);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            Log.e("MFDEBUG", "AudioService.onPause()");
            // Both players are paused, whichever one is active.
            mPlayback.pause();

            if (mTritonPlayer != null) {
                mTritonPlayer.pause();
            }
        }

        @Override
        public void onStop() {
            Log.e("MFDEBUG", "AudioService.onStop()");
            // Both players are stopped, but mTritonPlayer keeps its reference, so a later onPlay
            // still goes to the Triton adapter.
            mPlayback.stop();

            if (mTritonPlayer != null) {
                mTritonPlayer.stop();
            }

            mSession.setActive(false);
        }

        @Override
        public void onSeekTo(long position) {
            // Seeking applies only to mPlayback.
            mPlayback.seekTo(position);
        }

        @Override
        public void onSetPlaybackSpeed(float playbackSpeed) {
            mPlayback.setPlaybackSpeed(playbackSpeed);
        }

        public boolean canSkipToNext() {
            // Does not wrap around. With 3 items, index 1 gives true and index 2 gives false;
            // onSkipToNext itself does wrap.
            return mPlaylist.size() > mQueueIndex + 1;
        }

        @Override
        public void onSkipToNext() {
            if (!isReadyToPlay()) {
                return;
            }
            // Pre-increment, then modulo: index 2 of 3 becomes 3 % 3 = 0, the first item.
            mQueueIndex = (++mQueueIndex % mPlaylist.size());
            // Clearing the prepared media makes onPlay re-prepare the new index, and dropping
            // Triton sends it to mPlayback.
            mPreparedMedia = null;
            dropTritonPlayer();
            onPlay();
        }

        public boolean canSkipToPrevious() {
            // True only when an earlier item exists; the skip itself still wraps.
            return mPlaylist.size() > 0 && mQueueIndex > 0;
        }

        @Override
        public void onSkipToPrevious() {
            // Wraps to the end: index 0 of 4 items becomes 3. On an empty queue this gives -1, and
            // onPlay then returns early.
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            dropTritonPlayer();
            onPlay();
        }

        @Override
        public void onFastForward() {
            // Progress is read from mPlayback even while Triton plays, and any exception from the
            // seek is only printed.
            long currentPosition = mPlayback.getProgress();

            try {
                mPlayback.seekTo(currentPosition + 10000);   // Skip forwards 10 seconds
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRewind() {
            long currentPosition = mPlayback.getProgress();

            try {
                // The target is not clamped. At 4000 ms, -6000 is passed to the adapter as the
                // target.
                mPlayback.seekTo(currentPosition - 10000);   // Skip backwards 10 seconds
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            AudioPlayerViewModel viewModel = AudioPlayerViewModel.getInstance();
            viewModel.setPlaying(false);

            mPlayback.clearNowPlaying();

            Log.e("MFDEBUG", "AudioService.onPlayFromMediaId() - QIdx: " + mQueueIndex);
            boolean found = false;
            for (int i = 0; i < mPlaylist.size(); i++) {
                // An id matches on either the queue item's media id or its media URI as a string;
                // the first match sets the index.
                if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    mQueueIndex = i;
                    found = true;
                    break;
                } else if (mPlaylist.get(i).getDescription().getMediaUri() != null &&
                        String.valueOf(mPlaylist.get(i).getDescription().getMediaUri()).equals(mediaId)) {
                    mQueueIndex = i;
                    found = true;
                    break;
                }
            }

            boolean isCarUiMode = Utils.isCarUiMode(AudioService.this);

            // In car mode, playback starts even if the id is not queued, because the metadata
            // comes directly from the Auto catalogue. Outside car mode, an unknown id does nothing
            // more.
            if (found || isCarUiMode) {
                if (isCarUiMode) {
                    mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompat(mediaId);
                    mSession.setMetadata(mPreparedMedia);
                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    updatePendingIntent();
                } else {
                    // Null prepared media makes onPlay call onPrepare for the index found above.
                    mPreparedMedia = null;
                }

                // The Triton adapter is dropped so the new selection starts on mPlayback; the
                // listener may switch it back later.
                if (mTritonPlayer != null) {
                    mTritonPlayer.stop();
                    mTritonPlayer = null;
                }

                onPlay();
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if (cb != null) {
                int progress = (int) ((mTritonPlayer == null) ? mPlayback.getProgress() : mTritonPlayer.getProgress());
                cb.send(progress, null);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Exactly three actions are handled. Closing an ad also clears the prepared media so
            // that the next play re-prepares from the queue.
            if (!TextUtils.isEmpty(action) && action.equals("close-ad")) {
                mPlayback.stopAd(false);
                mPreparedMedia = null;
            } else if (!TextUtils.isEmpty(action) && action.equals("Go back 10 seconds")) {
                onRewind();
            } else if (!TextUtils.isEmpty(action) && action.equals("Skip ahead 10 seconds")) {
                onFastForward();
            }
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            if (mSession != null) {
                mSession.setRatingType(RatingCompat.RATING_NONE);
            }
            super.onSetRating(rating);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled) {
            if (mSession != null) {
                mSession.setCaptioningEnabled(enabled);
            }
            super.onSetCaptioningEnabled(enabled);
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 0);
            mSession.setPlaybackState(stateBuilder.build());

            List<MediaMetadataCompat> searchResults =
                    AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompatForSearchQuery(query);

            // Only the first hit is played; the queue and mQueueIndex are left as they are.
            if (searchResults != null && searchResults.size() > 0) {
                mPreparedMedia = searchResults.get(0);
                mSession.setMetadata(mPreparedMedia);
                if (!mSession.isActive()) {
                    mSession.setActive(true);
                }
                updatePendingIntent();
                dropTritonPlayer();
                onPlay();
            } else if (mSession != null) {
                PlaybackStateCompat.Builder errorStateBuilder = new PlaybackStateCompat.Builder();
                errorStateBuilder.setErrorMessage(
                        PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED,
                        "Could not find " + query + " in " + getResources().getString(R.string.appName));
                errorStateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0);
                mSession.setPlaybackState(errorStateBuilder.build());
            }
        }

    }

    /**
     * Receives events from both adapters, because both are given this one instance. It updates the
     * session, the notification and the foreground state, and it edits the callback's queue fields
     * directly.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager;
        /**
         * -1 means no ad has been inserted at the head of the queue.
         */
        private int mSavedQueueIndex = -1;

        MediaPlayerListener() {
            mServiceManager = new ServiceManager();
        }

        @Override
        public void onAdPlaybackStarted(MediaMetadataCompat meta) {
            Log.d("TEST", "AdsPlayerListener::onAdPlaybackStarted()");
            // The index is saved before the ad is inserted at index 0. When the ad is removed,
            // restoring it points at the same item again: with saved index 2, the ad shifts that
            // item to 3, and after removal it is back at 2.
            mSavedQueueIndex = mCallback.mQueueIndex;
            mCallback.mQueueIndex = 0;
            mCallback.mPlaylist.add(0, new MediaSessionCompat.QueueItem(
                    meta.getDescription(), meta.getDescription().hashCode())
            );
            mCallback.mPreparedMedia = meta;
            mSession.setMetadata(meta);
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
            mCallback.updatePendingIntent();
        }

        @Override
        public void onAdPlaybackCompleted(MediaMetadataCompat meta, boolean fromRequest) {
            Log.d("TEST", "AdsPlayerListener::onPlaybackCompleted()");
            // The head is removed only if a matching ad start saved an index, so a completion
            // without a start leaves real queue items alone. Removal happens before the index is
            // restored.
            if (mSavedQueueIndex >= 0) {
                mCallback.mPlaylist.remove(0);
            }
            if (mSavedQueueIndex >= 0) {
                mCallback.mQueueIndex = mSavedQueueIndex;
                mSavedQueueIndex = -1;
            }
            mCallback.mPreparedMedia = fromRequest ? meta : null;
            mSession.setMetadata(meta);
            if (mCallback.mPreparedMedia != null) {
                if (mTritonPlayer != null) {
                    mTritonPlayer.stop();
                    mTritonPlayer = null;
                }
                // A qualifying live stream resumes on a new Triton adapter. Anything else goes to
                // mPlayback with SKIP_AD set in the extras.
                if (mCallback.isTritonStream()) {
                    mTritonPlayer = new TritonPlayerAdapter(AudioService.this, playerListener);
                    mTritonPlayer.playFromMedia(mCallback.mPreparedMedia, null);
                } else {
                    Bundle b = new Bundle();
                    b.putBoolean("SKIP_AD", true);
                    mPlayback.playFromMedia(mCallback.mPreparedMedia, b);
                }
            }
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlaybackCompleted() {
            super.onPlaybackCompleted();
            // Advances only when a later item exists. At the end of the queue it pauses instead of
            // stopping, so the paused branch keeps the notification.
            if (mCallback.canSkipToNext()) {
                mCallback.onSkipToNext();
            } else {
                mCallback.onPause();
            }
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // Report the state to the MediaSession.
            mSession.setPlaybackState(state);

            if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                Log.d(TAG, "onPlaybackStateChange: ERROR!!");
            }

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PLAYING)");
                    try {
                        // Each playing state renews the foreground notification. Exceptions are
                        // recorded instead of stopping playback.
                        mServiceManager.moveServiceToStartedState(state);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    Bundle b = state.getExtras();
                    if (b != null) {
                        // getLong gives 0 when the extras carry no duration.
                        long duration = b.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        try {
                            mCallback.updateMetadataDuration(duration);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    break;
                // An error is handled like a pause: foreground is dropped but the notification
                // stays.
                case PlaybackStateCompat.STATE_ERROR:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_ERROR)");
                    // falls through to the paused handling
                case PlaybackStateCompat.STATE_PAUSED:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PAUSED)");
                    try {
                        mServiceManager.updateNotification(state, true);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_STOPPED)");
                    // Removes the notification and stops the service.
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
            }
        }

        @Override
        public void onPlayerChangeRequested() {
            if (mTritonPlayer != null) {
                mTritonPlayer.stop();
                mTritonPlayer = null;
            }

            if (mCallback.isTritonStream()) {
                mTritonPlayer = new TritonPlayerAdapter(AudioService.this, playerListener);
                mTritonPlayer.playFromMedia(mCallback.mPreparedMedia, null);
            }
        }

        @Override
        public boolean isTritonStream() {
            return mCallback.isTritonStream();
        }

        @Override
        public void onMetadataReceived(Bundle metadata) {
            // A null bundle restores the prepared metadata, undoing any live cue titles shown
            // earlier.
            if (metadata == null) {
                mSession.setMetadata(mCallback.mPreparedMedia);
            } else {
                String artistName = metadata.getString("track_artist_name");
                String cueTitle = metadata.getString("cue_title");
                String cueType = metadata.getString("cue_type");
                boolean isAd = !TextUtils.isEmpty(cueType) && cueType.equalsIgnoreCase("ad");
                metadata.getString("adType");

                Log.d(TAG, "onMetadataReceived: artistName: " + artistName);
                Log.d(TAG, "onMetadataReceived: cueTitle: " + cueTitle);
                Log.d(TAG, "onMetadataReceived: cueType: " + cueType);

                if (isAd) {
                    Log.d(TAG, "onMetadataReceived: ADVERTISEMENT");
                }

                // Starts from the prepared metadata, so each cue replaces the previous cue's text
                // instead of adding to it.
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(mCallback.mPreparedMedia);

                // When there is also a cue title, the artist set here is overwritten below by the
                // combined title.
                if (!TextUtils.isEmpty(artistName)) {
                    artistName = Utils.stripHTMLTags(artistName);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
                }

                if (!TextUtils.isEmpty(cueTitle)) {
                    cueTitle = Utils.stripHTMLTags(cueTitle);
                    // For example, cue "Song" by "Band" gives "Song - Band". As an ad it gives
                    // "Advertisement - Song", and the artist is not appended.
                    if (isAd) {
                        cueTitle = "Advertisement - " + cueTitle;
                    } else if (!TextUtils.isEmpty(artistName)) {
                        cueTitle += " - " + artistName;
                    }

                    String show = mCallback.mPreparedMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, cueTitle);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cueTitle);
                    // The original show title moves to the subtitle, so it stays visible under the
                    // cue.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, show);
                }

                mSession.setMetadata(builder.build());

                try {
                    // The notification is refreshed with fromPlaybackState false, so foreground
                    // status is left unchanged.
                    mServiceManager.updateNotification(mSession.getController().getPlaybackState(), false);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Keeps foreground state and the single media notification in step with playback.
         */
        class ServiceManager {

            private void moveServiceToStartedState(PlaybackStateCompat state) {
                // The notification is built from mPlayback's current media, even while Triton
                // plays.
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                // startForegroundService runs only once per started period; startForeground below
                // runs on every playing state.
                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            AudioService.this,
                            new Intent(AudioService.this, AudioService.class));
                    mServiceInStartedState = true;
                }

                // The typed startForeground overload exists from Android Q. If it fails, both
                // players are paused instead of letting the exception escape.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // The notification id is shared with updateNotification, so both replace
                        // the same notification.
                        startForeground(
                                MediaNotificationManager.NOTIFICATION_ID,
                                notification,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        );
                    } catch (Exception e) {
                        mPlayback.pause();
                        if (mTritonPlayer != null) {
                            mTritonPlayer.pause();
                        }

                        Log.d(TAG, "moveServiceToStartedState: CRASH");
                    }

                } else {
                    // Older versions have no type parameter; here, exceptions go to the caller's
                    // catch.
                    startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
                }
            }

            /**
             * When fromPlaybackState is true, foreground is dropped but the notification is kept,
             * and then the same id is posted again with the current state.
             */
            private void updateNotification(PlaybackStateCompat state, boolean fromPlaybackState) {
                if (fromPlaybackState) {
                    stopForeground(false);
                }
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager().notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                // Removes the notification and stops the service. Clearing the flag makes the next
                // play call startForegroundService again.
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }

    }
}
