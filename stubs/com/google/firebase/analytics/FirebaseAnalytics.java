// Stand-in for Google Analytics for Firebase: its server needs the app's Firebase project, which
// the sources don't hold. Only the member the app calls; no analytics instance id exists without it.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Fails: without the Firebase project there is no app instance id. */
    public Task<String> getAppInstanceId() {
        return Tasks.forException(new IllegalStateException("No Firebase project"));
    }
}
