package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network state checks and the requests for sections and their content.
 */
public class NetworkHelper {

    private static NetworkCapabilities getCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /**
     * True when a network with internet access is active. With showMessage, a missing connection
     * is also told to the user (R.string.err_no_connection).
     */
    public static boolean isNetworkConnected(final Context context, boolean showMessage) {
        NetworkCapabilities caps = getCapabilities(context);
        boolean connected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!connected && showMessage) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, context.getString(R.string.err_no_connection), Toast.LENGTH_SHORT).show());
        }
        return connected;
    }

    /** True when the active network is Wi-Fi. */
    public static boolean isOnWiFi() {
        NetworkCapabilities caps = getCapabilities(MFApp.getContext());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * An HTTP client that sends basic-auth credentials. The arguments name string resources that
     * hold the user name and password; when either is missing or empty, the client sends none.
     */
    public static OkHttpClient createAuthenticatedClient(String userNameRes, String passwordRes) {
        Context context = MFApp.getContext();
        String user = getStringByName(context, userNameRes);
        String password = getStringByName(context, passwordRes);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            final String credential = Credentials.basic(user, password);
            builder.addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().header("Authorization", credential).build()));
        }
        return builder.build();
    }

    private static String getStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Downloads the app's config with its sections (<baseUrl>config/<pubId>), stores the config
     * values and the sections, and builds the navigation from them. False when nothing could be
     * downloaded or read.
     */
    public static boolean getSections(Context context, boolean force) {
        String url = context.getString(R.string.baseUrl) + "config/" + Utils.getCurrentPubId(context);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            JSONObject json = new JSONObject(response.body().string());
            AppConfig.save(json.getJSONObject("config"));
            List<SectionTable.Section> sections = new ArrayList<>();
            JSONArray rows = json.getJSONArray("sections");
            for (int i = 0; i < rows.length(); i++) {
                sections.add(SectionTable.Section.fromJson(rows.getJSONObject(i)));
            }
            Database.saveSections(context, sections, -1);
            if (!SectionHandler.initSections(context, sections)) {
                return false;
            }
            SectionHandler.initHomePageSections(context, sections);
            return true;
        } catch (Exception e) {
            Utils.log("NetworkHelper.getSections(): " + e);
            return false;
        }
    }

    /**
     * Fetches the section's RSS feed (its mUrl) and parses it. Returns null when the section has
     * no URL, there is no connection, or the request fails.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context,
            SectionHandler.NewsSection section, boolean force) {
        Vector<ContentTable.ContentItem> items = null;
        try (InputStream in = openFeed(context, section)) {
            if (in != null) {
                items = new XmlParser().parseContent(in, section);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (items == null) {
            return null;
        }
        if (!items.isEmpty()) {
            ContentTable.getInstance().replaceSectionContent(section.mSectionId, items);
            SectionTable.getInstance().setLastUpdated(section.mSectionId, System.currentTimeMillis());
        }
        return new ArrayList<>(items);
    }

    /**
     * The icon of the first item of the section's feed that has one, or null.
     */
    public static String getSectionImage(Context context, SectionHandler.NewsSection section, boolean force) {
        try (InputStream in = openFeed(context, section)) {
            if (in != null) {
                List<ContentTable.ContentItem> items = new XmlParserHomePage().parseContent(in, section);
                if (items != null && !items.isEmpty()) {
                    return items.get(0).getIconPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static InputStream openFeed(Context context, SectionHandler.NewsSection section) throws Exception {
        if (section == null || TextUtils.isEmpty(section.mUrl) || !isNetworkConnected(context, false)) {
            return null;
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(section.mUrl).build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            return null;
        }
        return response.body().byteStream();
    }
}
