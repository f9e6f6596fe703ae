/*
 * The data source, delegate and ad units must be set before the fragment resumes, and each page
 * the adapter creates receives all three. onCreateView builds the pager once, while every onResume
 * rebuilds the location list, a new view model and a new adapter, then jumps to the selected page.
 * The page-change callback reads whichever view model is current, so its positions always index
 * the list of the latest resume.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The forecast screen: one BSForecastLocationFragment page per location, the device location
 * first, then the saved ones (BSFavLocManager). It opens on the selected location
 * (BSActiveLocationManager), and the page swiped to becomes the selected one.
 */
public class BSForecastFragment extends Fragment {
    private BSLocationDataSource dataSource;
    private BSLocationDelegate delegate;
    private ArrayList<BSAdInfo> adUnits;
    private BSForecastFragmentViewModel viewModel;
    private ViewPager2 pager;

    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Receives the pages' radar map button presses. */
    public void setDelegate(BSLocationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager2(inflater.getContext());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The position doubles as an index into the view model's list, which is in the
                // same order as the adapter's pages.
                viewModel.setCurrentLocationIndex(position);
                BSActiveLocationManager.getInstance().setSelectedLocation(viewModel.getLocations().get(position).getUuid());
            }
        });
        return pager;
    }

    /** Pages the locations again (one may have been saved or edited meanwhile) and shows the selected one. */
    @Override
    public void onResume() {
        super.onResume();
        List<BSLocationModel> locations = new ArrayList<>();
        // dataSource must already be set here. The device location sits at index 0, which is why
        // createFragment passes position == 0 to mark its page.
        locations.add(dataSource.getDeviceLocation());
        locations.addAll(BSFavLocManager.getInstance().getLocations());
        viewModel = new BSForecastFragmentViewModel(locations);
        String selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        // There is no break, and if no uuid matches, the index stays 0, the device page; e.g. a
        // selected id equal to the second saved location's uuid gives index 2.
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getUuid().equals(selected))
                viewModel.setCurrentLocationIndex(i);
        }
        // A new adapter on each resume makes the page count and order follow the new list, which
        // createFragment reads from the captured local variable.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                BSForecastLocationFragment page = BSForecastLocationFragment.newInstance(locations.get(position).getUuid(), position == 0);
                page.setDataSource(dataSource);
                page.setDelegate(delegate);
                page.setAdUnits(adUnits);
                return page;
            }

            @Override
            public int getItemCount() {
                return locations.size();
            }
        });
        // Passing false jumps straight to the page without a smooth scroll.
        pager.setCurrentItem(viewModel.getCurrentLocationIndex(), false);
    }
}
