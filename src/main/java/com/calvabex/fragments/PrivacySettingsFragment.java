package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Privacy settings (CCPA "do not sell my info") page, added over the list with the tag
 * "PRIVACY_SETTINGS_FRAGMENT". The close listener, if set, runs when the page is removed.
 * Placeholder: the privacy choices are not shown yet.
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
        return new FrameLayout(requireContext());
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
