/*
 * Shows one row per section, built in code as a vertical stack of picture, label and first story
 * title. load() runs the network work on a new thread: for each section in order it fetches the
 * section's stories and, when needed, its picture, and collects one Row. When all sections are
 * done it posts to the list's thread, where the collected rows replace the old ones in one step
 * and the adapter is told that its data changed. Binding reads only the rows field, so it sees
 * either the old rows or the new ones, never a half-built list.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of sections, each with its label, its picture and the title of its first story, as the home
 * page and My Home show them; a tap opens the section. load() fetches the feeds off the UI thread and binds the rows on it.
 */
class SectionRowsAdapter extends RecyclerView.Adapter<SectionRowsAdapter.ViewHolder> {

    /**
     * One section's display data; firstTitle stays null when the feed came back null or empty, and
     * the title view then shows no text.
     */
    private static class Row {
        NewsSection section;
        String firstTitle;
        String imageUrl;
    }

    /**
     * Starts empty, so the list shows no rows until the first load posts its result; it is
     * reassigned only in the posted runnable, never changed in place.
     */
    private List<Row> rows = new ArrayList<>();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;
        final TextView title;

        /**
         * The views are created here in code and added in the order picture, label, title to the
         * vertical layout made by onCreateViewHolder.
         */
        ViewHolder(LinearLayout itemView) {
            super(itemView);
            image = new ImageView(itemView.getContext());
            label = new TextView(itemView.getContext());
            title = new TextView(itemView.getContext());
            itemView.addView(image);
            itemView.addView(label);
            itemView.addView(title);
        }
    }

    /** Fetches each section's first story and picture, then shows the rows on the list's thread. */
    void load(final Context context, final RecyclerView list, final List<NewsSection> sections) {
        // Each call starts its own thread; if two loads overlap, each posts its own list and
        // whichever posts last stays.
        new Thread(() -> {
            final List<Row> loaded = new ArrayList<>();
            for (NewsSection section : sections) {
                Row row = new Row();
                row.section = section;
                List<ContentItem> items = NetworkHelper.getSectionContents(context, section, false);
                if (items != null && !items.isEmpty()) {
                    row.firstTitle = items.get(0).getTitle();
                }
                // The section's own icon URL is used when set; only when it is empty is a picture
                // fetched, and a null or empty result hides the picture.
                row.imageUrl = TextUtils.isEmpty(section.mIconUrl)
                        ? NetworkHelper.getSectionImage(context, section, false) : section.mIconUrl;
                loaded.add(row);
            }
            // The swap and the change notice run together on the UI thread, so getItemCount and
            // onBindViewHolder always agree on the list.
            list.post(() -> {
                rows = loaded;
                notifyDataSetChanged();
            });
        }).start();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout itemView = new LinearLayout(parent.getContext());
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener is set on every bind so that a recycled holder opens the section of
        // the row it now shows.
        Row row = rows.get(position);
        // A tap opens the row's section, as the section menu does.
        holder.itemView.setOnClickListener(v -> SectionSelectorFragment.loadSection(row.section, (Activity) v.getContext()));
        holder.label.setText(row.section.mLabel);
        holder.title.setText(row.firstTitle);
        // Hiding the view for an empty URL keeps a recycled holder from showing the previous row's
        // picture.
        if (TextUtils.isEmpty(row.imageUrl)) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(row.imageUrl, holder.image, Utils.getImageOptions());
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
