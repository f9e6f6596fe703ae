package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.text.TextUtils;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Privacy settings (CCPA "do not sell my info") page, added over the list with the tag
 * "PRIVACY_SETTINGS_FRAGMENT": the user's "do not sell my information" choice and the privacy
 * policy page. The close listener, if set, runs when the page is removed.
 */
public class PrivacySettingsFragment extends Fragment {

    public interface DnsClosedListener {
        void onDnsClosed();
    }

    private DnsClosedListener dnsClosedListener;

    public void setDnsClosedListener(DnsClosedListener listener) {
        dnsClosedListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.privacy_settings_fragment, container, false);
        SettingsSubPages.bindHeader(this, root, "Do Not Sell My Info");
        CheckBox doNotSell = root.findViewById(R.id.chkDoNotSell);
        doNotSell.setChecked(UserPrefs.isDoNotSellEnabled());
        doNotSell.setOnCheckedChangeListener((button, checked) -> UserPrefs.setDoNotSellEnabled(checked));
        View privacyPolicy = root.findViewById(R.id.privacyPolicy);
        if (TextUtils.isEmpty(AppConfig.getPrivacyPolicyUrl())) {
            privacyPolicy.setVisibility(View.GONE);
        }
        privacyPolicy.setOnClickListener(v -> Utils.launchUrl(getActivity(), AppConfig.getPrivacyPolicyUrl(), "Privacy Policy", "Settings"));
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dnsClosedListener != null) {
            dnsClosedListener.onDnsClosed();
            dnsClosedListener = null;
        }
    }
}
