/*
 * Reads and writes the user's settings, consent flags, push ids, publication choice, playback
 * options and login session as typed values in one private SharedPreferences file. Every access
 * opens the file again through MFApp.getContext(), so that context must be set before any call.
 * The private helpers fix the defaults (null for text, false for flags, 0 for longs), and every
 * write goes through apply(), which updates memory at once and saves to disk in the background.
 * Keys are string literals, so a getter and its setter only pair up while both spell the key
 * alike; resetPubPrefs also clears AppConfig's store.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's stored settings and session values, in the shared preferences file
 * {@link #PREFS_NAME}. ConfigPrefs.UserPrefs is the older instance form of this class and
 * reads and writes the same keys through it.
 */
public class UserPrefs {
    /**
     * Public so other code can open or edit this same file, for example
     * ConfigPrefs.UserPrefs.deletePref(PREFS_NAME, key, context).
     */
    public static final String PREFS_NAME = "WHIZ_USER_PREFS";

    /**
     * Package-visible key names, so other classes in com.calvabex.utils can read or write the push
     * settings with the same spelling as the getters below.
     */
    static final String WHIZ_PUSH_ENABLED = "WHIZ_PUSH_ENABLED";
    static final String WHIZ_PUSH_ENABLED_FIRST_TIME = "WHIZ_PUSH_ENABLED_FIRST_TIME";
    static final String WHIZ_PUSH_SOUND_ENABLED = "WHIZ_PUSH_SOUND_ENABLED";

    /**
     * Looked up anew on each call instead of cached; Android returns the same instance for the
     * same file name, so repeated lookups stay consistent.
     */
    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never written, so callers of the text getters must handle
     * null.
     */
    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    /**
     * Each put is its own edit and apply, so two setters called back to back make two separate
     * commits, not one atomic change.
     */
    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Returns false for a missing key, so a flag never written reads as off.
     */
    private static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The caller picks the default, as with ALARM_MINUTES (420) or CURRENT_PUB_ID (-1).
     */
    private static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 for a missing key, so a time read as 0 means never set.
     */
    private static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    // Setup page

    public static int getSetupPagePosition() {
        // Returns 0, the first page, until a position is saved.
        return getInt("SETUP_PAGE_POSITION", 0);
    }

    public static void setSetupPagePosition(int position) {
        putInt("SETUP_PAGE_POSITION", position);
    }

    public static String getLastFragment() {
        return getString("LAST_FRAGMENT");
    }

    public static void setLastFragment(String fragment) {
        putString("LAST_FRAGMENT", fragment);
    }

    public static boolean isCCPAAccpeted() {
        return getBoolean("IS_CCPA_ACCEPTED");
    }

    public static void setIsCCPAAccepted(boolean accepted) {
        putBoolean("IS_CCPA_ACCEPTED", accepted);
    }

    /** The user's "do not sell my personal information" choice (privacy settings). */
    public static boolean isDoNotSellEnabled() {
        return getBoolean("DO_NOT_SELL");
    }

    public static void setDoNotSellEnabled(boolean enabled) {
        putBoolean("DO_NOT_SELL", enabled);
    }

    /** The radio alarm: whether it is on, and its time of day in minutes after midnight. */
    public static boolean isAlarmEnabled() {
        return getBoolean("ALARM_ENABLED");
    }

    public static void setAlarmEnabled(boolean enabled) {
        putBoolean("ALARM_ENABLED", enabled);
    }

    public static int getAlarmMinutes() {
        // Defaults to 7 * 60 = 420 minutes after midnight, so an alarm never set reads as 07:00; a
        // time of 8:30 is stored as 510.
        return getInt("ALARM_MINUTES", 7 * 60);
    }

    public static void setAlarmMinutes(int minutes) {
        putInt("ALARM_MINUTES", minutes);
    }

    public static boolean isCCPADeviceInCA() {
        return getBoolean("IS_CCPA_DEVICE_IN_CA");
    }

    public static boolean isUserConsentAccepted() {
        return getBoolean("IS_USER_CONSENT_ACCEPTED");
    }

    public static void setUserConsentAccepted(boolean accepted) {
        putBoolean("IS_USER_CONSENT_ACCEPTED", accepted);
    }

    public static boolean isDomainVerificationDialogShown() {
        return getBoolean("DOMAIN_VERIFICATION_DIALOG_SHOWN");
    }

