package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the section views of the forecast pages: a vertical layout.
 */
public class BaseDataView extends LinearLayout {
    public BaseDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
