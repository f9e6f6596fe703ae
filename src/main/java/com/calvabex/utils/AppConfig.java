package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.calvabex.mflib_common.R;

import org.json.JSONObject;

/**
 * The publication's app configuration, in the shared preferences file {@link #PREFS_NAME}.
 * ConfigPrefs.AppPrefs is the older instance form of this class and reads the same keys
 * through it.
 */
public class AppConfig {
    public static final String PREFS_NAME = "WHIZ_APP_PREFS";

    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    /**
     * Stores the config values that the server gives, each under its key and in its JSON type
     * (whole numbers as int, true/false as boolean, the rest as text).
     */
    public static void save(JSONObject values) {
        SharedPreferences.Editor editor = prefs().edit();
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.opt(key);
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.apply();
    }

    /** Removes every stored config value (used when the publication changes). */
    static void clear() {
        prefs().edit().clear().apply();
    }

    /** The app color as an ARGB int; R.color.app_default_color when none is stored. */
    public static int getAppColorScheme() {
        return prefs().getInt("COLOR_SCHEME",
                ContextCompat.getColor(MFApp.getContext(), R.color.app_default_color));
    }

    public static String getPaperName() {
        return getString("PAPER_NAME");
    }

    static String getAboutText() {
        return getString("ABOUT_TEXT");
    }

    public static String getGeofenceUrl() {
        return getString("GEOFENCE_URL");
    }

    public static boolean isManagePrivacyEnabled() {
        return prefs().getBoolean("MANAGE_PRIVACY_ENABLED", false);
    }

    public static boolean isCCPAEnabled() {
        return prefs().getBoolean("CCPA_ENABLED", false);
    }

    public static String getUserConsentScreen() {
        return getString("USER_CONSENT_SCREEN");
    }

    public static String getTicker() {
        return getString("TICKER");
    }

    /** Minutes the app must stay in the background before the app-start ad shows again. */
    public static int getForegroundTimeLimit() {
        return prefs().getInt("FOREGROUND_TIME_LIMIT", 0);
    }

    /** "whiz", "piano", "auth0" or empty. */
    public static String getLoginType() {
        return prefs().getString("LOGIN_TYPE", "");
    }

    public static String getLoginUrl() {
        return getString("LOGIN_URL");
    }

    public static String getAuthenticationUrl() {
        return getString("AUTHENTICATION_URL");
    }

    public static String getAuthorizationUrl() {
        return getString("AUTHORIZATION_URL");
    }

    public static String getFaqUrl() {
        return getString("FAQ_URL");
    }

    public static String getLoginHelpUrl() {
        return getString("LOGIN_HELP_URL");
    }

    public static String getForgotPasswordUrl() {
        return getString("FORGOT_PASSWORD_URL");
    }

    public static String getPrivacyPolicyUrl() {
        return getString("PRIVACY_POLICY_URL");
    }

    public static String getTermsConditionsUrl() {
        return getString("TERMS_CONDITIONS_URL");
    }

    public static String getFeedbackEmail() {
        return getString("FEEDBACK_EMAIL");
    }

    /** The publisher's subscription offer page. */
    public static String getSubscriptionUrl() {
        return getString("SUBSCRIPTION_URL");
    }

    /** Paid items a reader who has not paid may open for free (the pay meter); 0 turns it off. */
    public static int getPaymeterFreeContent() {
        return prefs().getInt("PAYMETER_FREE_CONTENT", 0);
    }

    /** The bottom bar's tabs as JSON array text (see Utils.parseTabBarData), or null. */
    public static String getTabBar() {
        return getString("TAB_BAR");
    }

    public static String getAndroidAutoUrl() {
        return getString("ANDROID_AUTO_URL");
    }

    // Ads

    static boolean useDfpAds() {
        return prefs().getBoolean("USE_DFP_ADS", false);
    }

    static String getDfpBannerAd() {
        return getString("DFP_BANNER_AD");
    }

    static String getBannerAds() {
        return getString("BANNER_ADS");
    }

    public static String getInterstitialAds() {
        return getString("INTERSTITIAL_ADS");
    }

    static String getDfpFullPageAdLandscape() {
        return getString("DFP_FULL_PAGE_AD_LANDSCAPE");
    }

    static String getDfpFullPageAdPortrait() {
        return getString("DFP_FULL_PAGE_AD_PORTRAIT");
    }

    static String getPrerollAdUrl() {
        return getString("PREROLL_AD_URL");
    }

    static String getLiveVideoPrerollAd() {
        return getString("LIVE_VIDEO_PREROLL_AD");
    }

    /** Story views between two full-page ads; 0 turns them off. */
    static int getPhotosPerAd() {
        return prefs().getInt("PHOTOS_PER_AD", 0);
    }
}
