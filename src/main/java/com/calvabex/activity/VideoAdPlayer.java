package com.calvabex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Full-screen player of a video ad met during audio playback (its URL in EXTRA_AD_URL, played
 * through ExoPlayer; a tap opens EXTRA_CLICK_THROUGH_URL). It reports to the audio ad manager
 * by broadcasts: INTENT_ACTION_VIDEO_AD_PROGRESS (extras "duration", "currentPosition", in ms),
 * INTENT_ACTION_VIDEO_AD_BUFFERING, and INTENT_ACTION_VIDEO_AD when the ad has ended, failed or
 * was left, or there was no ad to play.
 */
public class VideoAdPlayer extends MFFragmentActivity {

    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_ENDED";
    public static final String INTENT_ACTION_VIDEO_AD_PROGRESS = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_PROGRESS";
    public static final String INTENT_ACTION_VIDEO_AD_BUFFERING = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_BUFFERING";
    public static final String EXTRA_AD_URL = "adUrl";
    public static final String EXTRA_CLICK_THROUGH_URL = "clickThroughUrl";

    private static final long PROGRESS_INTERVAL_MS = 250L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private boolean endReported = false;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.getDuration() > 0) {
                sendBroadcast(new Intent(INTENT_ACTION_VIDEO_AD_PROGRESS).setPackage(getPackageName())
                        .putExtra("duration", player.getDuration())
                        .putExtra("currentPosition", player.getCurrentPosition()));
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adUrl = getIntent().getStringExtra(EXTRA_AD_URL);
        if (TextUtils.isEmpty(adUrl)) {
            finish();
            return;
        }
        StyledPlayerView view = new StyledPlayerView(this);
        view.setUseController(false);
        String clickThroughUrl = getIntent().getStringExtra(EXTRA_CLICK_THROUGH_URL);
        if (!TextUtils.isEmpty(clickThroughUrl)) {
            view.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl))));
        }
        setContentView(view);

        player = new ExoPlayer.Builder(this).build();
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    sendBroadcast(new Intent(INTENT_ACTION_VIDEO_AD_BUFFERING).setPackage(getPackageName()));
                } else if (state == Player.STATE_ENDED) {
                    finish();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                finish();
            }
        });
        player.setMediaItem(MediaItem.fromUri(adUrl));
        player.prepare();
        player.setPlayWhenReady(true);
        handler.post(progress);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (!endReported) {
            endReported = true;
            sendBroadcast(new Intent(INTENT_ACTION_VIDEO_AD).setPackage(getPackageName()));
        }
        super.finish();
    }
}
