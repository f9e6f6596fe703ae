package com.calvabex.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.DownloadUtils;

import java.util.Set;

/**
 * List of an audio section, shown in the section front's list container.
 * Pulling the list down asks the activity to refresh when it implements
 * SwipeRefreshLayout.OnRefreshListener. Tapping an episode asks the activity to play it; its
 * download button has the system download manager fetch it into the Downloads folder, and
 * DownloadsBroadcastReceiver finishes the download from the queue entry kept here.
 */
public class AudioSectionFrontFragment extends PullToRefreshListFragment {

    private final AudioAdapter adapter = new AudioAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView().setAdapter(adapter);
        loadSectionContent();
        return root;
    }

    /**
     * Shows the audio items of the current section (SectionContentModel).
     */
    public void loadSectionContent() {
        adapter.setItems(SectionContentModel.getInstance().getContentList());
    }

    /**
     * The list, so that the activity can refresh its adapter after downloads change.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView();
    }

    /**
     * May be called off the UI thread; the change is posted to the view.
     */
    public void setLoading(boolean loading) {
        postRefreshing(loading);
    }

    /**
     * Queues the download of the item's audio and records it in the download queue.
     */
    private void download(ContentItem item) {
        String fileName = Uri.parse(item.getUri()).getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getUri()))
                .setTitle(item.getTitle())
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadUtils entry = new DownloadUtils();
        entry.setDownloadId(manager.enqueue(request));
        entry.setFileName(fileName);
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(requireContext());
        Set<String> queue = prefs.getDownloadQueue();
        queue.add(entry.toJSON());
        prefs.setDownloadQueue(queue);
    }

    private class AudioAdapter extends ContentAdapter<AudioAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView description;
            final View download;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.audioTitle);
                description = itemView.findViewById(R.id.audioDescription);
                download = itemView.findViewById(R.id.ivDownload);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_section_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ContentItem item = items.get(position);
            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());
            holder.download.setActivated(AudioDownloadsModel.getInstance().isDownloaded(item.getUri()));
            holder.download.setOnClickListener(v -> {
                if (!v.isActivated()) {
                    download(item);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                if (getActivity() instanceof SectionFrontActivity) {
                    ((SectionFrontActivity) getActivity()).sendPlaybackRequest(item, false);
                }
            });
        }
    }
}
