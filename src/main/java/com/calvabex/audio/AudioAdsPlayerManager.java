/*
 * Requests pre-roll ads through the IMA SDK and lets IMA drive an app-supplied listener in place
 * of its own player. requestAd chooses ad tags from the section's preroll properties and sends an
 * AdsRequest to the AdsLoader. onAdsManagerLoaded starts the ads on LOADED and tears everything
 * down on ALL_ADS_COMPLETED. The inner ImaVideoAdPlayer is the VideoAdPlayer that IMA calls: it
 * hands video ads to the listener and tracks them through broadcasts, and it hands audio ads to
 * the listener and tracks them through the MediaPlayer given in setMediaPlayer. A Timer polls
 * progress every 250 ms and forwards it to the IMA callbacks. A failed request is retried once
 * with an audio-only tag when one was stashed on the request.
 */
package com.calvabex.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.Blueconic;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is responsible for Google IMA related ads Audio, Video Ads
 * initialization, request and playback
 * <p>
 * This is a container class that wraps the ImaSdk Ads* related classes
 */

public class AudioAdsPlayerManager implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener {

    /**
     * Milliseconds, so 20 * 1000 = 20000 ms. It is used both as the VAST load timeout of the main
     * request and as the media load timeout in the rendering settings.
     */
    private static final int VAST_TIMEOUT = 20 * 1000;//20 seconds

    private final AdsLoader adsLoader;
    private final ImaSdkFactory imaSdkFactory;
    /**
     * Callbacks that IMA registers through addCallback. Every notify method sends its event to
     * each of them.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks;


    /**
     * The most recent request. onAdError reads its audioAdCode extra to decide whether to fall
     * back, and clears it once the error has gone to the listener.
     */
    private AdsRequest adsRequest = null;

    /**
     * The player IMA drives. It renders nothing itself: playback belongs to adListener, and this
     * class only reports pause, end, buffering, error and progress back to IMA.
     */
    public class ImaVideoAdPlayer implements VideoAdPlayer {
        /**
         * Delay before the first poll and the interval between polls, which gives IMA about four
         * progress updates per second.
         */
        private static final long INITIAL_DELAY_MS = 250L;
        private static final long POLLING_TIME_MS = 250L;

        /**
         * Set in playAd and passed with every callback, so IMA can match each event to the ad it
         * asked to play.
         */
        private AdMediaInfo currentAdMediaInfo;

