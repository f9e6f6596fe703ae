package com.calvabex.setuppage;

/**
 * Setup step 0: asks the user to allow notifications.
 */
public class PushPermissionFragment extends SetupPageFragment {
    @Override
    String getMessage() {
        return "Allow notifications to get breaking news and alerts as they happen.";
    }
}
