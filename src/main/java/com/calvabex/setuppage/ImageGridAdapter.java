/*
 * Backs the setup page's background grid: every cell shows the same square app icon, so positions
 * carry no data. getItem returns null and the id is the position.
 */
package com.calvabex.setuppage;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvabex.mflib_common.R;

/**
 * Fills the setup page's background grid with the app icon, count times.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Activity activity;
    private final int count;

    public ImageGridAdapter(Activity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already has its size, scale type and icon, so only a new view is set up;
        // because every cell is identical, a reused view needs no change.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // The same dimension is used for width and height, so each cell is a square.
            int size = activity.getResources().getDimensionPixelSize(R.dimen.setup_page_grid_item_width);
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(activity.getApplicationInfo().icon);
        }
        return imageView;
    }
}
