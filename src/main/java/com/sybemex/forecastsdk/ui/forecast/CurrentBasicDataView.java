package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The basic current data section of the currents page, shown when expanded. The page gives it
 * no data of its own (the current data view above it shows the conditions), so it holds only
 * what its layout gives it and starts collapsed.
 */
public class CurrentBasicDataView extends BaseDataView {
    public CurrentBasicDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void expand() {
        setVisibility(VISIBLE);
    }
}
