package com.calvabex.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler.PushData.PushType;
import com.calvabex.pushnotification.WhizNotificationReceiver;
import com.calvabex.setuppage.SetupActivity;
import com.calvabex.utils.UserPrefs;

/**
 * First screen of a cold start: shows the app's name and icon, then routes to the setup pages
 * until setup is finished, else to the main screen. Push notifications start it with their fields
 * as extras when the app is not in front; they are handed on, a single-article push
 * (StoryFromPush) opens the story screen, and a video or article push is opened as the
 * notification receiver opens it with the app in front (this screen counts as in front).
 */
public class SplashScreen extends MFActivity {

    /** How long the name and icon show before routing. */
    private static final long SPLASH_DELAY_MS = 1000;
    /** SetupActivity stores this page position when setup is finished. */
    private static final int SETUP_FINISHED_POSITION = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable routeRunnable = this::route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // The launch sound plays at start while the settings page has it on.
        if (savedInstanceState == null && getResources().getInteger(R.integer.app_launch_sound_setting) != 0
                && UserPrefs.isAppLaunchSoundEnabled()) {
            MediaPlayer sound = MediaPlayer.create(this, R.raw.launch_sound);
            if (sound != null) {
                sound.setOnCompletionListener(MediaPlayer::release);
                sound.start();
            }
        }
        // The config and sections are downloaded before any screen that needs them opens.
        new Thread(() -> {
            NetworkHelper.getSections(getApplicationContext(), true);
            handler.postDelayed(routeRunnable, SPLASH_DELAY_MS);
        }, "RefreshAppConfig-ColdStart").start();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(routeRunnable);
        super.onDestroy();
    }

    private void route() {
        Intent intent;
        if (UserPrefs.getSetupPagePosition() != SETUP_FINISHED_POSITION) {
            intent = new Intent(this, SetupActivity.class);
        } else if (getIntent().getSerializableExtra("PushType") == PushType.VIDEO
                || getIntent().getSerializableExtra("PushType") == PushType.ARTICLE) {
            new WhizNotificationReceiver().onReceive(this,
                    new Intent(getIntent()).setAction(getPackageName() + ".WHIZ_PUSH_OPENED"));
            finish();
            return;
        } else if (getIntent().hasExtra("StoryFromPush")) {
            StoryView.setSection(StoryView.createSingleStoryPushSection(this,
                    getIntent().getStringExtra("whizStoryXmlUrl")));
            intent = new Intent(this, StoryView.class);
        } else {
            intent = new Intent(this, SectionFrontActivity.class);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
