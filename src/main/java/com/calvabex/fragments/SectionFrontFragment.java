package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * List of the current section's stories, shown in the section front's list container.
 * Pulling the list down asks the activity to refresh when it implements
 * SwipeRefreshLayout.OnRefreshListener. A tap on a story, or on its share button, goes to the
 * activity's View.OnClickListener with the story's index in the content list as the view's tag.
 * A loaded section without stories (its feed failed and nothing is stored) shows a message.
 */
public class SectionFrontFragment extends PullToRefreshListFragment {

    private final StoryAdapter adapter = new StoryAdapter();
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.addView(super.onCreateView(inflater, container, savedInstanceState));
        recyclerView().setAdapter(adapter);
        emptyView = new TextView(requireContext());
        emptyView.setText(R.string.no_stories);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateSection();
    }

    /**
     * Shows the content of the current section (SectionContentModel). Must run on the UI thread.
     */
    public void updateSection() {
        ArrayList<ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        adapter.setItems(contentList);
        if (emptyView != null) {
            emptyView.setVisibility(contentList != null && contentList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * May be called off the UI thread; the change is posted to the view.
     */
    public void setLoading(boolean loading) {
        postRefreshing(loading);
    }

    private class StoryAdapter extends ContentAdapter<StoryAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView time;
            final View share;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.storyImage);
                title = itemView.findViewById(R.id.storyTitle);
                time = itemView.findViewById(R.id.storyTime);
                share = itemView.findViewById(R.id.share);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_front_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ContentItem item = items.get(position);
            holder.title.setText(item.getTitle());
            holder.time.setText(ArticleTimeStamp.getTimeStamp(holder.itemView.getContext(), item.getPubDate(), false));
            if (TextUtils.isEmpty(item.getIconPath())) {
                holder.image.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(item.getIconPath(), holder.image, Utils.getImageOptions());
            }
            View.OnClickListener listener = getActivity() instanceof View.OnClickListener
                    ? (View.OnClickListener) getActivity() : null;
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(listener);
            holder.share.setTag(position);
            holder.share.setOnClickListener(listener);
        }
    }
}