    public static void setDomainVerificationDialogShown() {
        // Only ever sets the flag to true, making the dialog a one-time event; the flag stays
        // until the key is removed or the app's data is cleared.
        putBoolean("DOMAIN_VERIFICATION_DIALOG_SHOWN", true);
    }

    public static boolean isLocationPermissionDialogShown() {
        return getBoolean("LOCATION_PERMISSION_DIALOG_SHOWN");
    }

    public static void setLocationPermissionDialogShown() {
        putBoolean("LOCATION_PERMISSION_DIALOG_SHOWN", true);
    }

    /** Location permission denials so far. */
    public static int getLPDeniedCounter() {
        // Returns 0 until a count is saved. The setter stores the count as given, so any increment
        // is a read-then-write done by the caller.
        return getInt("LP_DENIED_COUNTER", 0);
    }

    public static void setLPDeniedCounter(int count) {
        putInt("LP_DENIED_COUNTER", count);
    }

    public static boolean isFirstLaunch() {
        // Reads false until setIsFirstLaunch stores a value, including on a fresh install where
        // nothing is stored yet.
        return getBoolean("IS_FIRST_LAUNCH");
    }

    public static void setIsFirstLaunch(boolean value) {
        putBoolean("IS_FIRST_LAUNCH", value);
    }

    // Push

    /** R.integer.pushNotConfigured until push is switched on (1) or off (0). */
    public static int getWhizPushEnabled() {
        // The default comes from resources and is read on every call; it must differ from the
        // stored on and off values for the not-configured state to be told apart.
        return getInt(WHIZ_PUSH_ENABLED,
                MFApp.getContext().getResources().getInteger(R.integer.pushNotConfigured));
    }

    public static int getWhizPushEnabledFirstTime() {
        return getInt(WHIZ_PUSH_ENABLED_FIRST_TIME, 0);
    }

    public static void setWhizPushEnabledFirstTime(int value) {
        putInt(WHIZ_PUSH_ENABLED_FIRST_TIME, value);
    }

    public static int getWhizPushSoundEnabled() {
        return getInt(WHIZ_PUSH_SOUND_ENABLED, 0);
    }

    public static String getPushToken() {
        return getString("PUSH_TOKEN");
    }

    /**
     * Package-private like several methods here; code outside the package reaches it through
     * ConfigPrefs.UserPrefs.
     */
    static void setPushToken(String token) {
        putString("PUSH_TOKEN", token);
    }

    public static String getOtherPushToken() {
        return getString("OTHER_PUSH_TOKEN");
    }

    public static String getOneSignalPushUserId() {
        return getString("ONE_SIGNAL_PUSH_USER_ID");
    }

    public static String getUAChannelID() {
        return getString("UA_CHANNEL_ID");
    }

    // Publication

    /** -1 when no publication is stored. */
    public static int getCurrentPubId() {
        // resetPubPrefs leaves this key in place, so the id survives a config reset.
        return getInt("CURRENT_PUB_ID", -1);
    }

    public static String getSelectedPapername() {
        return getString("SELECTED_PAPER_NAME");
    }

    /** The pub id stored for the paper name, or null. */
    public static String getPaperID(String paperName) {
        // The key is the paper name with a PAPER_ID_ prefix, for example PAPER_ID_Daily; a null
        // name gives the key PAPER_ID_null.
        return getString("PAPER_ID_" + paperName);
    }

    public static void setSelectedPaperID(String paperName, int pubId) {
        // Stores the int as text, so pub id 42 comes back from getPaperID as the string 42 and
        // must be parsed by the caller.
        putString("PAPER_ID_" + paperName, String.valueOf(pubId));
    }

    /** Clears the publication's settings: the app config store and the publication's update times. */
    public static void resetPubPrefs() {
        // AppConfig.clear wipes every server config value first. Then one edit removes the four
        // publication-bound keys with a single apply, while login, push and consent values stay.
        AppConfig.clear();
        prefs().edit().remove("TIMELINE_LAST_UPDATED").remove("LAST_OPEN_SECTION_ID")
                .remove("LAST_MODIFIED").remove("IS_CACHE_AVAILABLE").apply();
    }

    // Content and playback

    public static long getTimelineLastUpdated() {
        // Returns 0 when the timeline was never updated for this publication, including right
        // after resetPubPrefs.
        return getLong("TIMELINE_LAST_UPDATED");
    }