        @Override
        public void loadAd(AdMediaInfo adMediaInfo,
                           AdPodInfo adPodInfo) {
            Log.d("TEST", "ImaVideoAdPlayer::loadAd()");
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            currentAdMediaInfo = adMediaInfo;
            isAudioAd = false;

            Log.d("TEST", "ImaVideoAdPlayer::playAd()" + adMediaInfo.getUrl());

            // The type comes from the URL's file extension through MimeTypeMap. A URL ending in
            // .mp4 gives "video/mp4" and takes the video branch, .mp3 gives "audio/mpeg" and takes
            // the audio branch, and an extension the map does not know gives null.
            final String mimeType = getMimeType(adMediaInfo.getUrl());
            if (mimeType == null) {
                adListener.onAdError(null);
                return;
            }

            if (mimeType.startsWith("video")) {
                isAudioAd = false;
                // The video ad is passed to the listener only while the app is in the foreground.
                // The progress timer below starts in both cases.
                if (adListener != null && MFApp.isAppForegrounded()) {
                    adListener.playVideoAd(adMediaInfo, clickThroughUrl);

                    // The receiver is created once and reused on later video ads.
                    if(videoAdProgressReceiver==null){
                        videoAdProgressReceiver = new VideoAdProgressReceiver();
                    }
                    // The three actions carry progress, end of the ad, and buffering.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD_PROGRESS);
                    intentFilter.addAction(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
                    intentFilter.addAction(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD_BUFFERING);

                    // From API 33 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED
                    // keeps out broadcasts from other apps.
                    if(Build.VERSION.SDK_INT >= 33){
                        mContext.registerReceiver(videoAdProgressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    }else {
                        mContext.registerReceiver(videoAdProgressReceiver, intentFilter);
                    }

                }
                startAdTracking();

            } else if (mimeType.startsWith("audio")) {
                isAudioAd = true;
                if (adListener != null) {
                    // The listener plays the audio. Progress is then read from the MediaPlayer set
                    // through setMediaPlayer.
                    adListener.playAudioAd(adMediaInfo);
                    startAdTracking();
                }

            } else {
                // Any other type, such as an image, is reported to the listener as an error.
                isAudioAd = false;
                adListener.onAdError(null);
            }
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            Log.d("TEST", "ImaVideoAdPlayer::pauseAd()");
            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            Log.d("TEST", "ImaVideoAdPlayer::stopAd()");
            stopAdTracking();
        }

        @Override
        public void release() {
            Log.d("TEST", "ImaVideoAdPlayer::release()");
        }

        @Override
        public void addCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Log.d("TEST", "ImaVideoAdPlayer::addCallback()");
            callbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Log.d("TEST", "ImaVideoAdPlayer::removeCallback()");
            callbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {

            try {
                Log.d("TEST", "ImaVideoAdPlayer::getAdProgress()");

                if (!isAudioAd) {

                    Log.d("Test", "ImaVideoAdPlayer: " + currentPosition + " : " + duration);

                    return new VideoProgressUpdate(currentPosition, duration);

                } else if (mediaPlayer != null) {
                    return new VideoProgressUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int getVolume() {
            Log.d("TEST", "ImaVideoAdPlayer::getVolume()");
            return -1;
        }

        /**
         * Non-null while tracking runs. startAdTracking returns early when it is set, so repeated
         * playAd calls never start a second timer.
         */
        private Timer timer;

        private void startAdTracking() {
            Log.i("TEST", "startAdTracking");

            if (timer != null) {
                return;
            }
            timer = new Timer();
            // run() executes on the Timer's own thread rather than the main thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    notifyImaSdkAboutAdProgress(getAdProgress());
                }
            };
            timer.schedule(timerTask, INITIAL_DELAY_MS, POLLING_TIME_MS);
        }

        /**
         * Tells IMA the current ad has finished. The receiver calls it at the end of a video, and
         * the static method of the same name calls it as well.
         */
        public void notifyImaSdkAboutAdEnded() {
            Log.i("TEST", "notifyImaSdkAboutAdEnded");
            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onEnded(currentAdMediaInfo);
            }
        }

        public void notifyImaSdkAboutAdProgress(VideoProgressUpdate videoProgressUpdate) {
            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onAdProgress(currentAdMediaInfo, videoProgressUpdate);
            }
        }

        public void notifyImaSdkAboutAdBuffering() {
            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onBuffering(currentAdMediaInfo);
            }
        }

        /**
         * Notifies the IMA SDK that the ad player encountered an error.
         *
         * @param mediaLoadError The media load exception reason.
         */
        public boolean notifyImaSdkAboutAdError(int mediaLoadError) {
            Log.i("TEST", "notifyImaSdkAboutAdError");

            /*
             * The MediaPlayer API includes the following error constants:
             * http://developer.android.com/intl/ru/reference/android/media/MediaPlayer.html#MEDIA_ERROR_SERVER_DIED
             * MEDIA_ERROR_SERVER_DIED = 100
             * MEDIA_ERROR_IO = -1004
             * MEDIA_ERROR_MALFORMED = -1007
             * MEDIA_ERROR_UNKNOWN = 1
             * MEDIA_ERROR_TIMED_OUT = -110
             * MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200
             * MEDIA_ERROR_UNSUPPORTED = -1010
             *
             * Only the unsupported and timed out cases are logged; every error is reported
             * to the IMA SDK.
             */
            switch (mediaLoadError) {
                // Both cases only log. The callbacks below are notified for every code.
                case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.e("TEST", "notifyImaSdkAboutAdError: MEDIA_ERROR_UNSUPPORTED");
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.e("TEST", "notifyImaSdkAboutAdError: MEDIA_ERROR_TIMED_OUT");
                    break;
            }

            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onError(currentAdMediaInfo);
            }
            return true;
        }

