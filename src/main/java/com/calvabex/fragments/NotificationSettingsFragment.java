package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Notification settings page, added over the settings page with the tag
 * "NOTIFICATION_SETTINGS_FRAGMENT": push alerts on or off (subscribing to or leaving the push
 * topics), the alert sound, and a link to the system's notification settings.
 */
public class NotificationSettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notification_settings_fragment, container, false);
        SettingsSubPages.bindHeader(this, root, "Notifications");
        CheckBox push = root.findViewById(R.id.chkPushEnabled);
        push.setChecked(WhizFCMInterface.isPushEnabled(requireContext()));
        push.setOnCheckedChangeListener((button, checked) -> {
            WhizFCMInterface.setPushEnabled(requireContext(), checked);
            FCMTopicManager.enablePush(checked);
        });
        CheckBox sound = root.findViewById(R.id.chkPushSound);
        sound.setChecked(UserPrefs.getWhizPushSoundEnabled() == 1);
        sound.setOnCheckedChangeListener((button, checked) -> WhizFCMInterface.setSoundEnabled(requireContext(), checked));
        root.findViewById(R.id.systemNotificationSettings).setOnClickListener(v -> Utils.openSystemNotificationSettings(requireContext()));
        return root;
    }
}
