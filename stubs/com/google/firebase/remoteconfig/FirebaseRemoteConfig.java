// Stand-in for Firebase Remote Config: its server needs the app's Firebase project, which the
// sources don't hold. Only the members the app calls. No server answers a fetch, so nothing new is
// activated and each key reads as unset: false, "" and 0, as Remote Config reads a missing key.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The activated values: none, since no fetch reaches a server. */
    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Completes with false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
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
