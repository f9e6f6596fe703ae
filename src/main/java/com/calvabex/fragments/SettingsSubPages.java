package com.calvabex.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

/**
 * What the pages opened from the settings (about, privacy, notifications, alarm) share.
 */
final class SettingsSubPages {

    private SettingsSubPages() {
    }

    /**
     * Sets the page title; the back button closes the page (a dialog is dismissed, a page added
     * over the settings is removed).
     */
    static void bindHeader(Fragment page, View root, String title) {
        ((TextView) root.findViewById(R.id.settingsPageTitle)).setText(title);
        root.findViewById(R.id.settingsPageClose).setOnClickListener(v -> {
            if (page instanceof DialogFragment) {
                ((DialogFragment) page).dismiss();
            } else {
                page.getParentFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
            }
        });
    }

    /** Fills the about page: app name, version and the publication's about text. */
    static void bindAbout(Fragment page, View root) {
        bindHeader(page, root, "About");
        String appName = Utils.getAppName(page.requireContext());
        ((TextView) root.findViewById(R.id.appName)).setText(TextUtils.isEmpty(appName) ? page.getString(R.string.appName) : appName);
        ((TextView) root.findViewById(R.id.versionNo)).setText("Version " + page.getString(R.string.appVersionString));
        ((TextView) root.findViewById(R.id.aboutText)).setText(new ConfigPrefs.AppPrefs(page.requireContext()).getAboutText());
    }
}
