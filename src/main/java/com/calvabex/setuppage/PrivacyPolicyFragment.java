package com.calvabex.setuppage;

/**
 * Last setup step: tells the user about the privacy policy, which is in the app's settings.
 */
public class PrivacyPolicyFragment extends SetupPageFragment {
    @Override
    String getMessage() {
        return "By continuing you agree to our Privacy Policy, which you can read at any time in Settings.";
    }
}
