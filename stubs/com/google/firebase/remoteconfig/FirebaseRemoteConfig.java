// Stand-in for Firebase Remote Config: its server needs the app's Firebase project, which the
// sources don't hold. Only the members the app calls. A fetch reads the values (a JSON object of
// keys and values) from the stand-in server, found through the app's baseUrl string resource
// (<baseUrl>remoteconfig), and activates them; the fetch interval is not kept. A key never
// activated reads as unset: false, "" and 0, as Remote Config reads a missing key.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The activated values. */
    private final Map<String, String> activated = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Fetches on a thread; completes with true once the fetched values are activated. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                // The app's context, as Firebase takes it at start (no caller passes one).
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                String base = app.getString(app.getResources().getIdentifier("baseUrl", "string", app.getPackageName()));
                try (InputStream in = new URL(base + "remoteconfig").openStream()) {
                    JSONObject values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        activated.put(key, values.getString(key));
                    }
                }
                result.setResult(true);
            } catch (Exception e) {
                result.setException(e);
            }
        }, "RemoteConfigFetch").start();
        return result.getTask();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(String key) {
        String value = activated.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
