package com.calvabex.activity;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. It counts the app's activities that are started (visible), so
 * that services and receivers can tell whether the app is in front.
 */
public class MFActivity extends AppCompatActivity {

    private static int visibilityCount = 0;

    /**
     * Number of the app's activities between onStart and onStop; 0 means the app is not in front.
     */
    public static synchronized int getVisibilityCount() {
        return visibilityCount;
    }

    private static synchronized void changeVisibilityCount(int delta) {
        visibilityCount = Math.max(0, visibilityCount + delta);
    }

    @Override
    protected void onStart() {
        super.onStart();
        changeVisibilityCount(1);
    }

    @Override
    protected void onStop() {
        changeVisibilityCount(-1);
        super.onStop();
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
