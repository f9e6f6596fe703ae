/*
 * Gives callers an object form of the app config and user settings. Each instance method of the
 * two nested classes passes straight to a static method of AppConfig or the top-level UserPrefs,
 * so both forms read and write the same keys in the same stores. The constructors keep nothing and
 * ignore their context. The static methods find the stores through MFApp.getContext(), so that
 * context must be set before any call. Only deletePref works on its own, against whichever file
 * and context the caller names.
 */
package com.calvabex.utils;

import android.content.Context;

import java.util.Set;

/**
 * Older instance form of the app and user preferences. Both nested classes read and write the
 * same stores and keys as the static {@link AppConfig} and {@link com.calvabex.utils.UserPrefs},
 * to which they delegate.
 */
public class ConfigPrefs {

    /** App configuration; see {@link AppConfig}. */
    public static class AppPrefs {
        /**
         * The context is not stored, and every getter reads through AppConfig at call time, so an
         * instance never holds stale values and can be created and dropped freely.
         */
        public AppPrefs(Context context) {
        }

        /**
         * Returns the stored ARGB color, or R.color.app_default_color when the server never sent
         * COLOR_SCHEME.
         */
        public int getColorScheme() {
            return AppConfig.getAppColorScheme();
        }

        /**
         * AppConfig.getAboutText is package-private, so this wrapper is how code outside
         * com.calvabex.utils reaches it; the same holds for each ad getter below except
         * getInterstitialAds.
         */
        public String getAboutText() {
            return AppConfig.getAboutText();
        }

        public String getPaperName() {
            return AppConfig.getPaperName();
        }

        public String getLoginType() {
            return AppConfig.getLoginType();
        }

        public String getAuthenticationUrl() {
            return AppConfig.getAuthenticationUrl();
        }

        public boolean useDfpAds() {
            return AppConfig.useDfpAds();
        }

        public String getDfpBannerAd() {
            return AppConfig.getDfpBannerAd();
        }

        public String getBannerAds() {
            return AppConfig.getBannerAds();
        }

        public String getInterstitialAds() {
            return AppConfig.getInterstitialAds();
        }

        public String getDfpFullPageAdLandscape() {
            return AppConfig.getDfpFullPageAdLandscape();
        }

        public String getDfpFullPageAdPortrait() {
            return AppConfig.getDfpFullPageAdPortrait();
        }

        public String getPrerollAdUrl() {
            return AppConfig.getPrerollAdUrl();
        }

        public String getLiveVideoPrerollAd() {
            return AppConfig.getLiveVideoPrerollAd();
        }

        /**
         * Reads 0 when unset, which turns the full-page ads off.
         */
        public int getPhotosPerAd() {
            return AppConfig.getPhotosPerAd();
        }
    }

    /** User settings; see {@link com.calvabex.utils.UserPrefs}. */
    public static class UserPrefs {
        /**
         * Like AppPrefs, keeps no state; the context passed here is dropped.
         */
        public UserPrefs(Context context) {
        }

        /** Removes one key from the named preferences file. */
        public static void deletePref(String prefsName, String key, Context context) {
            // Unlike the other members it does not go through MFApp's context, so it can clear a
            // key in any named preferences file, such as UserPrefs.PREFS_NAME or
            // AppConfig.PREFS_NAME, with apply() writing to disk in the background.
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).apply();
        }

        public void setTimelineLastUpdated(long time) {
            // The full name is needed because inside ConfigPrefs the simple name UserPrefs means
            // this nested class, so UserPrefs.setTimelineLastUpdated would not reach the static
            // store methods; the same applies to every delegating call below.
            com.calvabex.utils.UserPrefs.setTimelineLastUpdated(time);
        }

        public int getUpdateInterval() {
            return com.calvabex.utils.UserPrefs.getUpdateInterval();
        }

        public void setUpdateInterval(int minutes) {
            com.calvabex.utils.UserPrefs.setUpdateInterval(minutes);
        }

        public boolean isLiveAudioAutoPlayDailogShown() {
            return com.calvabex.utils.UserPrefs.isLiveAudioAutoPlayDailogShown();
        }

        public void setLiveAudioAutoPlayDailogShown(boolean shown) {
            com.calvabex.utils.UserPrefs.setLiveAudioAutoPlayDailogShown(shown);
        }

        public boolean isLiveAudioAutoPlayEnabled() {
            return com.calvabex.utils.UserPrefs.isLiveAudioAutoPlayEnabled();
        }

        public void setLiveAudioAutoPlayEnabled(boolean enabled) {
            com.calvabex.utils.UserPrefs.setLiveAudioAutoPlayEnabled(enabled);
        }

        public void clearRadioAutoPlayValues() {
            // Removes both live-audio keys, so isLiveAudioAutoPlayEnabled and
            // isLiveAudioAutoPlayDailogShown read false again afterwards.
            com.calvabex.utils.UserPrefs.clearRadioAutoPlayValues();
        }

        public int getCurrentPubId() {
            // Returns -1 when no publication id is stored.
            return com.calvabex.utils.UserPrefs.getCurrentPubId();
        }

        public long getAppUpdateCheckedDate() {
            return com.calvabex.utils.UserPrefs.getAppUpdateCheckedDate();
        }

        public void setAppUpdateCheckedDate(long time) {
            com.calvabex.utils.UserPrefs.setAppUpdateCheckedDate(time);
        }

        public Set<String> getDownloadQueue() {
            // Returns a separate copy of the stored set, so the caller may edit it; changes
            // persist only through setDownloadQueue.
            return com.calvabex.utils.UserPrefs.getDownloadQueue();
        }

        public void setDownloadQueue(Set<String> queue) {
            com.calvabex.utils.UserPrefs.setDownloadQueue(queue);
        }

        public void setUserName(String name) {
            com.calvabex.utils.UserPrefs.setUserName(name);
        }

        public void setUserPhone(String phone) {
            com.calvabex.utils.UserPrefs.setUserPhone(phone);
        }

        public void setUserEmail(String email) {
            com.calvabex.utils.UserPrefs.setUserEmail(email);
        }

        public boolean isLoggedIn() {
            return com.calvabex.utils.UserPrefs.isLoggedIn();
        }

        public boolean isSubscribedToFreeContent() {
            return com.calvabex.utils.UserPrefs.isSubscribedToFreeContent();
        }

        public int getStoryViewCount() {
            return com.calvabex.utils.UserPrefs.getStoryViewCount();
        }

        public void setStoryViewCount(int count) {
            com.calvabex.utils.UserPrefs.setStoryViewCount(count);
        }

        public void setPushToken(String token) {
            com.calvabex.utils.UserPrefs.setPushToken(token);
        }

        public boolean isAutoPlayHintShown() {
            return com.calvabex.utils.UserPrefs.isAutoPlayHintShown();
        }

        public void setAutoPlayHintShown(boolean shown) {
            com.calvabex.utils.UserPrefs.setAutoPlayHintShown(shown);
        }

        public boolean isAutoPlayEnabled() {
            return com.calvabex.utils.UserPrefs.isAutoPlayEnabled();
        }

        public void setAutoPlayEnabled(boolean enabled) {
            com.calvabex.utils.UserPrefs.setAutoPlayEnabled(enabled);
        }

        /** The stored mute option (an R.integer value such as R.integer.disabled). */
        public int getAutoPlayMute() {
            // Reads 0 when nothing is stored.
            return com.calvabex.utils.UserPrefs.getAutoPlayMute();
        }

        public void setAutoPlayMute(int option) {
            com.calvabex.utils.UserPrefs.setAutoPlayMute(option);
        }
    }
}