    public static void setTimelineLastUpdated(long time) {
        putLong("TIMELINE_LAST_UPDATED", time);
    }

    /** The ids of the sections the user picked for the timeline, comma-separated; null when never picked. */
    public static String getTimelineSectionIds() {
        return getString("TIMELINE_SECTION_IDS");
    }

    public static void setTimelineSectionIds(String ids) {
        putString("TIMELINE_SECTION_IDS", ids);
    }

    public static long getLastOpenSectionId() {
        // Returns 0 when unset, also after resetPubPrefs removes it.
        return getLong("LAST_OPEN_SECTION_ID");
    }

    public static void setLastOpenSectionId(long sectionId) {
        putLong("LAST_OPEN_SECTION_ID", sectionId);
    }

    public static void setScrollPosition(int position) {
        putInt("SCROLL_POSITION", position);
    }

    /** Refresh interval in minutes; 0 when unset. */
    public static int getUpdateInterval() {
        return getInt("UPDATE_INTERVAL", 0);
    }

    public static void setUpdateInterval(int minutes) {
        putInt("UPDATE_INTERVAL", minutes);
    }

    public static int getFontSize() {
        // Returns 0 when no size has been saved.
        return getInt("FONT_SIZE", 0);
    }

    public static void setFontSize(int size) {
        putInt("FONT_SIZE", size);
    }

    public static float getAudioPlaybackSpeed(float defValue) {
        // Floats have no helper, so this reads the file directly; the caller supplies the default,
        // for example 1.0f.
        return prefs().getFloat("AUDIO_PLAYBACK_SPEED", defValue);
    }

    public static void setAudioPlaybackSpeed(float speed) {
        prefs().edit().putFloat("AUDIO_PLAYBACK_SPEED", speed).apply();
    }

    public static boolean isAutoPlayEnabled() {
        return getBoolean("AUTO_PLAY_ENABLED");
    }

    public static void setAutoPlayEnabled(boolean enabled) {
        putBoolean("AUTO_PLAY_ENABLED", enabled);
    }

    public static boolean isAutoPlayHintShown() {
        return getBoolean("AUTO_PLAY_HINT_SHOWN");
    }

    public static void setAutoPlayHintShown(boolean shown) {
        putBoolean("AUTO_PLAY_HINT_SHOWN", shown);
    }

    static int getAutoPlayMute() {
        return getInt("AUTO_PLAY_MUTE", 0);
    }

    static void setAutoPlayMute(int option) {
        putInt("AUTO_PLAY_MUTE", option);
    }

    public static boolean isLiveAudioAutoPlayEnabled() {
        return getBoolean("LIVE_AUDIO_AUTO_PLAY_ENABLED");
    }

    public static void setLiveAudioAutoPlayEnabled(boolean enabled) {
        putBoolean("LIVE_AUDIO_AUTO_PLAY_ENABLED", enabled);
    }

    static boolean isLiveAudioAutoPlayDailogShown() {
        return getBoolean("LIVE_AUDIO_AUTO_PLAY_DIALOG_SHOWN");
    }

    static void setLiveAudioAutoPlayDailogShown(boolean shown) {
        putBoolean("LIVE_AUDIO_AUTO_PLAY_DIALOG_SHOWN", shown);
    }

    static void clearRadioAutoPlayValues() {
        // Removes both keys in one edit, so afterwards isLiveAudioAutoPlayEnabled and
        // isLiveAudioAutoPlayDailogShown both read false.
        prefs().edit().remove("LIVE_AUDIO_AUTO_PLAY_DIALOG_SHOWN")
                .remove("LIVE_AUDIO_AUTO_PLAY_ENABLED").apply();
    }

    public static boolean isAppLaunchSoundEnabled() {
        // Defaults to true, unlike the other flags, so the sound counts as on until false is
        // stored. It reads the file directly because the getBoolean helper always defaults to
        // false.
        return prefs().getBoolean("APP_LAUNCH_SOUND_ENABLED", true);
    }

    public static void setAppLaunchSoundLLEnabled(boolean enabled) {
        putBoolean("APP_LAUNCH_SOUND_ENABLED", enabled);
    }

    public static long getAppStartAdTime() {
        return getLong("APP_START_AD_TIME");
    }

    public static void setAppStartAdTime(long time) {
        putLong("APP_START_AD_TIME", time);
    }

