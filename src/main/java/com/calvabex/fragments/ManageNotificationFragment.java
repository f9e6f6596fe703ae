/*
 * Builds the topic list in code: a padded vertical layout with one switch per topic from
 * FCMTopicManager.getPushTopicList. Each switch starts from the stored state of its topic and
 * writes every toggle straight back, so there is no separate save step.
 */
package com.calvabex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.fcm.FCMTopicManager;

/**
 * Setup step that lets the user pick push notification topics: one switch per topic of
 * FCMTopicManager, on while the user keeps the topic.
 */
public class ManageNotificationFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = PlainViews.verticalLayout(requireContext());
        // 24 dp in pixels; at a density of 2.0 this gives 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        for (String topic : FCMTopicManager.getPushTopicList()) {
            SwitchCompat topicSwitch = new SwitchCompat(requireContext());
            topicSwitch.setText(topic);
            topicSwitch.setTextColor(Color.WHITE);
            // Set before the listener is attached, so showing the stored state does not write it
            // back as a change.
            topicSwitch.setChecked(FCMTopicManager.isTopicEnabled(topic));
            topicSwitch.setOnCheckedChangeListener((button, checked) ->
                    FCMTopicManager.setTopicEnabled(topic, checked));
            root.addView(topicSwitch);
        }
        return root;
    }
}
