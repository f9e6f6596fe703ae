// Stand-in for Baron's velocityweather SDK (not served): the details view of a storm vector.
package com.baronservices.velocityweather.UI.StormVectors;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baronservices.velocityweather.Core.Models.StormVectors.StormVector;

/**
 * Shows a title above the storm vector's description.
 */
public class StormVectorInfoLayout extends LinearLayout {
    private final TextView titleView;
    private final TextView detailsView;

    public StormVectorInfoLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        detailsView = new TextView(context);
        addView(titleView);
        addView(detailsView);
    }

    public void setStormVector(StormVector stormVector) {
        detailsView.setText(stormVector != null ? stormVector.getTitle() : "");
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
