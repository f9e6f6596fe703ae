package com.calvabex.utils;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

public class PushNotificationSettingsChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        //this action is added as precaution
        //to prevent from exception
        try {
            // key can be null when the prefs are cleared. Only the push key is relayed.
            if (key == null || !key.equals("WHIZ_PUSH_ENABLED")) {
                //not the push prefs
                return;
            }

            //get the push action state
            int pushState = prefs.getInt(key, MFApp.getMFAppContext().getResources().getInteger(R.integer.pushNotConfigured));
            // The action and extra are Utils.sendPushEnabledBroadcast's. The extra carries whether
            // push is enabled.
            String action = MFApp.getMFAppContext().getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED";

            Intent pushNotifEnabledIntent = new Intent(action);
            pushNotifEnabledIntent.putExtra("WHIZ_PUSH_SETTING_UPDATED", (pushState == MFApp.getMFAppContext().getResources().getInteger(R.integer.pushEnabled)));
            MFApp.getMFAppContext().sendBroadcast(pushNotifEnabledIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
