/*
 * Builds a station picker sheet: newInstance stores the favourites-only flag in the arguments, and
 * onCreateView reads it back and inflates one row per station from StationsModel into a vertical
 * layout inside a ScrollView. Every row's favourite button edits the same list object returned by
 * getFavoriteStationsList, and no separate save call is made here. When
 * StationsModel.getInstance() returns null the sheet is an empty scroll view.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/**
 * Sheet for finding radio stations and picking favourites, opened from the audio player. Tapping
 * a station plays it; its button makes it a favourite or no longer one.
 */
public class DiscoverStationsFragment extends BottomSheetDialogFragment {

    private static final String ARG_FAVORITES_ONLY = "FLAG";

    /**
     * favoritesOnly is kept in the arguments under "FLAG". Both callers (the audio players) pass
     * false, which lists all stations; true lists only the favourites.
     */
    public static DiscoverStationsFragment newInstance(boolean favoritesOnly) {
        // Storing the flag in the arguments rather than a field lets it survive when the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(ARG_FAVORITES_ONLY, favoritesOnly);
        DiscoverStationsFragment fragment = new DiscoverStationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout list = PlainViews.verticalLayout(requireContext());
        StationsModel model = StationsModel.getInstance();
        if (model != null) {
            // Missing arguments count as false, so the full station list is shown.
            boolean favoritesOnly = getArguments() != null && getArguments().getBoolean(ARG_FAVORITES_ONLY);
            // Fetched once per view build; all rows share this list, both for their starting state
            // and for toggling.
            List<Station> favorites = model.getFavoriteStationsList();
            for (Station station : favoritesOnly ? favorites : model.getStationsList()) {
                View row = inflater.inflate(R.layout.station_item, list, false);
                ((TextView) row.findViewById(R.id.tvStationName)).setText(station.getDisplayName());
                ((TextView) row.findViewById(R.id.tvStationInfo)).setText(TextUtils.isEmpty(station.getLocation())
                        ? station.getDescription() : station.getDescription() + " - " + station.getLocation());
                View favorite = row.findViewById(R.id.ivFavorite);
                favorite.setActivated(favorites.contains(station));
                favorite.setOnClickListener(v -> {
                    // remove returns false only when the station was not a favourite, so one tap
                    // flips membership: a favourite is removed and its button deactivated, a tap
                    // again adds it back.
                    if (!favorites.remove(station)) {
                        favorites.add(station);
                    }
                    v.setActivated(favorites.contains(station));
                });
                // Playback goes through the activity only when it is SectionFrontActivity, but the
                // sheet closes either way.
                row.setOnClickListener(v -> {
                    if (getActivity() instanceof SectionFrontActivity) {
                        ((SectionFrontActivity) getActivity()).sendPlaybackRequest(station, false);
                    }
                    dismiss();
                });
                list.addView(row);
            }
        }
        // A ScrollView takes a single child, so the whole station list is wrapped as one layout.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }
}
