package com.calvabex.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

/**
 * Plain views for the sheets and pages that are built in code rather than from a layout.
 */
final class PlainViews {

    private PlainViews() {
    }

    static LinearLayout verticalLayout(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    /**
     * Adds to root a button with the given label that runs listener when clicked.
     */
    static void addButton(LinearLayout root, @StringRes int label, View.OnClickListener listener) {
        Button button = new Button(root.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        root.addView(button);
    }
}
