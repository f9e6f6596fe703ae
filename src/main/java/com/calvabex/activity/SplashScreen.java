package com.calvabex.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First screen of a cold start; push notifications start it with their fields as extras when the
 * app is not in front. Placeholder: its routing (setup page or main screen) is not written yet.
 */
public class SplashScreen extends AppCompatActivity {
}
