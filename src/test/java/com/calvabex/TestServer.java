package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.UserPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server on the port of the app's baseUrl, and waits for the app's threads. */
public final class TestServer {
    private TestServer() {
    }

    /** Starts the server and puts the device on a Wi-Fi network with internet, as a phone in use is. */
    public static String start() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.baseUrl));
        return StandInServer.start(base.getPort());
    }

    /**
     * Starts the server before Robolectric creates the Application, as the publisher's server is up
     * before a device starts the app: no Context exists yet, so the port is read from the baseUrl
     * string in the app's resource file.
     */
    public static String startBeforeTheApp() throws Exception {
        java.util.regex.Matcher baseUrl = java.util.regex.Pattern.compile("name=\"baseUrl\"[^>]*>([^<]*)<")
                .matcher(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/strings.xml")), "UTF-8"));
        baseUrl.find();
        return StandInServer.start(URI.create(baseUrl.group(1)).getPort());
    }

    /** Starts the server and downloads the config and sections, as SplashScreen does for a user past setup. */
    public static void startPastSetup() throws Exception {
        start();
        UserPrefs.setSetupPagePosition(3);
        if (!NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true)) {
            throw new AssertionError("the sections did not download");
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the activity finishes. */
    public static void idleUntilFinishing(Activity activity) {
        idleUntil(activity::isFinishing);
    }
}
