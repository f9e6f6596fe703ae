/*
 * Gathers static helpers that the app's screens call directly: time and text formatting, logging
 * to the crash-report log, push-system checks read from resources, modal dialogs, intents that
 * open email, web pages, settings screens and other apps, network and device queries,
 * image-loading options, and the building of the bottom tab bar. Many helpers catch any Exception,
 * print it and return null, zero, false or a partly filled result, so callers must check those
 * values. URLs go to a custom tab when the remote UseCustomTabs flag is on and the tab opens, and
 * to the Webkit screen otherwise. The only mutable static state is moreScreenMenu: parseTabBarData
 * clears and refills it and getMoreScreenMenu returns it, so it must be read after the tab bar is
 * parsed.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.Webkit;
import com.calvabex.audioplayer.AudioPlayer;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.LiveAudioPlayer;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.StationsModel;
import com.calvabex.fragments.WebkitFragment;
import com.calvabex.ui.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Utility methods used throughout the app.
 */
public class Utils {

    /**
     * Formats a whole-second count as HH:MM:SS with two-digit fields, then drops the hour part
     * when it is zero. Example: 3725 splits into 1 h, 2 min and 5 s, giving "01:02:05"; 125 gives
     * "00:02:05", which is cut to "02:05". From 100 hours on, the hour field takes three digits,
     * the string is 9 long and stays whole.
     */
    public static String getDuration(int durationInSeconds) {
        String time = "";
        try {
            int hours = durationInSeconds / 3600;
            int minutes = (durationInSeconds % 3600) / 60;
            int seconds = durationInSeconds % 60;
            time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
            if (time.length() == 8 && time.startsWith("00:")) {
                //remove the leading zeroes. MM:SS if there are no hours
                time = time.substring(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Goes to the Crashlytics log, which is kept with crash reports rather than printed to logcat;
     * each line gets the "D/MF: " prefix.
     */
    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log("D/MF: " + message);
    }

    /**
     * Same as log(message), with the caller's tag in the prefix, e.g. "D/Player: started".
     */
    public static void log(String tag, String message) {
        FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + message);
    }

    /**
     * Unlike log(), this goes only to logcat, under the FCM-PUSH tag.
     */
    public static void logPush(String message) {
        Log.d("FCM-PUSH", message);
    }

    /**
     * True when either push path is configured; both checks read resource strings and both turn
     * off on devices flagged by the device check in UIUtils.
     */
    public static boolean shallUsePush(Context ctx) {
        return (shallUseUA(ctx) || shallUseWhizFCM(ctx));
    }

    /**
     * Needs all three resource strings to be non-empty; a single blank value turns this push path
     * off.
     */
    public static boolean shallUseUA(Context ctx) {
        boolean shallUseUA = !UIUtils.isKindleFire(); // Kindle fire device cannot
        // have Urban Airship
        if (shallUseUA) {
            String fcmAppID = ctx.getResources().getString(R.string.fcmAppID);
            String uaAppKey = ctx.getResources().getString(R.string.uaAppKeyProduction);
            String uaAppSecret = ctx.getResources().getString(R.string.uaAppSecretProduction);
            shallUseUA = !TextUtils.isEmpty(fcmAppID) &&
                    !TextUtils.isEmpty(uaAppKey) &&
                    !TextUtils.isEmpty(uaAppSecret);
        }
        return shallUseUA;
    }

    /**
     * Turned on only when the pushSystem resource is exactly "fcm"; the match is case-sensitive,
     * so "FCM" gives false.
     */
    public static boolean shallUseWhizFCM(Context ctx) {
        // Kindle fire device cannot have Whiz Push Notification
        boolean shallUseWhizFCM = !UIUtils.isKindleFire();
        if (shallUseWhizFCM) {
            String pushSystem = ctx.getResources().getString(R.string.pushSystem);
            if (!TextUtils.isEmpty(pushSystem) && pushSystem.equals("fcm"))
                shallUseWhizFCM = true;
            else shallUseWhizFCM = false;
        }
        return shallUseWhizFCM;
    }

    /**
     * Sends an implicit broadcast whose action is the app's package name plus
     * ".WHIZ_PUSH_SETTING_UPDATED", carrying the new setting as a boolean extra under that same
     * key; a receiver must register for that exact action string.
     */
    public static void sendPushEnabledBroadcast(final boolean isEnabled) {
        Intent intent = new Intent(MFApp.getMFAppContext().getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED");
        intent.putExtra("WHIZ_PUSH_SETTING_UPDATED", isEnabled);
        MFApp.getMFAppContext().sendBroadcast(intent);
    }

    /**
     * Turns HTML text into one line of plain text; null or empty input returns null, and if a step
     * throws, the text as far as it got is returned. Example: "&lt;b&gt;Hi&lt;/b&gt;\n there"
     * decodes to "<b>Hi</b>\n there", loses its tags, the newline becomes a space and the double
     * space collapses, giving "Hi there".
     */
    public static String stripHTMLTags(String htmlTagged) {
        if (TextUtils.isEmpty(htmlTagged)) return null;

        String html = htmlTagged;
        try {
            // Only these two entities are decoded this early; &amp; and the rest wait for
            // unescapeHtml4 at the end, after tag removal, so "&amp;lt;b&amp;gt;" ends as the
            // literal text "&lt;b&gt;" instead of being stripped as a tag.
            html = html.replaceAll("\\&lt;", "<").replaceAll("\\&gt;", ">");
            // The non-greedy match removes each tag on its own rather than everything between the
            // first '<' and the last '>'. It runs after the &lt;/&gt; decode so that encoded tags
            // are stripped too.
            html = html.replaceAll("\\<.*?\\>", ""); //replace all html tags
            // remove <br> tag as well. for new line.
            html = html.replaceAll("<br/>", "");
            //below will take care of carriage return, tab characters etc
            html = html.replaceAll("\\r", " ").replaceAll("\\n", " ").replaceAll("\\t", " ");
            html = html.replaceAll(" +", " ");  //remove any extra spaces
            html = html.trim();
            //take care of our friend &apost we missed earlier
            html = html.replaceAll("&apos;", "\'");
            //escape any other html entities we might have missed - like ™ etc
            html = StringEscapeUtils.unescapeHtml4(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }


    /**
     * Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before truncating.
     * Example: at density 1.5, 11 dp is 16.5, plus 0.5 gives 17.0, so 17 px; at density 2, 10 dp
     * gives 20.5, truncated to 20.
     */
    public static int scalePixels(Context context, float pixels) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }


    /**
     * Resource-id form: an id of 0 or below becomes a null string, so passing 0 for noResId, for
     * example, leaves the dialog with no negative button label.
     */
    public static void showDialog(final Activity activity, int titleResId, int msgResId, int yesResId, int noResId, Runnable yesAction, Runnable noAction) {
        showDialog(activity,
                titleResId > 0 ? activity.getString(titleResId) : null,
                msgResId > 0 ? activity.getString(msgResId) : null,
                yesResId > 0 ? activity.getString(yesResId) : null,
                noResId > 0 ? activity.getString(noResId) : null,
                yesAction,
                noAction);
    }

    /**
     * Shows a modal dialog that back presses and outside taps cannot cancel, so a button is the
     * only way out. A null action still leaves its button in place; tapping it just closes the
     * dialog. A null msg throws at trim() inside the try, so no dialog appears.
     */
    public static void showDialog(final Activity activity,
                                  String title,
                                  String msg,
                                  String yesButtonLabel,
                                  String noButtonLabel,
                                  Runnable yesAction,
                                  Runnable noAction) {

        // The Runnables are wrapped only when given, so a null action hands the builder a null
        // listener.
        final DialogInterface.OnClickListener yesClickListener =
                (yesAction != null) ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        yesAction.run();
                    }
                } : null;

        final DialogInterface.OnClickListener noClickListener =
                (noAction != null) ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noAction.run();
                    }
                } : null;
        try {
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(title)
                    .setMessage(msg.trim())
                    .setPositiveButton(yesButtonLabel, yesClickListener)
                    .setNegativeButton(noButtonLabel, noClickListener)
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            // Errors while building or showing, such as a window that is already gone, are printed
            // and swallowed; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Creates an intent which will compose an email based on supplied mailto uri.
     *
     * @param mailtoUri URI in "mailto" format.
     */
    public static Intent createEmailIntent(String mailtoUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail messages.
        intent.setType("message/rfc822");

        try {
            // MailTo.parse throws on a string that is not a mailto URI, and the catch then returns
            // the intent with only its type set. A mailto URI with a subject but no body sets
            // EXTRA_SUBJECT and skips EXTRA_TEXT.
            MailTo mailto = MailTo.parse(mailtoUri);
            String body = mailto.getBody();
            String subject = mailto.getSubject();
            String cc = mailto.getCc();

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
            if (body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (cc != null) {
                // The cc value is one string, so several comma-separated cc addresses stay
                // together in a single array element.
                intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * @param context  Pass the context.
     * @param filename name of the file we want to create.
     * @param content  Pass any xml string data.
     * @return the complete path of the file we just create with any extension, or null on failure.
     */
    public static String createFile(Context context, String filename, String content) {
        // Writes into the app's private files directory and replaces any existing file with that
        // name. Returns null if anything throws, including a null content; the file is closed
        // either way.
        FileWriter fw = null;
        File file;
        String path = null;
        try {
            file = new File(context.getFilesDir(), filename);
            fw = new FileWriter(file);
            fw.write(content, 0, content.length());
            fw.flush();
            fw.close();
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // A second close after the one in the try is harmless; this close matters when
                // write throws before the first one runs.
                if (fw != null) fw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Returns null when the configured license key is null or empty or when building the helper
     * throws; callers must check for null before using in-app billing.
     */
    public static IabHelper getIabHelper(Context context) {
        IabHelper iabHelper = null;
        try {
            IABConfig payConfig = new IABConfig(context);
            String base64EncodedPublicKey = payConfig.getGoogleLicenseKey();
            Utils.log("Creating IAB helper.");

            if (base64EncodedPublicKey == null || base64EncodedPublicKey.length() == 0) {
                return iabHelper;
            }

            // Create the helper, passing it our context and the public key to verify signatures ...
            iabHelper = new IabHelper(context,
                    base64EncodedPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return iabHelper;
    }

    /**
     * Returns the device's IPv4 address on Wi-Fi, or on other networks the first non-loopback
     * address of any interface; null when offline or on error.
     */
    public static String getDeviceIpAddress(Context context) {
        String ip = null;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // treat the address as unsigned so octets above 127 stay positive
                    long ipAddressInt = wifiInfo.getIpAddress() & 0xFFFFFFFFL;
                    long octet3 = ipAddressInt / (256 * 256 * 256);
                    ipAddressInt = ipAddressInt - (octet3 * 256 * 256 * 256);
                    long octet2 = ipAddressInt / (256 * 256);
                    ipAddressInt = ipAddressInt - (octet2 * 256 * 256);
                    long octet1 = ipAddressInt / 256;
                    ipAddressInt = ipAddressInt - (octet1 * 256);
                    long octet0 = ipAddressInt;
                    ip = String.valueOf(octet0) + "." + String.valueOf(octet1) + "."
                            + String.valueOf(octet2) + "." + String.valueOf(octet3);
                } else {
                    // Only loopback addresses are skipped, so the interface walk can return an
                    // IPv6 address; the order the system lists interfaces in decides which address
                    // wins.
                    final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaces.hasMoreElements()) {
                        final NetworkInterface networkInterface = networkInterfaces.nextElement();
                        final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (!address.isLoopbackAddress()) {
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Asks the link-expansion service configured in resources for the long form of a short link.
     * Returns null when no access token is set, the call fails or the status is not 200, and ""
     * when the reply has no long_url.
     */
    public static String getExpandedBitlyURL(Context context, String sourceUrl) {
        String longUrl = null;
        HttpsURLConnection urlConnection = null;

        try {
            String bitlyAccessToken = context.getResources().getString(R.string.bitlyAccessToken);
            if ((bitlyAccessToken == null || bitlyAccessToken.length() == 0)) {
                return null;
            }

            String expandUrl = context.getResources().getString(R.string.bitlyExpandUrl);
            String reqBody = "access_token=" + bitlyAccessToken + "&shortUrl=" + sourceUrl;
            urlConnection = (HttpsURLConnection) new URL(expandUrl).openConnection();
            // Only the connect wait is bounded at 8 seconds; reads use the connection's default
            // timeout.
            urlConnection.setConnectTimeout(8000);
            urlConnection.setRequestMethod("POST");

            final OutputStream out = urlConnection.getOutputStream();
            // Writing the body with POST sends it as the request's form data: the token and the
            // short URL as two fields.
            out.write(reqBody.getBytes()); // write the post data to request body
            out.flush();
            out.close();

            // getInputStream throws for 4xx and 5xx replies, so those land in the outer catch and
            // also give null.
            final InputStream in = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // Only the first line is read, so the JSON reply must sit on one line; the
                // expected shape is {"data":{"expand":[{"long_url":...}]}}.
                String response = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
                try {
                    JSONObject result = new JSONObject(response);
                    result = result.getJSONObject("data")
                            .getJSONArray("expand").getJSONObject(0);
                    longUrl = result.optString("long_url");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return longUrl;
    }

    /**
     * Returns the name, normally the email address, of the first account of type com.google in the
     * order AccountManager lists them, or null when there is none or the lookup throws, such as
     * for a missing permission.
     */
    public static String getPrimaryGoogleAccount(Activity activity) {
        String emailId = null;
        try {
            AccountManager accountManager = AccountManager.get(activity);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length == 0) {
                return null;
            }

            emailId = accounts[0].name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return emailId;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Loading, an empty URI and a failed load all show the same solid color fill. Images are
     * cached in memory and on disk, EXIF orientation is ignored, and images are downsampled by a
     * whole-number factor.
     */
    public static DisplayImageOptions getImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(0xFFCCCCCC))
                .showImageForEmptyUri(new ColorDrawable(0xFFCCCCCC))
                .showImageOnFail(new ColorDrawable(0xFFCCCCCC))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * Each target view's tag must hold its progress View: it is shown when loading starts and
     * hidden on failure or completion. A null view or tag is skipped; a tag of any other type
     * throws ClassCastException.
     */
    public static SimpleImageLoadingListener getImageListener() {
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (view != null) {
                    View progressView = (View) view.getTag();
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (view != null) {
                    View progressView = (View) view.getTag();
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (view != null) {
                    View progressView = (View) view.getTag();
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    /**
     * `last` is a time in epoch milliseconds. The stored interval is in minutes; zero or less is
     * replaced by the resource default, which is saved so later calls read it from prefs. Example:
     * an interval of 15 is 900 s; an update 20 minutes ago gives 1200 > 900, true; exactly 15
     * minutes ago gives false. A `last` of 0 counts as long ago and gives true.
     */
    public static boolean isUpdateNeeded(long last) {
        long now = new Date().getTime();
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());
        int updateInterval = userPrefs.getUpdateInterval(); // in mins.
        if (updateInterval <= 0) {
            updateInterval = MFApp.getMFAppContext().getResources().getInteger(R.integer.updateInterval);
            userPrefs.setUpdateInterval(updateInterval);
        }

        updateInterval *= 60; //convert to seconds
        // Integer division truncates, so 899.9 seconds counts as 899.
        long timeSinceLastUpdate = (now - last) / 1000;
        return timeSinceLastUpdate > updateInterval;
    }

    /**
     * Opens the system settings for this app's notification channel. The channel id is the
     * custom-sound channel name when customNotificationSound is set, otherwise the default channel
     * name, so it must match the id the channel was created with. Where that settings screen does
     * not exist, the start throws and is caught, and nothing opens.
     */
    public static void openSystemNotificationSettings(Context context) {
        try {
            String channelId;
            if (context.getResources().getBoolean(R.bool.customNotificationSound)) {
                channelId = context.getString(R.string.notificationChannelCustomSound);
            } else {
                channelId = context.getString(R.string.notificationChannelName);
            }

            Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through reflection; any failure, including a null WebView, is ignored
     * silently and nothing happens.
     */
    public static void pauseWebviewMediaPlayback(WebView webView) {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of pauseWebviewMediaPlayback, calling onResume the same way.
     */
    public static void resumeWebviewMediaPlayback(WebView webView) {
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Null, blank, or the literal text "null" in any case becomes null; other strings come back
     * unchanged and untrimmed. Example: " x " returns " x ", "NULL" returns null.
     */
    public static String getValidString(String s) {
        return (s == null || TextUtils.isEmpty(s.trim()) || s.equalsIgnoreCase("null")) ? null : s;
    }

    /**
     * Auto-starts live radio at launch when the resource flag allows it and the player is not
     * already PLAYING. On first launch (prompt flag unset) it starts and records both the prompt
     * as shown and auto-play as on; later launches start only while auto-play stays enabled. With
     * no live-audio section, the auto-play prefs are cleared.
     */
    public static void startLiveRadioPlayer(Context context) {
        try {
            if (context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
                if (AudioPlayer.getState() != AudioPlayer.State.PLAYING) {
                    SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection("liveaudio");
                    ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
                    // Both start branches also require AudioService to be idle; when it is playing
                    // and a section exists, nothing starts and no pref changes.
                    if (section != null && !userPrefs.isLiveAudioAutoPlayDailogShown()
                            && !AudioService.isPlaying()) {
                        LiveAudioPlayer.startLiveAudioPlayer(context, section);
                        userPrefs.setLiveAudioAutoPlayDailogShown(true);
                        userPrefs.setLiveAudioAutoPlayEnabled(true);
                    } else if (section != null && userPrefs.isLiveAudioAutoPlayEnabled()
                            && !AudioService.isPlaying()) {
                        LiveAudioPlayer.startLiveAudioPlayer(context, section);
                    } else if (section == null) {
                        userPrefs.clearRadioAutoPlayValues();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAboutTextAvailable(Context ctx) {
        // Reads the about text saved in app prefs; null or empty gives false.
        return !TextUtils.isEmpty(new ConfigPrefs.AppPrefs(ctx).getAboutText());
    }

    /**
     * A non-zero pubId resource fixes the publication; 0 defers to the id saved in user prefs.
     */
    public static int getCurrentPubId(Context context) {
        int pubId = context.getResources().getInteger(R.integer.pubId);
        if (pubId == 0) {
            pubId = new ConfigPrefs.UserPrefs(context).getCurrentPubId();
        }
        return pubId;
    }

    /**
     * Same lookup through MFApp.getContext(), for callers that have no Context at hand.
     */
    public static int getCurrentPubId() {
        return getCurrentPubId(MFApp.getContext());
    }

    /**
     * Relaunches the app's launch activity with CLEAR_TOP, so activities above an existing
     * instance of it are finished; nothing happens when the package has no launch intent. The
     * process keeps running.
     */
    public static void restartApp(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(ctx.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        }
    }

    /**
     * Starts from the stored paper name; when the groupId resource is positive, the result is the
     * appName resource with the paper name in parentheses, e.g. "Group (Paper)".
     */
    public static String getAppName(Context ctx) {
        String appName = new ConfigPrefs.AppPrefs(ctx).getPaperName();
        if (ctx.getResources().getInteger(R.integer.groupId) > 0) {
            String packageName = ctx.getString(R.string.appName);
            appName = packageName + " (" + appName + ")";
        }
        return appName;
    }

    /**
     * Holds one list row's views for reuse; rowType tells which kind of row the views belong to
     * and position is the row's index.
     */
    public static class ViewHolder {
        public enum RowType {
            FEATURE_ROW,
            ROW_WITH_ICON,
            ROW_WITHOUT_ICON,
            AD_ROW
        }

        public View view;
        public TextView segmentTitle;
        public TextView title;
        public TextView desc;
        public TextView pubDate;
        public ImageView contentType;
        public ImageView icon;
        public ImageView defaultThumbnail;
        public ImageView playSegmentIcon;
        public ImageView shareButton;
        public LinearLayout linearLayout;
        public RowType rowType;
        public int position;
        public FrameLayout native_ad;
        public FrameLayout adLayout;
        public ImageView videoIcon;
        public ImageView photosIcon;
        public ImageView downloadIcon;
        public TextView photoCount;
    }

    /**
     * Opens the URL in a custom tab with slide animations, the app-color toolbar, a back-arrow
     * close icon and the page title shown. Returns true once launchUrl returns and false if
     * anything throws, such as when no app can open the tab, so callers can fall back to the
     * Webkit screen.
     */
    private static boolean openInChromeCustomTab(Context context, String url) {
        boolean opened = false;
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder
                    .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                    .setToolbarColor(MFApp.getAppColor())
                    .setShowTitle(true)
                    .build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    /*
     * Navigates to Play Store with in apps
     * */
    private static void navigateToPlayStore(Context context, String name) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + name));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No App can perform this action", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Checks whether the app with the given package name is installed
     * */
    private static boolean isAppInstalled(Context context, String name) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // false case; any other exception also counts as not installed.
            context.getPackageManager().getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Opens an installed app through its launch intent, or sends the user to the package's store
     * page otherwise. An empty name does nothing, and so does an installed app with no launch
     * intent.
     */
    public static void launchApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return;
        if (isAppInstalled(context, packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            navigateToPlayStore(context, packageName);
        }
    }

    /** Opens the app named by an app-link section: its URL holds the package name. */
    public static void launchApp(Context context, SectionHandler.NewsSection section) {
        // A null section throws NullPointerException here.
        launchApp(context, section.mUrl);
    }

    /**
     * Opens the Webkit screen with the URL and title extras; CLEAR_TOP finishes activities above
     * an existing Webkit instance.
     */
    public static void launchUrlInWebkit(Context context, String url, String activityTitle) {
        Intent intent = new Intent(context, Webkit.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", activityTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An article push opened with the app in front comes here from the receiver's context.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A custom tab is used only when the UseCustomTabs remote flag is on and the tab opens;
     * otherwise, including after a failed tab launch, the Webkit screen is used.
     */
    public static void launchUrl(Context context, String url, String activityTitle) {
        boolean openInWebkit = true;
        if (RemoteConfig.getBoolean("UseCustomTabs")) {
            openInWebkit = !openInChromeCustomTab(context, url);
        }
        if (openInWebkit) {
            launchUrlInWebkit(context, url, activityTitle);
        }
    }

    /** As launchUrlInWebkit(context, url, title), naming the section the page is opened from. */
    public static void launchUrlInWebkit(Context context, String url, String activityTitle, String sectionName) {
        Intent intent = new Intent(context, Webkit.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", activityTitle);
        intent.putExtra("Section", sectionName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** As launchUrl(context, url, title), naming the section the page is opened from. */
    public static void launchUrl(Context context, String url, String activityTitle, String sectionName) {
        // Short-circuit order: openInChromeCustomTab runs only when the flag is on, and its false
        // result falls through to the Webkit screen.
        if (RemoteConfig.getBoolean("UseCustomTabs") && openInChromeCustomTab(context, url)) {
            return;
        }
        launchUrlInWebkit(context, url, activityTitle, sectionName);
    }

    /**
     * Opens the login URL in the Webkit screen with a fixed "Login" title and the IsPianoLogin
     * extra set. A positive requestCode starts it for a result, which needs context to be an
     * MFFragmentActivity, or the cast throws ClassCastException.
     */
    public static void openLoginPage(Context context, String url, int requestCode) {
        Intent intent = new Intent(context, Webkit.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", "Login");
        intent.putExtra("IsPianoLogin", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (requestCode > 0) {
            ((MFFragmentActivity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when the GPS provider is on; network location alone gives false. Otherwise
     * it posts a prompt to the UI thread and returns false at once without waiting for an answer:
     * OK opens location settings, Cancel just closes. A context that is not an Activity makes the
     * cast throw, which is caught, so no prompt shows and false is returned.
     */
    public static boolean isLocationAvailable(final Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }

            final Runnable yesButtonAction = new Runnable() {
                @Override
                public void run() {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            };

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showDialog((Activity) context, R.string.enableLocationPromptTitle,
                            R.string.enableLocationPrompt, android.R.string.ok, android.R.string.cancel,
                            yesButtonAction, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex digits. Adding 0x100 forces three
     * hex digits so substring(1) keeps a leading zero: byte 0x0A gives 10 + 256 = 266, "10a", then
     * "0a". A null input throws NullPointerException.
     */
    public static String getSHA1Hash(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] result = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte hashByte : result) {
            sb.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * True for an app whose sections are only weather: it has a weather section (types 10 and 13)
     * and no news list section.
     */
    public static boolean isWeatherApp() {
        return SectionHandler.getFirstListSection() == null
                && (SectionHandler.findSectionByType(SectionHandler.SectionType.BARON_WEATHER.code) != null
                || SectionHandler.findSectionByType(SectionHandler.SectionType.NATIVE_WEATHER.code) != null);
    }

    /** Tabs that do not fit in the bottom bar and are listed on the More screen. */
    private static final List<TabBarData> moreScreenMenu = new ArrayList<>();

    /** Tabs the bottom bar shows; with more tabs than this, the last place is the More tab. */
    private static final int MAX_TABS = 5;

    /**
     * Builds the bottom bar's tabs from the app config's tab bar (AppConfig.getTabBar(): a JSON
     * array of {"title", "type", "section_id", "icon"}) and adds them to the bar's menu, each with
     * its list index as item id. With more than five tabs the fifth place is a "More" tab and the
     * rest are listed on the More screen (getMoreScreenMenu). No tab bar config gives an empty
     * list.
     */
    public static ArrayList<TabBarData> parseTabBarData(Activity activity, BottomNavigationView navigationView) {
        // Clearing first drops the previous call's More entries, since the list is static and
        // shared with getMoreScreenMenu.
        moreScreenMenu.clear();
        ArrayList<TabBarData> tabs = new ArrayList<>();
        try {
            String tabBar = AppConfig.getTabBar();
            // A blank config gives an empty array, so no tabs and no More tab.
            JSONArray entries = TextUtils.isEmpty(tabBar) ? new JSONArray() : new JSONArray(tabBar);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                TabBarData tab = getTabBarInfo(activity, entry.optString("title"), entry.optString("type"), i, entry.optString("icon"));
                // A missing section_id becomes 0; when a section with the id exists, its label
                // goes on the tab.
                tab.setSection_id(entry.optInt("section_id", 0));
                SectionHandler.NewsSection section = SectionHandler.getSection(tab.getSection_id());
                if (section != null) {
                    tab.setSection(section.mLabel);
                }
                // Trace with 7 entries: entries 0 to 3 fill tabs to size 4; from entry 4 on the
                // check holds and tabs stays at 4, so entries 4 to 6 go to the More list. With
                // exactly 5 entries the first condition fails and all five become tabs.
                if (entries.length() > MAX_TABS && tabs.size() == MAX_TABS - 1) {
                    moreScreenMenu.add(tab);
                } else {
                    tabs.add(tab);
                }
            }
        } catch (JSONException e) {
            // A malformed entry drops everything parsed so far, so the bar gets no tabs rather
            // than a partial set.
            Log.w("Utils", e);
            moreScreenMenu.clear();
            tabs.clear();
        }
        if (!moreScreenMenu.isEmpty()) {
            // The More tab takes the next index, 4 in the trace above, and uses the localized
            // "more" string as both its title and its type.
            tabs.add(getTabBarInfo(activity, activity.getString(R.string.more), activity.getString(R.string.more), tabs.size(), ""));
        }
        for (int i = 0; i < tabs.size(); i++) {
            // Item ids equal list indexes, so a selected item's id indexes straight into the
            // returned list.
            navigationView.getMenu().add(0, i, 0, tabs.get(i).getTitle()).setIcon(tabs.get(i).getDrawable());
        }
        return tabs;
    }

    public static List<TabBarData> getMoreScreenMenu(Context context) {
        // Returns the live static list filled by the last parseTabBarData call, not a copy; it is
        // empty before any parse.
        return moreScreenMenu;
    }

    /**
     * A tab with the given title and type; its icon is the drawable named iconName, or none.
     */
    public static TabBarData getTabBarInfo(Context context, String title, String type, int position, String iconName) {
        Drawable icon = null;
        if (!TextUtils.isEmpty(iconName)) {
            // getIdentifier returns 0 for an unknown name, which leaves the tab without an icon.
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (id != 0) {
                icon = ContextCompat.getDrawable(context, id);
            }
        }
        return new TabBarData(title, type, icon);
    }

    /**
     * Index of the menu (sections) tab of the main screen's bottom bar; 1, its place among the
     * default tabs, when there is none.
     */
    public static int getMenuTabIndex(Context context) {
        // Only a SectionFrontActivity has a tab list; any other context gets the default 1.
        if (context instanceof SectionFrontActivity) {
            List<TabBarData> tabs = ((SectionFrontActivity) context).getTabBarDataList();
            for (int i = 0; i < tabs.size(); i++) {
                // The type compare ignores case, and the first matching tab wins.
                if (Constants.TAB_TYPE_MENU.equalsIgnoreCase(tabs.get(i).getType())) {
                    return i;
                }
            }
        }
        return 1;
    }

    /** Colors the bottom bar's selected tab with the app color and the others gray. */
    public static void setIconTextColorTint(Context context, BottomNavigationView navigationView) {
        // A ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty set, which matches every state.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{MFApp.getAppColor(), Color.GRAY});
        navigationView.setItemIconTintList(colors);
        navigationView.setItemTextColor(colors);
    }

    /** Keeps the view clear of the status and navigation bars (edge-to-edge layout). */
    public static void setMarginFromStatusNavigationBar(Activity activity, View view) {
        if (view == null) return;
        // Each time insets arrive, the margins are set equal to the system-bar insets, replacing
        // any margins from the layout; the view's layout params must be MarginLayoutParams or the
        // cast throws. Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.setMargins(bars.left, bars.top, bars.right, bars.bottom);
            v.setLayoutParams(lp);
            return insets;
        });
    }

    /** Opens the URL in a web page inside the main screen's tab area (R.id.sfHomePageFragmentContainer). */
    public static void launchUrlInTabBar(Activity activity, String url, String title, String sectionName, boolean fromDeepLink) {
        Bundle args = new Bundle();
        // Arguments use the same keys as the Webkit activity's extras, plus fromDeepLink.
        args.putString("WebKitUrl", url);
        args.putString("Title", title);
        args.putString("Section", sectionName);
        args.putBoolean("fromDeepLink", fromDeepLink);
        // The fragment replaces whatever is in the container without going on the back stack.
        // commitAllowingStateLoss lets this run even after the activity saved its state, at the
        // cost of the change being lost if that state is restored. The activity must be a
        // FragmentActivity or the cast throws.
        Fragment fragment = new WebkitFragment();
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.sfHomePageFragmentContainer, fragment).commitAllowingStateLoss();
    }

    /** Back pops the activity's fragment back stack; with nothing to pop it acts as usual. */
    public static void addOnBackPressedCallBack(final FragmentActivity activity) {
        if (activity == null) return;
        // Registered with the activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    // Disabling first keeps the re-dispatch from calling this callback again, so
                    // back goes to the next callback or the activity's default handling. The
                    // callback stays disabled afterwards, so later back presses skip it.
                    setEnabled(false);
                    activity.getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /** The Baron weather screens' ad code: the section's DFP banner ad. */
    public static String getBaronAdCode(SectionHandler.NewsSection section) {
        // A null section gives null.
        return section == null ? null : section.mDfpBannerAd;
    }

    /** Settings of a native weather section. */
    public static class NativeWeatherInfo {
        private final String subType;

        public NativeWeatherInfo(String subType) {
            this.subType = subType;
        }

        /** The kind of weather screen, e.g. "wral_forecast"; empty when unknown. */
        public String getSubType() {
            return subType;
        }
    }

    /**
     * Reads a native weather section's settings from its URL, a JSON object with "subType".
     * A URL that is not such JSON gives an empty sub-type.
     */
    public static NativeWeatherInfo parseNativeWeatherInfo(SectionHandler.NewsSection section) {
        String subType = "";
        try {
            // A null section, or a URL that is not a JSON object, lands in the catch and leaves
            // the sub-type ""; a URL of {"subType":"x"} gives "x".
            subType = new JSONObject(section.mUrl).optString("subType", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new NativeWeatherInfo(subType);
    }

    /**
     * Fetches the Android Auto content (the stations list, JSON) on a background thread and makes
     * it the app's StationsModel, which AndroidAutoDataManager browses. Nothing changes when the
     * URL is empty or the download fails.
     */
    public static void fetchAndroidAutoData(String url) {
        // An empty URL returns before any thread starts.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The method returns at once; the download and parse run on a new thread, so StationsModel
        // changes later, if at all.
        new Thread(() -> {
            // try-with-resources closes the response and its body; a new OkHttpClient is built for
            // each call.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole reply; a parse error lands in the catch and keeps
                    // the previous model.
                    StationsModel.setInstance(StationsModel.fromJson(new JSONObject(response.body().string())));
                }
            } catch (Exception e) {
                // Failures go to the Crashlytics log along with the URL.
                log("fetchAndroidAutoData(" + url + "): " + e);
            }
        }).start();
    }

    /** An intent that composes an email to the address, with subject and body. */
    public static Intent findEmailIntent(String email, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI matches only email apps; the address comes from
        // EXTRA_EMAIL rather than from the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static void hideSystemUI(Activity activity) {
        if (activity == null) return;
        // Hides the status and navigation bars; a swipe from the edge shows them briefly and they
        // hide again on their own.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    public static void showSystemUI(Activity activity) {
        if (activity == null) return;
        // Shows the bars again; the swipe behavior set by hideSystemUI is left as it was.
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the system reports the car UI mode type; a missing service gives false.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** True when the media volume is at zero. */
    public static boolean isSystemVolumeMuted() {
        AudioManager am = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only STREAM_MUSIC is read, so the ringer mode and other streams do not count; a missing
        // service gives false.
        return am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /** Shows a millisecond duration as MM:SS (HH:MM:SS from an hour). */
    public static void setTextViewTime(TextView textView, int durationMs) {
        if (textView != null) {
            // Integer division drops the milliseconds: 125999 ms becomes 125 s, shown as "02:05".
            textView.setText(getDuration(durationMs / 1000));
        }
    }
}
