/*
 * Labels are TextViews built in code, and the adapter keeps the selection itself. It starts from
 * the constructor's index and changes only when a row is tapped. A tap stores the new index,
 * rebinds the old and new rows so their bold and opacity swap, then calls
 * SectionHandler.loadSection for the tapped subsection. Tapping the selected row, or a row with no
 * position, does nothing.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.List;

/**
 * The horizontal row of a section's subsections on the main screen. The selected one is shown in
 * bold; a tap selects a subsection and loads it.
 */
public class SubSectionsAdapter extends RecyclerView.Adapter<SubSectionsAdapter.ViewHolder> {

    private final List<NewsSection> subsections;
    private final Activity activity;
    /**
     * Not final: changed by taps. A starting value outside the list's range highlights no row
     * until the first tap.
     */
    private int selectedIndex;

    public SubSectionsAdapter(List<NewsSection> subsections, Activity activity, int selectedIndex) {
        this.subsections = subsections;
        this.activity = activity;
        this.selectedIndex = selectedIndex;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(TextView label) {
            super(label);
            this.label = label;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView label = new TextView(activity);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        // Horizontal padding is 12 dp and vertical padding is half of that by integer division,
        // e.g. 24 px wide and 12 px high at density 2.0.
        label.setPadding(padding, padding / 2, padding, padding / 2);
        label.setGravity(Gravity.CENTER);
        // Width wraps the label text and height fills the row, so each label keeps its natural
        // width.
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(label);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NewsSection section = subsections.get(position);
        boolean selected = (position == selectedIndex);
        holder.label.setText(section.mLabel);
        holder.label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // Unselected labels are also faded to 60% opacity. Weight and opacity are set on every
        // bind so a recycled view drops its old styling.
        holder.label.setAlpha(selected ? 1f : 0.6f);
        holder.label.setOnClickListener(v -> {
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION || clicked == selectedIndex) {
                return;
            }
            // The old index is saved before it is overwritten so both rows rebind; notifying only
            // the tapped row would leave the old one bold.
            int previous = selectedIndex;
            selectedIndex = clicked;
            notifyItemChanged(previous);
            notifyItemChanged(clicked);
            // The section is loaded after the selection has been updated, with the second argument
            // false.
            SectionHandler.loadSection(subsections.get(clicked), false);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return subsections == null ? 0 : subsections.size();
    }
}
