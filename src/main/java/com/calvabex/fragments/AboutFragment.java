package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;

/**
 * About page, added over the settings page with the tag "ABOUT_PAGE_FRAGMENT": app name,
 * version and the publication's about text.
 */
public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.about_fragment, container, false);
        SettingsSubPages.bindAbout(this, root);
        return root;
    }
}