    static long getAppUpdateCheckedDate() {
        return getLong("APP_UPDATE_CHECKED_DATE");
    }

    public static void setAppUpdateCheckedDate(long time) {
        putLong("APP_UPDATE_CHECKED_DATE", time);
    }

    static Set<String> getDownloadQueue() {
        // Returns a new HashSet copied from the stored set, since Android asks callers not to
        // modify the set getStringSet returns; returns an empty set when nothing is stored.
        return new HashSet<>(prefs().getStringSet("DOWNLOAD_QUEUE", new HashSet<String>()));
    }

    static void setDownloadQueue(Set<String> queue) {
        // Pass a set distinct from the one getStringSet holds, such as the copy from
        // getDownloadQueue, so the change is seen and saved.
        prefs().edit().putStringSet("DOWNLOAD_QUEUE", queue).apply();
    }

    static int getStoryViewCount() {
        return getInt("STORY_VIEW_COUNT", 0);
    }

    static void setStoryViewCount(int count) {
        putInt("STORY_VIEW_COUNT", count);
    }

    // Login

    public static boolean isLoggedIn() {
        return getBoolean("IS_LOGGED_IN");
    }

    public static void setLoggedIn(boolean loggedIn) {
        putBoolean("IS_LOGGED_IN", loggedIn);
    }

    public static boolean isSubscribedToFreeContent() {
        return getBoolean("IS_SUBSCRIBED_TO_FREE_CONTENT");
    }

    public static String getLoginName() {
        return getString("LOGIN_NAME");
    }

    public static void setLoginName(String name) {
        putString("LOGIN_NAME", name);
    }

    static void setUserName(String name) {
        putString("USER_NAME", name);
    }

    static void setUserPhone(String phone) {
        putString("USER_PHONE", phone);
    }

    static void setUserEmail(String email) {
        putString("USER_EMAIL", email);
    }

    public static boolean getAuthorisation() {
        return getBoolean("AUTHORISATION");
    }

    public static void setAuthorisation(boolean authorised) {
        putBoolean("AUTHORISATION", authorised);
    }

    public static String getAccessToken() {
        return getString("ACCESS_TOKEN");
    }

    public static void setAccessToken(String token) {
        putString("ACCESS_TOKEN", token);
    }

    /**
     * The expiry is kept as the text given, with no parsing or checking.
     */
    public static void setAccessTokenExpiry(String expiry) {
        putString("ACCESS_TOKEN_EXPIRY", expiry);
    }

    public static String getRefreshToken() {
        return getString("REFRESH_TOKEN");
    }

    public static void setRefreshToken(String token) {
        putString("REFRESH_TOKEN", token);
    }

    /**
     * The user record as stored text; its format is whatever the caller of setUser passed.
     */
    public static String getUser() {
        return getString("USER");
    }

    public static void setUser(String user) {
        putString("USER", user);
    }

    public static String getUserID() {
        return getString("USER_ID");
    }

    public static void setUserID(String userId) {
        putString("USER_ID", userId);
    }

    public static void setPianoUid(String uid) {
        putString("PIANO_UID", uid);
    }

    public static void setExpiryDate(String date) {
        putString("EXPIRY_DATE", date);
    }

    public static void setProductCode(String productCode) {
        putString("PRODUCT_CODE", productCode);
    }

    /**
     * A separate flag from IS_LOGGED_IN; setting one does not change the other.
     */
    public static boolean isAuth0LoggedIn() {
        return getBoolean("AUTH0_LOGGED_IN");
    }

    public static void setAuth0LoggedInStatus(boolean loggedIn) {
        putBoolean("AUTH0_LOGGED_IN", loggedIn);
    }

    public static void setAuth0AccessToken(String token) {
        putString("AUTH0_ACCESS_TOKEN", token);
    }

    public static void setAuth0UserEmailID(String email) {
        putString("AUTH0_USER_EMAIL_ID", email);
    }

    public static String getAuth0UserName() {
        return getString("AUTH0_USER_NAME");
    }

    public static void setAuth0UserName(String name) {
        putString("AUTH0_USER_NAME", name);
    }

    public static void setAuth0UserID(String userId) {
        putString("AUTH0_USER_ID", userId);
    }

    public static String getChatUserName() {
        return getString("CHAT_USER_NAME");
    }

    public static void setChatUserName(String name) {
        putString("CHAT_USER_NAME", name);
    }
}
