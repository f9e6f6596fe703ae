/*
 * Streams the audio URL of one news section through a single static MediaPlayer and keeps an
 * ongoing foreground notification with play/pause and close buttons. Callers use the static
 * helpers, which send intents whose action is the package name plus an ACTION constant;
 * onStartCommand strips the package name and dispatches on the rest. After state changes,
 * playerState is pushed to LiveAudioPlayer.setState, and updateNotification sends an ACTION_UPDATE
 * intent back to this service so the notification is rebuilt from the current state. Audio focus
 * is requested before each prepare and abandoned when the player is destroyed.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;

/**
 * Service that controls audio playback
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Each constant is only a suffix: every intent built here uses getPackageName() plus the
     * constant, and onStartCommand removes the package name before the switch.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_OPEN_RADIO_SECTION = "ACTION_OPEN_RADIO_SECTION";
    private static final int NOTIFICATION_ID = 2011;
    /**
     * The tag only travels as an extra on the notification click intent; startForeground is called
     * with the id alone.
     */
    private static final String NOTIFICATION_TAG = "NOTIFICATION_TAG-" + NOTIFICATION_ID;
    /**
     * Static so that the static isPlaying() can query it without a service instance; destroyPlayer
     * sets it to null and onStartCommand recreates it on the next command.
     */
    private static MediaPlayer player;
    private final IBinder audioBind = new AudioBinder();
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private SectionHandler.NewsSection audioSection;
    /**
     * Tells a user pause apart from a pause caused by losing audio focus; the focus listener
     * resumes on regaining focus only when this is false.
     */
    private boolean isPausedByUser = false;
    private LiveAudioPlayer.State playerState = LiveAudioPlayer.State.UNINITIALIZED;

    /**
     * Without a connection only a toast is shown and no intent is sent. Otherwise the notification
     * with tag "notificationTag-2010" and id 2010 is cancelled before the play command is sent.
     */
    public static void playAudio(Context context, SectionHandler.NewsSection section) {
        if (isNetworkConnected(context)) {
            NotificationManager manager = (NotificationManager) MFApp.getMFAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel("notificationTag-2010", 2010);
            // send audio section to the AudioService
            Intent audioPlayerIntent = new Intent(context, AudioService.class);
            audioPlayerIntent.setAction(context.getPackageName() + ACTION_PLAY);
            // The section must be Serializable, because onStartCommand reads it back with
            // getSerializableExtra.
            audioPlayerIntent.putExtra("AUDIO_SECTION", section);
            context.startService(audioPlayerIntent);
        }
    }

    public static void pauseAudio(Context context) {
        // pause the audio playback
        Intent audioPlayerIntent = new Intent(context, AudioService.class);
        audioPlayerIntent.setAction(context.getPackageName() + ACTION_PAUSE);
        context.startService(audioPlayerIntent);
    }

    public static void closeAudio(Context context) {
        // close audio playback
        Intent audioPlayerIntent = new Intent(context, AudioService.class);
        audioPlayerIntent.setAction(context.getPackageName() + ACTION_CLOSE);
        context.startService(audioPlayerIntent);
    }

    /**
     * With beginPlay true the service rebuilds the notification before republishing the state;
     * with false it only republishes the state to LiveAudioPlayer.
     */
    public static void updateButtonState(Context context, boolean beginPlay) {
        // update remote views
        Intent audioPlayerIntent = new Intent(context, AudioService.class);
        audioPlayerIntent.setAction(context.getPackageName() + ACTION_UPDATE);
        audioPlayerIntent.putExtra("updateNotification", beginPlay);
        context.startService(audioPlayerIntent);
    }

    /**
     * Has a side effect: a failed check also shows the no-connection toast, so every caller that
     * checks the network reports the failure to the user.
     */
    private static boolean isNetworkConnected(Context context) {
        if (NetworkHelper.isNetworkConnected(context, false)) {
            return true;
        }
        // no connection
        showToast(context, context.getString(R.string.err_no_connection));
        return false;
    }

    /**
     * Display a toast on the UI thread
     */
    private static void showToast(final Context context, final String message) {
        // Posting to the main looper lets this be called from a thread that has no looper of its
        // own, since Toast needs one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Release the player and update the player buttons.
     */
    @Override
    public void onDestroy() {
        try {
            // destroyPlayer leaves playerState as UNINITIALIZED, so that is the state
            // LiveAudioPlayer receives here.
            destroyPlayer();
            LiveAudioPlayer.setState(playerState);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        initPlayer();
    }

    private void initPlayer() {
        try {
            // Called before every setDataSource in play(): reset() returns the player to idle so
            // that a new data source can be set, and the state and listeners are reapplied each
            // time.
            playerState = LiveAudioPlayer.State.UNINITIALIZED;
            player.reset();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // set listeners
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Called when the audio player receives a command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CLOSE and onUnbind null the static player while this instance can stay alive, so
        // a later command needs a fresh player.
        if (player == null) {
            player = new MediaPlayer();
            initPlayer();
        }

        // Determines if we are resuming a paused track.
        boolean isResuming = false;

        // AudioSection to play
        SectionHandler.NewsSection nextAudioSection = null;

        // determinate action
        String action = null;

        if (intent != null) {
            // get the action
            action = intent.getAction();
            // if an audio section has been sent, play this section
            nextAudioSection = (SectionHandler.NewsSection) intent.getSerializableExtra("AUDIO_SECTION");

            // the sent audio section is identical with the paused one
            if (nextAudioSection != null && audioSection != null && nextAudioSection.mSectionId == audioSection.mSectionId) {
                // Resume playback
                if (playerState == LiveAudioPlayer.State.PAUSED) {
                    // Resuming happens only for the same section id while PAUSED. For example,
                    // sending the same section while it is PLAYING leaves isResuming false, so
                    // play() below restarts and re-prepares the stream.
                    resume();
                    isResuming = true;
                    // restore notification
                    startForeground(NOTIFICATION_ID, createNotification());
                }
            }
        }

        if (!isResuming) {
            if (nextAudioSection != null) {
                // Start playback the new AudioSection
                audioSection = nextAudioSection;
                play();
                LiveAudioPlayer.setState(playerState);
                startForeground(NOTIFICATION_ID, createNotification());
            } else if (action != null) {
                // Handle action commands
                String methodName = action.replace(getPackageName(), "");
                // For example, an action of the package name followed by "ACTION_PAUSE" becomes
                // "ACTION_PAUSE". An action that matches no case is ignored.
                switch (methodName) {
                    case ACTION_PLAY:
                        // The notification is built from the state before resume(); resume's
                        // updateNotification then sends ACTION_UPDATE, which rebuilds it with
                        // PLAYING.
                        startForeground(NOTIFICATION_ID, createNotification());
                        resume();
                        break;
                    case ACTION_PAUSE:
                        startForeground(NOTIFICATION_ID, createNotification());
                        pause();
                        break;
                    case ACTION_CLOSE:
                        try {
                            // stopSelf leads to onDestroy, which calls destroyPlayer again; the
                            // second call does nothing because player is already null.
                            destroyPlayer();
                            LiveAudioPlayer.setState(playerState);
                            stopSelf();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                    case ACTION_UPDATE:
                        // Sent by updateNotification with true, so each state change rebuilds the
                        // foreground notification here.
                        boolean updateNotification = intent.getBooleanExtra("updateNotification", false);
                        if (updateNotification) {
                            // update playback remote views notification
                            startForeground(NOTIFICATION_ID, createNotification());
                        }
                        LiveAudioPlayer.setState(playerState);
                        break;
                    // Reached only from the notification's content click intent built in
                    // createNotification.
                    case ACTION_OPEN_RADIO_SECTION:
                        launchAppInRadioSection(this);
                        break;
                }
            }
        }

        // For a Service the default return is sticky, so the system may restart it with a null
        // intent; the intent != null check above covers that case, and no action runs.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for when a client binds to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return audioBind;
    }

    /**
     * Stops only when playing, then releases, clears the static reference, resets the state and
     * gives up audio focus. It is a no-op when the player is already null.
     */
    private void destroyPlayer() {
        if (player != null) {
            //stop player
            if (player.isPlaying()) {
                player.stop();
            }

            //release all resources
            player.release();
            player = null;

            playerState = LiveAudioPlayer.State.UNINITIALIZED;
            abandonAudioFocus();
        }
    }

    /**
     * Forcibly release the mediaplayer.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind will not be called for later binds.
        destroyPlayer();
        // don't allow re-binding
        return false;
    }

    /** Mediaplayer callbacks */

    /**
     * (re)start the audio again
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs after prepareAsync in play(); the null check covers a player destroyed while it was
        // still preparing.
        if (player != null) {
            player.start();
            playerState = LiveAudioPlayer.State.PLAYING;
            updateNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // closeAudio sends ACTION_CLOSE, so a finished stream destroys the player and stops the
        // service.
        playerState = LiveAudioPlayer.State.STOPPED;
        updateNotification();
        // close
        closeAudio(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false means the MediaPlayer also calls onCompletion, so an error ends in the
        // same close path as a finished stream.
        playerState = LiveAudioPlayer.State.ERROR;
        updateNotification();
        return false;
    }

    /**
     * Start preparing the stream of the current audio section.
     */
    public void play() {
        // If any condition fails, play() does nothing; only a missing network is reported, through
        // the toast.
        if (isNetworkConnected(this) && audioSection != null && player != null) {
            try {
                initPlayer();
                player.setDataSource(audioSection.mUrl);
            } catch (IOException e) {
                e.printStackTrace();
                // A stream that cannot be opened is not prepared: the error state is shown.
                onError(player, 0, 0);
                return;
            }
            // The state is PREPARING until onPrepared starts playback and sets PLAYING; until
            // then, the notification shows the busy icon instead of buttons.
            isPausedByUser = false;
            getAudioFocus();
            player.prepareAsync();
            playerState = LiveAudioPlayer.State.PREPARING;
            updateNotification();
        }
    }

    public void pause() {
        // Only an active player is paused; otherwise isPausedByUser is left unchanged.
        if (player != null && player.isPlaying()) {
            player.pause();
            isPausedByUser = true;
            playerState = LiveAudioPlayer.State.PAUSED;
            updateNotification();
        }
    }

    public void resume() {
        if (isNetworkConnected(this)) {
            // Starts only when not already playing, and clears the user-pause flag so a later
            // focus gain may resume again.
            if (player != null && !player.isPlaying()) {
                player.start();
                isPausedByUser = false;
                playerState = LiveAudioPlayer.State.PLAYING;
                updateNotification();
            }
        }
    }

    public static boolean isPlaying() {
        // A looping player also counts as playing.
        return player != null && (player.isPlaying() || player.isLooping());
    }

    private void updateNotification() {
        try {
            // Failures in LiveAudioPlayer are caught so they cannot stop the notification update
            // sent next.
            LiveAudioPlayer.setState(playerState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateButtonState(this, true);
    }

    private void getAudioFocus() {
        // One listener is kept per focus request; abandonAudioFocus clears it, so a play() after a
        // close creates a new one.
        if (afChangeListener == null) {
            afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Trace: playing, then a transient loss; pause() sets isPausedByUser to true,
                    // the saved false is restored, and the later AUDIOFOCUS_GAIN resumes playback.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Utils.log("getAudioFocus()", "loss transient");
                        // This pause is not the user's, so the focus gain resumes what played.
                        boolean pausedByUser = AudioService.this.isPausedByUser;
                        AudioService.this.pause();
                        AudioService.this.isPausedByUser = pausedByUser;
                        LiveAudioPlayer.setState(AudioService.this.playerState);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Utils.log("getAudioFocus()", "gain");
                        // After a user pause the flag is true, so regaining focus leaves playback
                        // paused.
                        if (!AudioService.this.isPausedByUser) {
                            AudioService.this.resume();
                            LiveAudioPlayer.setState(AudioService.this.playerState);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // On a permanent loss pause() marks the pause as the user's and focus is
                        // abandoned, so no gain callback will resume; only a new play or resume
                        // command restarts playback.
                        AudioService.this.pause();
                        LiveAudioPlayer.setState(AudioService.this.playerState);
                        AudioService.this.abandonAudioFocus();
                        Utils.log("getAudioFocus()", "lost");
                    }
                }
            };
        }

        AudioManager am = (AudioManager) MFApp.getMFAppContext().getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // The result is only logged; play() prepares the stream whether or not focus was
            // granted.
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            Utils.log("requestAudioFocus() result: " + result);
        }
    }

    private void abandonAudioFocus() {
        if (afChangeListener != null) {
            AudioManager am = (AudioManager) MFApp.getMFAppContext().getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(afChangeListener);
            }
            afChangeListener = null;
        }
    }


    /**
     * PLAYING shows a pause button wired to ACTION_PAUSE; PREPARING hides both buttons and shows
     * the busy icon; STOPPED, PAUSED and ERROR show a play button wired to ACTION_PLAY. Any other
     * state keeps the layout's defaults for the buttons.
     */
    private Notification createNotification() {
        Utils.log("createNotification()");
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 20) {
            builder.setGroup(getPackageName());
        }
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon));
        builder.setContentTitle(getResources().getString(R.string.appName));
        builder.setContentText(audioSection == null ? "" : audioSection.mLabel);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }

        // get layout
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif_audio_player);

        // make sure the busy icon in hidden
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);

        if (playerState != null) {
            Utils.log("createNotification(): " + playerState);
            // create intent
            Intent intent = new Intent(this, AudioService.class);

            // setup actions
            switch (playerState) {
                case PLAYING:
                    // make sure the buttons are visible
                    remoteViews.setViewVisibility(R.id.playPause, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

                    // pause action
                    intent.setAction(getPackageName() + ACTION_PAUSE);
                    PendingIntent pausePendingIntent;
                    // Every PendingIntent here uses request code 0, but their actions differ, so
                    // the intents are not equal and each yields its own PendingIntent.
                    pausePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pausePendingIntent);
                    break;
                case PREPARING:
                    // make sure the buttons are hidden
                    remoteViews.setViewVisibility(R.id.playPause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.GONE);

                    // make sure the busy icon in visible
                    remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
                case STOPPED:
                case PAUSED:
                case ERROR:
                    // play action
                    intent.setAction(getPackageName() + ACTION_PLAY);
                    PendingIntent playPendingIntent;
                    playPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, playPendingIntent);
                    break;
            }
        }

        // close action
        Intent closeIntent = new Intent(this, AudioService.class);
        // The close button is wired in every state, even when hidden while preparing.
        closeIntent.setAction(getPackageName() + ACTION_CLOSE);
        PendingIntent closePendingIntent;
        closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, closePendingIntent);

        remoteViews.setTextViewText(R.id.audioTitle, audioSection != null ? audioSection.mLabel : "");

        builder.setContent(remoteViews);

        builder.setPriority(Notification.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }
        builder.setShowWhen(true);

        //open radio section press a notification
        Intent clickIntent = new Intent(this, AudioService.class);
        // The content click goes back through this service as ACTION_OPEN_RADIO_SECTION, which
        // then opens the app or sets the current section.
        clickIntent.putExtra("SectionId", audioSection).setAction(getPackageName() + ACTION_OPEN_RADIO_SECTION)
                .putExtra("NotificationId", NOTIFICATION_ID).putExtra("NotificationTag", NOTIFICATION_TAG);
        PendingIntent clickPendingIntent = PendingIntent.getService(this, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(clickPendingIntent);

        Notification notification = builder.build();
        notification.when = Long.MAX_VALUE;
        // DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS are distinct single bits, so the three
        // successive ANDs leave defaults at 0: no default sound, vibration or lights.
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    private void launchAppInRadioSection(Context context) {
        try {
            // When no MFActivity is visible, it starts SectionFrontActivity for the section's id;
            // otherwise it only sets the current section. Any exception, including one from a null
            // audioSection, is caught and printed.
            if (MFActivity.getVisibilityCount() == 0) {
                Intent appIntent = new Intent(context, SectionFrontActivity.class);
                appIntent.putExtra("SectionId", (long) audioSection.mSectionId).putExtra("PushNotification", true);
                // this will start a new activity and end previously opened one.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appIntent);
            } else {
                // pressing back key should bring the Section Front
                SectionHandler.setCurrentSection(audioSection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class AudioBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder returned by onBind.
         */
        AudioService getService() {
            return AudioService.this;
        }
    }
}
