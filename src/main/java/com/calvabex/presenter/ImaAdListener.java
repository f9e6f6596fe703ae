package com.calvabex.presenter;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

/**
 * Told by AudioAdsPlayerManager which IMA preroll ad to play, or that none could be loaded.
 */
public interface ImaAdListener {
    void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl);

    void playAudioAd(AdMediaInfo adMediaInfo);

    /** adErrorEvent may be null. */
    void onAdError(AdErrorEvent adErrorEvent);
}
