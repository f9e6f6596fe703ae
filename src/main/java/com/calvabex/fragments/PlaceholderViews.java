package com.calvabex.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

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
