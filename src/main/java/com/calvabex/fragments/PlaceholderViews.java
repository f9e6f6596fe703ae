package com.calvabex.fragments;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Plain views the placeholder dialogs are built of.
 */
final class PlaceholderViews {

    private PlaceholderViews() {
    }

    static LinearLayout verticalLayout(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }
}
