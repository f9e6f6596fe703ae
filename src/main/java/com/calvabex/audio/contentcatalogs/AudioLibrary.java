package com.calvabex.audio.contentcatalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.database.ContentTable;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The in-memory catalogue of the audio the app offers to play now, in the order added. Items are
 * keyed by their media id, which is the URL they play.
 */
public class AudioLibrary {

    private static final String ROOT = "root";

    private static AudioLibrary sInstance;

    private final LinkedHashMap<String, MediaMetadataCompat> mAudioItems = new LinkedHashMap<>();

    private AudioLibrary() {
    }

    public static synchronized AudioLibrary getInstance() {
        if (sInstance == null) {
            sInstance = new AudioLibrary();
        }
        return sInstance;
    }

    public String getRoot() {
        return ROOT;
    }

    public synchronized void clear() {
        mAudioItems.clear();
    }

    /**
     * The catalogue as playable items.
     */
    public synchronized List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaMetadataCompat metadata : mAudioItems.values()) {
            result.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    /**
     * The item with this media id, else the first one with this media URI; null when none.
     */
    public synchronized MediaMetadataCompat getMetadata(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        MediaMetadataCompat metadata = mAudioItems.get(mediaId);
        if (metadata == null) {
            for (MediaMetadataCompat item : mAudioItems.values()) {
                if (mediaId.equals(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
                    return item;
                }
            }
        }
        return metadata;
    }

    /**
     * Adds the item; an item with the same media id is replaced. Items without a media id are
     * ignored.
     */
    public synchronized void addAudioItem(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (!TextUtils.isEmpty(mediaId)) {
            mAudioItems.put(mediaId, metadata);
        }
    }

    /**
     * Adds a story's audio (podcast episode) of a section. It plays the story's first "media"
     * entry, else the story's URI.
     */
    public void addAudioItem(SectionHandler.NewsSection section, ContentTable.ContentItem item) {
        if (section == null || item == null) {
            return;
        }
        String url = null;
        if (item.getMediaCount() > 0) {
            try {
                JSONArray media = new JSONArray(item.getMediaList());
                if (media.length() > 0 && !media.isNull(0)) {
                    url = media.getJSONObject(0).optString("media");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            url = item.getUri();
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String art = !TextUtils.isEmpty(item.getIconPath()) ? item.getIconPath() : section.mIconUrl;
        addAudioItem(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putLong("SECTION_ID", section.mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, section.mLabel)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getAuthor())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, art)
                .putString("IS_LIVE", String.valueOf(false))
                .build());
    }

    /**
     * Adds a station's live stream. With noPreroll the item carries "NoPreroll" = 1, so no
     * pre-roll ad is played before it.
     */
    public void addAudioItem(Station station, boolean noPreroll) {
        if (station == null || TextUtils.isEmpty(station.getStreamUrlAndroid())) {
            return;
        }
        SectionHandler.NewsSection section = StationsModel.getInstance() != null
                ? StationsModel.getInstance().getSection() : null;
        addAudioItem(AudioAutoStartHelper.stationMetadataBuilder(station,
                        section != null ? section.mSectionId : 0)
                .putLong("NoPreroll", noPreroll ? 1 : 0)
                .build());
    }

    /**
     * Adds a live-audio section's stream (the section URL).
     */
    public void addLiveAudioSection(SectionHandler.NewsSection section) {
        if (section == null || TextUtils.isEmpty(section.mUrl)) {
            return;
        }
        addAudioItem(AudioAutoStartHelper.sectionMetadata(section));
    }
}
