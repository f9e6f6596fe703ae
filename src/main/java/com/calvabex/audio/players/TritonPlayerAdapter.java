/*
 * Adapts a streaming player to the app's PlayerAdapter contract and reports its playback to a
 * media session through PlaybackInfoListener. playFromMedia compares the requested item's media
 * URI with the current one. For the same URI it toggles pause or resume on the existing player;
 * for a new URI it releases the old player and starts a new one through playAudio. Player
 * callbacks (state changes, cue points) are turned into PlaybackStateCompat updates and metadata
 * bundles, and analytics events are logged on resume, pause, session end and new-content play.
 * mCurrentMedia must be set before a player is built, because createPlayerSettings reads it, and
 * the shared AudioPlayerViewModel playing flag gates onPlay, so every path that stops sound also
 * clears it.
 */
package com.calvabex.audio.players;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;

/**
 * Acts as all four listeners of each player it creates; the listeners are registered in
 * initializeMediaPlayer, and the callbacks check that the sender is the current player.
 */
public final class TritonPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnCuePointReceivedListener,
                                                                        MediaPlayer.OnMetaDataReceivedListener,
                                                                        MediaPlayer.OnInfoListener,
                                                                        MediaPlayer.OnStateChangedListener
{
    private final Context mContext;
    /**
     * Null until initializeMediaPlayer runs and again after release; a new instance is built for
     * each new stream.
     */
    private TritonPlayer mMediaPlayer;
    /**
     * Item last passed to playFromMedia, compared by its media URI; cleared by onStop so the same
     * station is then treated as new content.
     */
    private MediaMetadataCompat mCurrentMedia;
    /**
     * URL last handed to playAudio; it lets playAudio skip rebuilding the player for the same URL,
     * and onStop clears it.
     */
    private String mAudioUrl;
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Equals mState except after a setNewState call with restoreState true, which keeps the
     * earlier value here.
     */
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    private final PlaybackInfoListener mPlaybackInfoListener;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    /**
     * Set to true by setNewState whenever the reported state is STOPPED.
     */
    private boolean mCurrentMediaPlayedToCompletion;


    /**
     * Read by onPlay to decide whether to log a play event; playFromMedia sets it to true for new
     * content and to false for a resume, in both cases only when the analytics instance exists.
     */
    private boolean shouldLogPlayEvent = false; //audio content changed and we need play to start

    public TritonPlayerAdapter(Context context, PlaybackInfoListener listener)
    {
        super(context);
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer instance.");
        mContext = context;
        // Kept so each new player can be given whichever route is selected at the moment it is
        // created.
        mMediaRouter = MediaRouter.getInstance(mContext);
        mPlaybackInfoListener = listener;
    }

    /**
     * Requires mCurrentMedia to be non-null, and reads its custom MOUNT, BROADCASTER and STATION
     * keys. The title joins broadcaster and mount: broadcaster "B" with mount "M" gives "B - M",
     * and a missing key shows as "null" in that string because of Java string concatenation.
     */
    protected Bundle createPlayerSettings()
    {
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer settings.");

        String mount = mCurrentMedia.getString("MOUNT");
        String broadcaster = mCurrentMedia.getString("BROADCASTER");
        String station = mCurrentMedia.getString("STATION");

        Bundle mediaMetadata = new Bundle();
        mediaMetadata.putString("android.media.metadata.ARTWORK_URI", mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        mediaMetadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, broadcaster + " - " + mount);

        // Player settings
        Bundle playerSettings = new Bundle();
        playerSettings.putBoolean("targeting_location_tracking_enabled", true);
        playerSettings.putBundle("mediaItemMetadata", mediaMetadata);
        playerSettings.putString("station_mount", mount);
        playerSettings.putString("station_broadcaster", broadcaster);
        playerSettings.putString("station_name", station);
        playerSettings.putString("transport", "hls");
        playerSettings.putInt("low_delay", 10);

        return playerSettings;
    }

    private void initializeMediaPlayer()
    {
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter:initializeMediaPlayer()");
        // Builds a player only when none exists, so settings change only after release() has
        // cleared the old player.
        if (mMediaPlayer == null)
        {
            Bundle settings = createPlayerSettings();
            mMediaPlayer = new TritonPlayer(mContext, settings);
            // The route is fixed at creation time; a later route change does not reach an existing
            // player.
            mMediaPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());

            mMediaPlayer.setOnCuePointReceivedListener(this);
            mMediaPlayer.setOnMetaDataReceivedListener(this);

            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnStateChangedListener(this);
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Bundle extras)
    {
        // A null item is ignored, and the current player and metadata are left untouched.
        if (metadata == null)
        {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }

        // Same-URI check; the current item's media URI must be non-null because equals is called
        // on it.
        if (mCurrentMedia != null &&
            mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).equals((metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))))
        {
            if (mMediaPlayer != null)
            {
                Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.playFromMedia() audio NOT changed. Resume playback");
                // Calling play again on the same item while it plays acts as a pause toggle.
                if (mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING)
                {
                    Log.e("MFDEBUG", "TritonPlayerAdapter.playFromMedia() ALREADY PLAYING...PAUSE");
                    onPause();
                } else
                {
                    //if the player exists, this is a session resuming situation and we should log that
                    if (LibMParticleCallback.getInstance() != null)
                    {
                        // Cleared so that the onPlay call below logs a resume event but no new
                        // play event.
                        shouldLogPlayEvent = false; // we'll need this to determine whether we have to log playevent from onPlay() or not
                        if (mMediaPlayer != null)
                        {
                            Log.e("MFDEBUG", "TritonPlayerAdapter.playFromMedia().. logMediaResumeEvent()");
                            LibMParticleCallback.getInstance().logMediaResumeEvent(mMediaPlayer.getPosition());
                        }
                    }
                    onPlay();
                }
                // Publishes the stored item, not the incoming one; both carry the same media URI.
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
                return;
            } else if (mMediaPlayer == null)
            {
                return;
            }
        } else
        {
            //otherwise, audio content has been changed and we simply release old player instance and restart player instance
            if (LibMParticleCallback.getInstance() != null)
            {
                shouldLogPlayEvent = true; // we'll need this to determine whether we have to log playevent from onPlay() or not
                if (mMediaPlayer != null)
                    LibMParticleCallback.getInstance().logMediaSessionEndEvent(mMediaPlayer.getPosition());
            }
            Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.playFromMedia() audio changed. MediaSessionEnd event logged");
            // Clears the player and the shared playing flag, so the onPlay that follows for the
            // new stream is not blocked.
            release();
        }

        // Must come before playAudio, because building the player reads mCurrentMedia through
        // createPlayerSettings.
        mCurrentMedia = metadata;
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Override
    public MediaMetadataCompat getCurrentMedia()
    {
        return mCurrentMedia;
    }

    private void playAudio(String audioUrl)
    {
        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");

        // Same URL as last time: only resumes through the base play() if nothing is playing, with
        // no new player.
        if (audioUrl.equals(mAudioUrl))
        {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");

            if (!isPlaying())
                play();
            return;
        }
        // A new URL always tears down any existing player before creating one with settings from
        // mCurrentMedia.
        release();
        this.initializeMediaPlayer();
        try
        {
            boolean online = MFApp.isOnline();
            // When offline, the state is reported as ERROR and the method returns before mAudioUrl
            // is recorded, so a retry with the same URL rebuilds the player.
            if (!online)
            {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                setNewState(PlaybackStateCompat.STATE_ERROR, false);
                return;
            } else
            {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");

                mMediaPlayer.play();

                super.play();
                // restoreState true keeps mPrevState at its earlier value while CONNECTING is
                // shown; later player callbacks report the real state.
                setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
            }
        } catch (Exception e)
        {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");

            e.printStackTrace();
            // A what value of 0 does not match MEDIA_ERROR_SERVER_DIED, so onError only reports
            // ERROR and does not rebuild the player.
            onError(mMediaPlayer, 0, 0);
        }

        // Reached after an exception too, so a failed URL still counts as current for the same-URL
        // check.
        mAudioUrl = audioUrl;
    }

    @Override
    public void onStop()
    {
        Log.e("MFDEBUG", "MediaPlayerAdapter.onStop()");
        if (LibMParticleCallback.getInstance() != null)
        {
            Log.e("MFDEBUG", "TritonPlayerAdapter.onStop().. logMediaSessionEndEvent()");
            // With no player, the session end is logged at position 0.
            long position = 0L;
            if (mMediaPlayer != null)
                position = mMediaPlayer.getPosition();

            LibMParticleCallback.getInstance().logMediaSessionEndEvent(position);
        }

        // STOPPED is reported while the player still exists, and release() follows.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        release();
        // Forgotten, so that a later playFromMedia of the same station starts it afresh.
        mCurrentMedia = null;
        mAudioUrl = null;
    }

    private void release()
    {
        // Safe to call repeatedly; a second call only clears the shared flag again.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // A released player plays nothing, so the next player's onPlay() is not skipped.
        AudioPlayerViewModel.getInstance().setPlaying(false);
    }

    @Override
    public boolean isPlaying()
    {
        // False whenever no player exists, whatever the shared view model flag says.
        return (mMediaPlayer != null && mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING);

    }

    @Override
    public long getProgress()
    {
        //TODO: Should we return the position here or not

        return 0;
    }

    @Override
    public void stopAd(boolean isCancelled)
    {
        // Intentionally does nothing; this adapter has no ad to stop.
        return;
    }


    @Override
    protected void onPlay()
    {
        // Both the adapter's own player and the shared view model must report not playing. If
        // either reports playing, nothing happens, which is why release, onPause and onError clear
        // the shared flag. A player is expected to exist when both checks pass.
        if (!isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying())
        {
            mMediaPlayer.play();
            // PLAYING is reported at once, without waiting for the player's own state callback.
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);

            // Play events are logged only for new content; resumes were already logged in
            // playFromMedia.
            if (LibMParticleCallback.getInstance() != null && shouldLogPlayEvent)
            {
                Log.e("MFDEBUG", "TritonPlayerAdapter.onPlay().. logMediaPlayEvent()");
                // Empty strings are kept when the station lookups below find nothing.
                String callLetters = "";
                String city = "";
                String primaryGenre = "";

                String broadcaster = mCurrentMedia.getString("BROADCASTER");
                String songTitle = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                // The artist name is read from the item's album key.
                String artistName = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);

                // MediaMetadataCompat.getLong gives 0 when the key is absent, and that id is then
                // looked up as it is.
                long station_whiz_id = mCurrentMedia.getLong("STATION_WHIZ_ID");
                StationsModel stationsModel = StationsModel.getInstance();
                if (stationsModel != null)
                {
                    // Call letters come from the app's own station, while city and genres come
                    // from the station with the item's id; the variable is reused for both
                    // lookups.
                    Station station = stationsModel.getStationForThisApp();
                    if (station != null)
                        callLetters = station.getCallLettersCurrent();

                    station = stationsModel.getStation(station_whiz_id);

                    if (station != null)
                    {
                        city = station.getLocation();
                        primaryGenre = station.getGenresListAsString();
                    }
                }

                // The constant true, 0 and empty-string arguments are passed unchanged on every
                // call.
                LibMParticleCallback.getInstance().logMediaPlayEvent(LoginManager.isLoggedIn(),
                                                                     true,
                                                                     songTitle,
                                                                     mMediaPlayer.getPosition(),
                                                                     0,
                                                                     "",
                                                                     callLetters,
                                                                     broadcaster,
                                                                     artistName,
                                                                     city,
                                                                     primaryGenre);
            }
        }
    }

    @Override
    protected void onPause()
    {
        Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.onPause()");
        // Without a player this does nothing, and no state is reported.
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.pause();
                if (LibMParticleCallback.getInstance() != null)
                {
                    Log.e("MFDEBUG", "TritonPlayerAdapter.onPause().. logMediaSessionEndEvent()");
                    if (mMediaPlayer != null)
                    {
                        LibMParticleCallback.getInstance().logMediaPauseEvent(0, mMediaPlayer.getPosition());
                    }
                }
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    @Override
    public void seekTo(long position)
    {
        if (mMediaPlayer != null)
        {
            // The requested position is stored only while not playing; otherwise -1 or an earlier
            // value stays.
            if (!isPlaying())
            {
                mSeekWhileNotPlaying = (int) position;
            }
            // The long is narrowed to int, so positions above Integer.MAX_VALUE wrap; for example
            // 3000000000 becomes -1294967296.
            mMediaPlayer.seekTo((int) position);

            // Re-reports the unchanged state so listeners get a fresh state object with current
            // actions.
            setNewState(mState, false);
        }
    }

    @Override
    public void setVolume(float volume)
    {
        // Ignored without a player, and not remembered for the next one.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed)
    {
        // Ignored; canUseCustomSpeed is false, so the speed action is never offered.
        return;
    }


    private void setNewState(@PlaybackStateCompat.State int newPlayerState, boolean restoreState)
    {
        // The position is always reported as 0 and the speed as 1. The actions come from
        // getAvailableActions, which depends on the new mState, so mState must be assigned first.
        mState = newPlayerState;
        if (!restoreState)
            mPrevState = newPlayerState;

        if (mState == PlaybackStateCompat.STATE_STOPPED)
            mCurrentMediaPlayedToCompletion = true;

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState, (long) 0, 1);
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    private long getAvailableActions()
    {
        long actions;
        // IS_LIVE is a string parsed case-insensitively as "true"; live items lose the skip
        // actions, and a null item counts as not live.
        if (mCurrentMedia != null && Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE")))
            actions = getBasicActions();
        else
        {
            actions = getBasicActions() | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        // Adds actions for the current state. For example, live and PLAYING gives the basic set
        // plus STOP, PAUSE and SEEK_TO, with no skip and no speed.
        switch (mState)
        {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;
                if (canUseCustomSpeed())
                    actions |= PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        }
        return actions;
    }

    /**
     * -1 means no seek was stored; seekTo sets it only while nothing plays.
     */
    private int mSeekWhileNotPlaying = -1; // Position requested by a seek while not playing

    @Override
    public void onInfo(com.tritondigital.player.MediaPlayer mediaPlayer, int what, int extra)
    {
        //TODO:save what, extra ?
    }

    /**
     * Metadata is passed on only through cue points, so this callback does nothing.
     */
    @Override
    public void onMetaDataReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle bundle)
    {
        // Metadata is handled in onCuePointReceived()
    }

    /**
     * Always reports ERROR, clears the shared playing flag and returns true. Only
     * MEDIA_ERROR_SERVER_DIED rebuilds the player first.
     */
    public boolean onError(TritonPlayer player, int what, int extra)
    {
        //TODO: save what and extra information as well?
        if (what == android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED)
        {
            // Media server died: recreate the player
            release();
            // The rebuilt player uses settings from the current item and is not started here.
            initializeMediaPlayer();
        }
        setNewState(PlaybackStateCompat.STATE_ERROR, false); //TODO: give user option to retry the playback or send error report
        AudioPlayerViewModel.getInstance().setPlaying(false);
        return true;
    }

    @Override
    public void onCuePointReceived(MediaPlayer mediaPlayer, Bundle bundle)
    {
        // Callbacks from any player other than the current one, such as a released one, are
        // ignored.
        if (mMediaPlayer == mediaPlayer)
        {
            if (bundle != null)
            {
                // The bundle, or null when none arrives, goes straight to the listener without
                // conversion.
                mPlaybackInfoListener.onMetadataReceived(bundle);
            } else
            {
                mPlaybackInfoListener.onMetadataReceived(null);
            }
        }

    }

    @Override
    public void onStateChanged(MediaPlayer mediaPlayer, int state)
    {
        // The identity check drops late state callbacks from players that have already been
        // replaced.
        if (mMediaPlayer == mediaPlayer)
        {
            // Triton states with no case below are reported as STATE_NONE.
            int newState = PlaybackStateCompat.STATE_NONE;

            // Map Triton player states to playback states
            switch (state)
            {
                case MediaPlayer.STATE_CONNECTING:
                    newState = PlaybackStateCompat.STATE_CONNECTING;
                    break;
                case MediaPlayer.STATE_ERROR:
                    newState = PlaybackStateCompat.STATE_ERROR;
                    break;
                case MediaPlayer.STATE_PLAYING:
                    newState = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case MediaPlayer.STATE_STOPPED:
                    newState = PlaybackStateCompat.STATE_STOPPED;
                    break;
                case MediaPlayer.STATE_PAUSED:
                    newState = PlaybackStateCompat.STATE_PAUSED;
                    break;
                default:
                    break;
            }
            // restoreState false, so mPrevState follows each player-driven change.
            setNewState(newState, false);
        }
    }


    //////////// HELPERS /////////////

    private boolean canUseCustomSpeed()
    {
        // Always false, so ACTION_SET_PLAYBACK_SPEED is never added in getAvailableActions.
        return false;
    }

    private long getBasicActions()
    {
        // Offered in every state and for live items; it already includes PLAY and PAUSE.
        return PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_FAST_FORWARD |
               PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
    }
}
//end of class
