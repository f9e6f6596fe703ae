/*
 * Shows one line naming a location: its nickname when it has one, otherwise its actual name, and
 * blank when no location is given.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * The location header: the location's nickname, or its actual name when it has none.
 */
public class CurrentLocationView extends BaseDataView {
    private final TextView nameView;

    public CurrentLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameView = new TextView(context);
        addView(nameView);
    }

    public void updateData(BSLocationModel location) {
        if (location == null) {
            nameView.setText("");
            return;
        }
        String name = location.getNickName();
        // An empty nickname counts as none, so "" also falls back to getActualName().
        nameView.setText(name == null || name.isEmpty() ? location.getActualName() : name);
    }
}
