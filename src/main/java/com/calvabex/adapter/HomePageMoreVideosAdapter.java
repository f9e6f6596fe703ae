/*
 * Every row is a TextView built in code, with no layout file. The playing index is fixed when the
 * adapter is made, so moving the bold row takes a new adapter. A tap reads the holder's position
 * at click time and passes it to the listener, except for the playing row or a row being removed.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.database.ContentTable.ContentItem;

import java.util.List;

/**
 * The "more videos" list of the home page's video strip: one row per video, the one playing in
 * bold. A tap on another video tells the listener.
 */
public class HomePageMoreVideosAdapter extends RecyclerView.Adapter<HomePageMoreVideosAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row; it is not called for the playing row or for
     * a row with no current position.
     */
    public interface OnVideoSelectionChangedListener {
        void onNewVideoSelected(int position);
    }

    private final Context context;
    private final int playingIndex;
    private final List<ContentItem> videos;
    private final OnVideoSelectionChangedListener listener;

    /**
     * videos may be null, which shows an empty list; a playingIndex outside the list's range makes
     * no row bold.
     */
    public HomePageMoreVideosAdapter(Context context, int playingIndex, List<ContentItem> videos,
                                     OnVideoSelectionChangedListener listener) {
        this.context = context;
        this.playingIndex = playingIndex;
        this.videos = videos;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView title = new TextView(context);
        // Converts 12 dp to pixels for the screen density, e.g. 36 px at density 3.0; the int cast
        // drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        title.setPadding(padding, padding, padding, padding);
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(title);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(videos.get(position).getTitle());
        // Bold or normal is set on every bind, because a recycled view would otherwise keep the
        // bold of the row it showed before.
        holder.title.setTypeface(null, position == playingIndex ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setOnClickListener(v -> {
            // Read at click time, because a position captured at bind can be out of date after
            // inserts or removals; NO_POSITION means the row is being removed.
            int clicked = holder.getAdapterPosition();
            if (clicked != RecyclerView.NO_POSITION && clicked != playingIndex && listener != null) {
                listener.onNewVideoSelected(clicked);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return videos == null ? 0 : videos.size();
    }
}
