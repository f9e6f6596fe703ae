/*
 * Hosts the application's shared video player in a picture-in-picture window and reports back when
 * that window closes. onCreate moves the player held by MFApp onto this activity's PlayerView and
 * registers a receiver that ends the activity on a stop broadcast. onResume then enters
 * picture-in-picture with a 16:9 ratio and rewind, play-or-pause and forward actions. Those
 * actions fire broadcasts that a receiver created in onPictureInPictureModeChanged turns into
 * player calls, while a second receiver swaps the play/pause action when playback changes. On
 * leaving the window it broadcasts the resume point and home-key state, then decides whether to
 * finish.
 */
package com.calvabex.exoplayer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerPiPActivity extends MFFragmentActivity {

    /**
     * Action of the broadcast sent on leaving picture-in-picture; it carries RESUME_POSITION,
     * RESUME_WINDOW and IS_HOME_PRESSED, plus PAUSE_VIDEO or STILL_IN_PIP depending on the
     * lifecycle state at that moment.
     */
    public static final String PIP_MODE_ENDED = "PIP_MODE_ENDED";
    /**
     * Action whose IS_PLAYING boolean extra (default false) is passed to onIsPlayingChanged while
     * the window is showing.
     */
    public static final String PLAYER_COMMAND = "PLAYER_COMMAND";
    /**
     * Action that makes this activity send PIP_ACTIVITY_ENDED, unregister its receivers and
     * finish.
     */
    public static final String STOP_PIP_MODE = "STOP_PIP_MODE";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    /**
     * Shared builder, so the aspect ratio and source hint set in minimizeVideoPlayer stay in place
     * when later code only replaces the actions and rebuilds the params.
     */
    private final PictureInPictureParams.Builder mPictureInPictureParamsBuilder =
            new PictureInPictureParams.Builder();
    /**
     * Action of the intent wrapped in every remote action's PendingIntent; only
     * mediaControlReceiver listens for it.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";

    /**
     * Extra holding one of the control codes below; a missing extra reads as 0, which matches no
     * case and is ignored.
     */
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    private static final int CONTROL_TYPE_REWIND = 3;
    private static final int CONTROL_TYPE_FORWARD = 4;

    /**
     * Copy of the last value passed to onPictureInPictureModeChanged; onResume, onStop and
     * onIsPlayingChanged branch on it.
     */
    private boolean isInPiPMode = false;
    /**
     * Filled in place by the layout listener with the player view's on-screen rectangle and handed
     * to the system as the transition's source hint.
     */
    private Rect sourceRectHint = new Rect();

    private BroadcastReceiver mediaControlReceiver;
    private InlineVideoPlayer inlineVideoPlayer;
    private PlayerView playerView;
    private BroadcastReceiver playerCommandReceiver;
    /**
     * Static, so the value outlives any single instance; the close-dialogs receiver and
     * setIsHomeKeyPressed set it and finish clears it.
     */
    private static boolean isHomeKeyPressed = false;


    /**
     * On every layout change of the player view, the view's visible rectangle is recomputed and
     * fresh params carrying only that hint are pushed, with seamless resize on Android 12 and
     * later, so the system animates from where the video currently sits; exceptions are dropped.
     */
    private final View.OnLayoutChangeListener mOnLayoutChangeListener =
            (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
                try {
                    if (playerView != null) {
                        playerView.getGlobalVisibleRect(sourceRectHint);
                        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                        builder.setSourceRectHint(sourceRectHint);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            builder.setSeamlessResizeEnabled(true);
                        }
                        setPictureInPictureParams(builder.build());
                    }

                } catch (Exception e) {

                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_video_player_pi_pactivity);
        playerView =  findViewById(R.id.pip_player);
        playerView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        // The player lives in the application object rather than in this activity, so switching
        // its view here keeps the same playback going instead of starting a new player.
        inlineVideoPlayer = ((MFApp) getApplication()).getInlineVideoPlayer();
        inlineVideoPlayer.switchPlayerView(playerView);

       // On STOP_PIP_MODE it forwards the caller's PAUSE_VIDEO value (default false) inside a
       // PIP_ACTIVITY_ENDED broadcast, unregisters itself and the media-control receiver, then
       // finishes; onDestroy later tries the same unregistering again inside try blocks.
       activityKillReceiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {

              if(intent.getAction().equalsIgnoreCase(STOP_PIP_MODE)){
                 try {
                    Intent broadcastIntent = new Intent("PIP_ACTIVITY_ENDED");
                    broadcastIntent.putExtra("PAUSE_VIDEO", intent.getBooleanExtra("PAUSE_VIDEO",false));
                    sendBroadcast(broadcastIntent);
                    if (activityKillReceiver!=null) {
                        unregisterReceiver(activityKillReceiver);
                    }
                    try {
                        if (mediaControlReceiver!=null) {
                            unregisterReceiver(mediaControlReceiver);
                        }
                    }catch (Exception e){}

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
              }

           }
       };
        IntentFilter intentFilter = new IntentFilter(STOP_PIP_MODE);
        // Stays registered until the stop broadcast or onDestroy removes it.
        ContextCompat.registerReceiver(this, activityKillReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    private BroadcastReceiver activityKillReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume happens before the window exists, so it enters picture-in-picture; a
        // resume while already in the window only restarts the shared player.
        if (!isInPiPMode) {
            minimizeVideoPlayer();
        } else{
            inlineVideoPlayer.getWhizVideoPlayer().resumeVideo();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        // Stopping while the window is showing pauses the shared player; outside
        // picture-in-picture the player is left as it is.
        if (isInPiPMode) {
            inlineVideoPlayer.getWhizVideoPlayer().pause();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each unregister has its own try, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and one failure must not
        // keep the others registered.
        try {
            if (activityKillReceiver!=null) {
                unregisterReceiver(activityKillReceiver);
            }
        }catch (Exception e){}
        try {
            if (mediaControlReceiver!=null) {
                unregisterReceiver(mediaControlReceiver);
            }
        }catch (Exception e){}
        try {
        if (homeButtonPressListener!=null) {
            unregisterReceiver(homeButtonPressListener);
        }
        }catch (Exception e){}
        try {
        if (playerCommandReceiver!=null) {
            unregisterReceiver(playerCommandReceiver);
        }
        }catch (Exception e){}

        super.onDestroy();

    }

    private BroadcastReceiver homeButtonPressListener;

    /**
     * Sets 16:9 and the latest source hint on the shared builder, picks the actions from
     * playWhenReady, enters picture-in-picture and then starts listening for close-system-dialogs
     * broadcasts to learn whether the home key sent the app away; any exception is printed and the
     * remaining steps are skipped.
     */
    public void minimizeVideoPlayer() {
        try {
            Rational aspectRatio = new Rational(16, 9);
            mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio);
            mPictureInPictureParamsBuilder.setSourceRectHint(sourceRectHint);

            List<RemoteAction> actions = new ArrayList<>();

            // playWhenReady true gives rewind, pause, forward; false gives rewind, play, forward,
            // so the middle button always offers the opposite of the current state.
            if(inlineVideoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {

                 // Request codes 7, 8, 9 and 10 keep each PendingIntent distinct; PendingIntent
                 // matching ignores extras, so with one shared code and the same action all
                 // buttons would resolve to a single intent.
                 actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                 actions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                 actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));

                mPictureInPictureParamsBuilder.setActions(actions);

            }else{


                actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                actions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
                mPictureInPictureParamsBuilder.setActions(actions);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPictureInPictureParamsBuilder.setSeamlessResizeEnabled(true);
            }
            enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());

            // The broadcast's reason extra decides the flag: "homekey" or "dream" (any case) sets
            // it, while any other reason, an empty one or none clears it.
            IntentFilter closeDialogsFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            homeButtonPressListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())){
                        try {
                            String reason = intent.getStringExtra("reason");
                            if(!TextUtils.isEmpty(reason)){
                                if(reason.equalsIgnoreCase("homekey") || reason.equalsIgnoreCase("dream")){
                                    isHomeKeyPressed = true;
                                }else {
                                    isHomeKeyPressed = false;
                                }
                            }else {
                                isHomeKeyPressed = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            ContextCompat.registerReceiver(this, homeButtonPressListener, closeDialogsFilter, ContextCompat.RECEIVER_EXPORTED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        try {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode);
            MFApp.setIsPiP(isInPictureInPictureMode);
            isInPiPMode = isInPictureInPictureMode;

            if (isInPictureInPictureMode) {
                // FILL while in the window so the video covers it; FIT is restored when the window
                // closes.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                if (inlineVideoPlayer!= null && inlineVideoPlayer.getWhizVideoPlayer()!= null) {
                    // Resumes only when playWhenReady is already true, so a video paused before
                    // entering stays paused.
                    if (inlineVideoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {
                        inlineVideoPlayer.getWhizVideoPlayer().resumeVideo();
                    }
                    inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                    // Maps each control code from a remote action to a player call and, for play
                    // and pause, swaps the middle action so the window shows the next available
                    // command.
                    mediaControlReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (intent != null && ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                                switch (intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                                    case CONTROL_TYPE_PLAY:
                                        try {
                                            // prepare runs before setPlayWhenReady so a player
                                            // left idle can load its media again before playback
                                            // is requested.
                                            inlineVideoPlayer.getWhizVideoPlayer().getPlayer().prepare();
                                            inlineVideoPlayer.getWhizVideoPlayer().getPlayer().setPlayWhenReady(true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Runs in its own try, so the action swap still happens
                                        // even if the player calls above failed.
                                        try {
                                            List<RemoteAction> actions = new ArrayList<>();

                                            actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                                            actions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                                            actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));

                                            mPictureInPictureParamsBuilder.setActions(actions);
                                            setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
                                            inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case CONTROL_TYPE_PAUSE:
                                        inlineVideoPlayer.getWhizVideoPlayer().pause();
                                        List<RemoteAction> actions = new ArrayList<>();
                                        actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                                        actions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                                        actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));

                                        mPictureInPictureParamsBuilder.setActions(actions);
                                        setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
                                        inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();

                                        break;
                                    case CONTROL_TYPE_REWIND:
                                        // seekBack and seekForward move by the player's configured
                                        // increments; the controller is hidden again so the window
                                        // shows only the video.
                                        inlineVideoPlayer.getWhizVideoPlayer().getPlayer().seekBack();
                                        inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                        break;
                                    case CONTROL_TYPE_FORWARD:

                                        inlineVideoPlayer.getWhizVideoPlayer().getPlayer().seekForward();
                                        inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                        break;
                                }


                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        }
                    };

                    // Feeds IS_PLAYING from PLAYER_COMMAND broadcasts into onIsPlayingChanged,
                    // keeping the window's play/pause action in step with playback driven from
                    // elsewhere.
                    playerCommandReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                             try {
                                 if(PLAYER_COMMAND.equals(intent.getAction())) {
                                     onIsPlayingChanged(intent.getBooleanExtra("IS_PLAYING", false));
                                 }
                            } catch (Exception e){
                                 e.printStackTrace();
                             }
                        }
                    };

                    // The media-control receiver is registered only inside the player null check,
                    // while the player-command registration below sits outside it.
                    ContextCompat.registerReceiver(this, mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), ContextCompat.RECEIVER_EXPORTED);
                }

                ContextCompat.registerReceiver(this, playerCommandReceiver, new IntentFilter(PLAYER_COMMAND), ContextCompat.RECEIVER_EXPORTED);
            } else {
                // Leaving the window: the home-key and player-command receivers go first, each in
                // its own try since either may never have been registered.
                try {
                    if (homeButtonPressListener != null) {
                        unregisterReceiver(homeButtonPressListener);
                    }
                }catch (Exception e){}
                try {
                    if (playerCommandReceiver != null) {
                        unregisterReceiver(playerCommandReceiver);
                    }
                }catch (Exception e){}
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                // The resume position and window let the receiver of PIP_MODE_ENDED continue
                // playback from the same point.
                Intent intent = new Intent();
                intent.putExtra("RESUME_POSITION",inlineVideoPlayer.getWhizVideoPlayer().getResumePosition());
                intent.putExtra("RESUME_WINDOW",inlineVideoPlayer.getWhizVideoPlayer().getResumeWindow());
                intent.putExtra("IS_HOME_PRESSED",isHomeKeyPressed);

                intent.setAction(PIP_MODE_ENDED);
                boolean stillInPipFlag = false;
                // CREATED means the activity is already stopped, so the receiver is told to pause;
                // STARTED with the home-key flag set means the app was sent home while the window
                // stays open, so STILL_IN_PIP is sent instead.
                if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    intent.putExtra("PAUSE_VIDEO",true);
                }else if (getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
                    if(isHomeKeyPressed) {
                        intent.putExtra("STILL_IN_PIP", true);
                        stillInPipFlag = true;
                    }

                }
                sendBroadcast(intent);
                try {
                    // Checks which activity tops each app task to decide whether this activity
                    // finishes now or keeps running.
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.AppTask> tasks = manager.getAppTasks();
                    for (ActivityManager.AppTask task : tasks) {
                        // Only the first task whose top activity is StoryView is handled.
                        // If STILL_IN_PIP was sent, the activity stays alive and the shared player
                        // is paused 700 ms later instead of at once.
                        if (task.getTaskInfo().topActivity.getClassName().endsWith("StoryView")) {
                            // Example: with the home key pressed and the activity STARTED,
                            // stillInPipFlag is true, so the activity is kept and the player is
                            // paused 700 ms later; otherwise it finishes at once.
                            if(!stillInPipFlag) {
                                this.finish();
                            }else {
                                playerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                       inlineVideoPlayer.getWhizVideoPlayer().pause();
                                    }
                                },700);

                            }
                            break;
                        }else if (task.getTaskInfo().topActivity.getClassName().endsWith("SectionFrontActivity")) {
                            if(getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                            }
                        }

                    }

                } catch (Exception e) {
                }

                // Unless the home key or dream ended the window, the activity finishes here
                // whatever the task scan did; with the flag set it stays and the flag persists
                // until finish clears it.
                if(!isHomeKeyPressed)
                   this.finish();

                // The stop-mode broadcast may have unregistered it already.
                try {
                    unregisterReceiver(mediaControlReceiver);
                }catch (Exception e){}

                // Records leaving picture-in-picture as an in-app exit.
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
                        .add(FBAnalytics.Param.PiP_ACTION,"ExitPiP")
                        .add(FBAnalytics.Param.PiP_METHOD,"In-App")
                        .build());
            }
        }catch (Exception e){
        }
    }


    /**
     * Wraps a control code in an immutable broadcast PendingIntent and a RemoteAction; the title
     * serves as both the action's title and its content description.
     */
    public RemoteAction setPipActions(int controlType, int drawable, String title,int requestCode) {
        PendingIntent pendingIntent =PendingIntent.getBroadcast(this, requestCode, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
                PendingIntent.FLAG_IMMUTABLE);
        final Icon icon = Icon.createWithResource(this, drawable);
        return new RemoteAction(icon, title, title, pendingIntent);
    }


    /**
     * Outside picture-in-picture nothing changes; inside it, false shows the play action (code 9)
     * and true shows pause (code 8), with rewind and forward unchanged.
     */
    public void onIsPlayingChanged(boolean isPlaying)  {
        try {
            if(!isPlaying && isInPiPMode){
                inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                    List<RemoteAction> actions = new ArrayList<>();
    
                    actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                    actions.add(setPipActions(CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                    actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
    
                    mPictureInPictureParamsBuilder.setActions(actions);
                    setPictureInPictureParams(mPictureInPictureParamsBuilder.build());

            }else if(isPlaying && isInPiPMode){
                inlineVideoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                    List<RemoteAction> actions = new ArrayList<>();
    
                    actions.add(setPipActions(CONTROL_TYPE_REWIND, R.drawable.exo_controls_rewind, "rewind", 7));
                    actions.add(setPipActions(CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                    actions.add(setPipActions(CONTROL_TYPE_FORWARD, R.drawable.exo_controls_fastforward, "forward", 10));
    
                    mPictureInPictureParamsBuilder.setActions(actions);
                    setPictureInPictureParams(mPictureInPictureParamsBuilder.build());

            }
        }catch (Exception e){}
    }

    /**
     * Lets other code set the static flag directly, for example before this activity reads it on
     * leaving the window.
     */
    public static void setIsHomeKeyPressed(boolean isHomeKeyPressed) {
        VideoPlayerPiPActivity.isHomeKeyPressed = isHomeKeyPressed;
    }
    /**
     * Every finish call, including those in the receivers, clears the static flag first, so a
     * later instance starts with it false.
     */
    public void finish() {
        isHomeKeyPressed = false;
        super.finish();
    }
}
