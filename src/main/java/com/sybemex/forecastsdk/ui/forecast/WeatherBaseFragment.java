/*
 * Builds a horizontal RecyclerView that snaps one page at a time. Its adapter counts pages from
 * locationModels and hands the creation and binding of each page to the subclass's abstract
 * methods. When a swipe settles, the fully visible position is written to the view model as the
 * current location index. On creation the pager starts at that stored index, so the shown location
 * is kept when the view is rebuilt. Subclasses can call setupAds while binding a page.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.ui.ads.BSAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the forecast screen: one page per location, swiped sideways. Subclasses create and
 * fill the pages; the host sets the public fields before the view is created.
 */
public abstract class WeatherBaseFragment extends Fragment {
    /** Holds one page's view. */
    public static class PagerVH extends RecyclerView.ViewHolder {
        public PagerVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * The slot ids in order: unit i of adUnits goes to the i-th id. At most four units are used
     * and any further units are ignored.
     */
    private static final int[] AD_CONTAINER_IDS = {R.id.adContainer1, R.id.adContainer2, R.id.adContainer3, R.id.adContainer4};

    /** The locations, one page each. */
    public List<BSLocationModel> locationModels = new ArrayList<>();
    public ArrayList<BSAdInfo> adUnits;
    /** Receives the radar map button presses. */
    public BSLocationDelegate delegate;
    public TabLayoutActionDelegate tabLayoutActionDelegate;
    public BSForecastFragmentViewModel bsForecastFragmentViewModel;

    /**
     * Called by the adapter for each new page holder, with the pager as parent.
     */
    public abstract PagerVH onAdapterCreateViewHolder(ViewGroup parent);

    /**
     * The position indexes locationModels. This is called each time a page is shown, including
     * when a holder is reused for another location.
     */
    public abstract void onAdapterBindViewHolder(PagerVH holder, int position);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView pager = new RecyclerView(inflater.getContext());
        pager.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));
        // Snapping leaves one page fully on screen after a fling. The idle-state listener below
        // relies on that to read the position.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.setAdapter(new RecyclerView.Adapter<PagerVH>() {
            @NonNull
            @Override
            public PagerVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return onAdapterCreateViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull PagerVH holder, int position) {
                onAdapterBindViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                // A null list counts as no pages.
                return locationModels == null ? 0 : locationModels.size();
            }
        });
        // The view model follows the page that has settled on screen.
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && bsForecastFragmentViewModel != null) {
                    // While a page is only partly on screen, no item is completely visible and
                    // NO_POSITION comes back, so the stored index is left unchanged.
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION)
                        bsForecastFragmentViewModel.setCurrentLocationIndex(position);
                }
            }
        });
        // Without a view model the pager starts at the first page.
        if (bsForecastFragmentViewModel != null)
            pager.scrollToPosition(bsForecastFragmentViewModel.getCurrentLocationIndex());
        return pager;
    }

    /**
     * Gives the page's ad slots adContainer1 to adContainer4 their units, in order; a unit with
     * an empty key leaves its slot empty.
     */
    protected void setupAds(View pageView, ArrayList<BSAdInfo> adUnits) {
        if (pageView == null || adUnits == null)
            return;
        // Example: three units fill adContainer1 to adContainer3 and leave adContainer4 untouched,
        // while six units fill all four slots.
        for (int i = 0; i < AD_CONTAINER_IDS.length && i < adUnits.size(); i++) {
            View slot = pageView.findViewById(AD_CONTAINER_IDS[i]);
            // A slot missing from the page layout, or one that is not a BSAdView, is skipped
            // without error.
            if (slot instanceof BSAdView && !AdFragment.isEmptyAdvertisementUnit(adUnits.get(i).getAdNetworkKey()))
                ((BSAdView) slot).setAdInfo(adUnits.get(i));
        }
    }
}