        /**
         * Tells every callback that the content itself has completed.
         */
        public void notifyImaOnContentCompleted() {
            Log.i("TEST", "notifyImaOnContentCompleted");

            for (final VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onContentComplete();
            }
        }

        /**
         * It cancels and then nulls the timer, because a cancelled Timer cannot be scheduled
         * again. The next startAdTracking then builds a new one.
         */
        public void stopAdTracking() {
            Log.i("TEST", "stopAdTracking");
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

    /**
     * Static, so the static notify methods can reach the player without a manager reference. Each
     * constructor replaces it, so it points at the player of the most recently built manager.
     */
    private static ImaVideoAdPlayer imaVideoAdPlayer;

    /**
     * The MediaPlayer that plays audio ads. getAdProgress and the content progress providers read
     * it, and it is dropped on ALL_ADS_COMPLETED.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void notifyImaSdkAboutAdBuffering() {

        if (imaVideoAdPlayer != null) {
            imaVideoAdPlayer.notifyImaSdkAboutAdBuffering();
        }
    }

    private final ImaAdListener adListener;
    private MediaPlayer mediaPlayer = null;

    /**
     * Lets the playback code pass a MediaPlayer error code to IMA. It does nothing until a manager
     * has been constructed.
     */
    public static void notifyImaSdkAboutAdError(int mediaLoadError) {

        if (imaVideoAdPlayer != null) {
            imaVideoAdPlayer.notifyImaSdkAboutAdError(mediaLoadError);
        }

    }
    public static void notifyImaSdkAboutAdEnded() {

        if (imaVideoAdPlayer != null) {
            imaVideoAdPlayer.notifyImaSdkAboutAdEnded();
        }
    }

    /**
     * Chooses the progress source: broadcast fields for video, the MediaPlayer for audio.
     */
    private boolean isAudioAd = false;

    /**
     * Written by the receiver from progress broadcasts and passed unchanged to
     * VideoProgressUpdate. A duration of 0 or less makes the content progress provider report not
     * ready.
     */
    private long currentPosition = 0;
    private long duration = 0;
    private final Context mContext;


    /**
     * Turns the broadcasts registered in playAd into IMA notifications and progress fields.
     */
    private class VideoAdProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD)){
                // At the end of a video ad, IMA is told the ad ended and the receiver unregisters
                // itself. playAd registers it again for the next video ad.
                notifyImaSdkAboutAdEnded();
                context.unregisterReceiver(videoAdProgressReceiver);
            }else if(intent.getAction().equals(com.calvabex.activity.VideoAdPlayer.INTENT_ACTION_VIDEO_AD_BUFFERING)){
                notifyImaSdkAboutAdBuffering();
            }else {
                // Any other action, which is the progress one, stores both values. Missing extras
                // become 0.
                duration = intent.getLongExtra("duration", 0);
                currentPosition = intent.getLongExtra("currentPosition", 0);
            }
        }
    }

    private VideoAdProgressReceiver videoAdProgressReceiver;


    private AdMediaInfo currentAd;
    private AdsManager adsManager;

    public AudioAdsPlayerManager(Context context, ImaAdListener adListener) {
        mContext = context;
        // Copied on write: the tracking timer's thread walks it while IMA changes it on the main
        // thread.
        callbacks = new CopyOnWriteArrayList<>();
        this.adListener = adListener;
        // Replaces the static player that the static notify methods use.
        imaVideoAdPlayer = new ImaVideoAdPlayer();
        imaSdkFactory = ImaSdkFactory.getInstance();

        final ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
        // The Blueconic profile ID is set as the PPID only when it is non-empty.
        final String ppid = Blueconic.getProfileID(new Activity(), true);
        if (!TextUtils.isEmpty(ppid)) {
            settings.setPpid(ppid);
        }

        // AdView is an empty ViewGroup that only satisfies the container IMA requires, because ads
        // are shown by the listener.
        final AdDisplayContainer adDisplayContainer =
                ImaSdkFactory.createAdDisplayContainer(new AdView(context), imaVideoAdPlayer);
        adsLoader = imaSdkFactory.createAdsLoader(context, settings, adDisplayContainer);
        adsLoader.getSettings().setDebugMode(false);
        // This instance receives both the loaded manager and load errors.
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);

    }

    private MediaMetadataCompat mediaMetadataCompat;

    /**
     * Returns true when a request was sent. It returns false when no preroll properties exist or
     * when both ad codes are empty.
     */
    public boolean requestAd(MediaMetadataCompat mediaMetadata) {

        mediaMetadataCompat = mediaMetadata;
        Log.d("TEST", "AudioAdsPlayerManager.requestAd()");

        // When the SECTION_ID does not resolve to a section, the default preroll properties are
        // used.
        SectionHandler.NewsSection section = SectionHandler.getSection(mediaMetadata.getLong("SECTION_ID"));

        boolean isGoogleAdIsAudioVideo;
        String videoAdCode;
        String audioAdCode;



        PrerollAdProperties prerollAdProperties = section == null ?
                PrerollAdProperties.getDefaultProperties() : PrerollAdProperties.forSection(section.mPrerollAdUrl);

        if(prerollAdProperties == null){
            return false;
        }else {
            isGoogleAdIsAudioVideo = prerollAdProperties.isGoogleAdIsAudioVideo();
            videoAdCode = prerollAdProperties.getVideoAdCode();
            audioAdCode = prerollAdProperties.getAudioAdCode();
        }

        // The video code takes priority as the tag URL.
        if (!TextUtils.isEmpty(videoAdCode)) {
            adsRequest = imaSdkFactory.createAdsRequest();

            Log.d("TEST", "AudioAdsPlayerManager.requestAd()... requesting now...");

            // When the audio code is kept aside as an extra, onAdError can request it if this
            // request fails. For example, with flag false, video code V and audio code A, tag V is
            // requested first and A follows if V fails.
            if (!isGoogleAdIsAudioVideo && !TextUtils.isEmpty(audioAdCode)) {
                adsRequest.setExtraParameter("audioAdCode", audioAdCode);
            }
            adsRequest.setAdTagUrl(videoAdCode);
            adsRequest.setVastLoadTimeout(VAST_TIMEOUT);

            adsLoader.requestAds(adsRequest);

            // Follows the same source choice as getAdProgress, but reports VIDEO_TIME_NOT_READY
            // while the duration is 0 or less.
            adsRequest.setContentProgressProvider(() -> {
                try {

                    if (!isAudioAd) {

                        if (duration <= 0) {
                            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                        }
                        return new VideoProgressUpdate(currentPosition, duration);

                    } else {

                        if (mediaPlayer != null &&
                                mediaPlayer.getDuration() <= 0) {

                            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

                        } else if (mediaPlayer != null) {
                            return new VideoProgressUpdate(
                                    mediaPlayer.getCurrentPosition(),
                                    mediaPlayer.getDuration());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            });

            return true;

        } else if (!TextUtils.isEmpty(audioAdCode)) {

            Log.d("TEST", "AudioAdsPlayerManager.requestAd()... requesting now...");

            adsRequest = imaSdkFactory.createAdsRequest();
            adsRequest.setAdTagUrl(audioAdCode);
            adsLoader.requestAds(adsRequest);

            adsRequest.setContentProgressProvider(() -> {
                try {

                    if (!isAudioAd) {

                        if (duration <= 0) {

                            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                        }
                        return new VideoProgressUpdate(currentPosition, duration);
                    } else {
                        if (mediaPlayer != null &&
                                mediaPlayer.getDuration() <= 0) {

                            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

                        } else if (mediaPlayer != null) {
                            return new VideoProgressUpdate(
                                    mediaPlayer.getCurrentPosition(),
                                    mediaPlayer.getDuration());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            });

            return true;
        } else {

            return false;
        }


    }

    /**
     * The new request carries no audioAdCode extra of its own. Its content progress comes only
     * from the MediaPlayer.
     */
    private void requestFallbackAudioAd(final String url) {
        //Failed to request audio+video ad, try audio-only fallback tag.
        adsRequest = imaSdkFactory.createAdsRequest();
        adsRequest.setAdTagUrl(url);
        adsLoader.requestAds(adsRequest);

        adsRequest.setContentProgressProvider(() -> {
                    if(mediaPlayer != null &&
                            mediaPlayer.getDuration() <=0){
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }else if(mediaPlayer!=null){
                        return new VideoProgressUpdate(
                                mediaPlayer.getCurrentPosition(),
                                mediaPlayer.getDuration());
                    }
                    return null;
                }
        );
    }

    public MediaMetadataCompat getMediaMetadataCompat() {
        return mediaMetadataCompat;
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

        Log.d("TEST", "AudioAdsPlayerManager::onAdsManagerLoaded()");

        adsManager = adsManagerLoadedEvent.getAdsManager();
        // An ad that fails while it plays is reported like a failed request.
        adsManager.addAdErrorListener(this);

        adsManager.addAdEventListener(event -> {

            Log.d("TEST", "AudioAdsPlayerManager::onAdsManagerLoaded()onAdEvent" + event.getType());
            // Read again on every event from that event's ad, and used by playAd when it hands the
            // next video ad to the listener.
            clickThroughUrl = getClickThroughUrl(event.getAd());

            switch (event.getType()) {
                case LOADED:

                    // The ads start as soon as they are loaded, and IMA then calls playAd on the
                    // player.
                    adsManager.start();

                    break;

                case ALL_ADS_COMPLETED:

                    // Destroys the manager and drops the MediaPlayer and current ad, so the next
                    // ad needs a fresh requestAd.
                    if (adsManager != null) {
                        adsManager.destroy();
                        mediaPlayer = null;
                        adsManager = null;
                        currentAd = null;

                    }

                    break;

                default:
                    break;

            }
        });

        final AdsRenderingSettings adsRenderingSettings = imaSdkFactory.createAdsRenderingSettings();
        adsRenderingSettings.setLoadVideoTimeout(VAST_TIMEOUT);
        // init is called only after both listeners are attached, with the same 20000 ms timeout
        // for media loading.
        adsManager.init(adsRenderingSettings);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.d("TEST", "AudioAdsPlayerManager::onAdError()");
        if (adsRequest != null) {
            String fallbackUrl = adsRequest.getExtraParameter("audioAdCode");
            if (!TextUtils.isEmpty(fallbackUrl)) {
                requestFallbackAudioAd(fallbackUrl);
                return;
            }
        }
        adListener.onAdError(adErrorEvent);
        adsRequest = null;
    }

    /**
     * Returns null when the URL's extension is not in the map.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Last click-through URL read from an ad event. It starts as an empty string.
     */
    private String clickThroughUrl = "";

    // Reads the click-through URL from the ad implementation's private field.
    private String getClickThroughUrl(Ad ad) {
        // Any failure returns the empty string, including an event with no ad, where getClass
        // throws inside the try. A field that holds null returns null.
        String clickThroughUrl = "";

        try {
            Class clazz = ad.getClass();
            Field field = clazz.getDeclaredField("clickThroughUrl");
            field.setAccessible(true);
            clickThroughUrl = (String) field.get(ad);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return clickThroughUrl;
    }

    /**
     * A ViewGroup that lays out nothing and exists only as the IMA display container.
     */
    private static class AdView extends ViewGroup {

        public AdView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }
    }
}
