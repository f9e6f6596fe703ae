package com.calvabex.activity;

import android.content.Intent;

/**
 * Full-screen player of a video ad met during audio playback. It reports to the audio ad manager
 * by local broadcasts: INTENT_ACTION_VIDEO_AD_PROGRESS (extras "duration", "currentPosition",
 * in ms), INTENT_ACTION_VIDEO_AD_BUFFERING, and INTENT_ACTION_VIDEO_AD when the ad has ended.
 * Placeholder: the ad is not played yet; the screen reports the ad as ended when it finishes.
 */
public class VideoAdPlayer extends MFFragmentActivity {

    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_ENDED";
    public static final String INTENT_ACTION_VIDEO_AD_PROGRESS = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_PROGRESS";
    public static final String INTENT_ACTION_VIDEO_AD_BUFFERING = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD_BUFFERING";

    private boolean endReported = false;

    @Override
    protected void onResume() {
        super.onResume();
        finish();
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
