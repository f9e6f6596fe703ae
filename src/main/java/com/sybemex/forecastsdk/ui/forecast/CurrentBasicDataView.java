package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The basic current data section of the currents page, collapsed or expanded.
 * Placeholder: nothing is drawn yet; only the expanded state is kept.
 */
public class CurrentBasicDataView extends BaseDataView {
    private boolean expanded;

    public CurrentBasicDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expand() {
        expanded = true;
    }
}
