/*
 * Media data is rebuilt from app state on every call, with no cache. getLiveItems uses favorite
 * stations when StationsModel has a section and at least one favorite, and otherwise the
 * live-audio sections from SectionHandler. getLiveAudioData puts that list under one browsable
 * group, and the search and lookup methods scan the same list, so results always follow the
 * current favorites.
 */
package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The browse tree shown to Android Auto: the live streams (favorite stations, else the live-audio
 * sections) as one group, built from the data the app has loaded.
 */
public class AndroidAutoDataManager {

    /** Package of Android Auto. */
    public static final String CLIENT_GEARHEAD = "com.google.android.projection.gearhead";
    /** Package of the desktop head unit / media simulator. */
    public static final String CLIENT_GEARHEAD_SIMULATOR = "com.google.android.mediasimulator";
    /**
     * Fixed media ids naming the root and top-parent levels of the browse tree.
     */
    public static final String ROOT = "__AA_ROOT__";
    public static final String TOP_PARENT = "__AA_TOP_PARENT__";

    /**
     * Created on first use in the synchronized getInstance, then reused for the rest of the
     * process.
     */
    private static AndroidAutoDataManager sInstance;

    private final Context mContext;

    private AndroidAutoDataManager(Context context) {
        // Keeps only the application context, so the singleton never holds on to an activity
        // passed in.
        mContext = context.getApplicationContext();
    }

    public static synchronized AndroidAutoDataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidAutoDataManager(context);
        }
        return sInstance;
    }

    /**
     * Groups (browsable items, whose media id is their title) with their playable items; empty
     * when the app has loaded no live streams yet.
     */
    public HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> getLiveAudioData() {
        HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> data = new HashMap<>();
        ArrayList<MediaMetadataCompat> live = getLiveItems();
        if (!live.isEmpty()) {
            // The group's media id and title are both the launcher label, so clients tell the
            // group apart by that text.
            String title = mContext.getString(R.string.launcher_app_label);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(title)
                    .setTitle(title)
                    .build();
            // There is at most one group, so the HashMap's lack of key order does not matter here.
            data.put(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE), live);
        }
        return data;
    }

    /**
     * Items whose title, subtitle or artist contains the query (ignoring case); all items for an
     * empty query.
     */
    public List<MediaMetadataCompat> getMediaMetadataCompatForSearchQuery(String query) {
        List<MediaMetadataCompat> result = new ArrayList<>();
        // Trimmed and lower-cased with the default locale, as contains does with values. A null or
        // blank query becomes empty and matches every item; e.g. " News " becomes "news" and
        // matches the title "Local NEWS".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        for (MediaMetadataCompat item : getLiveItems()) {
            if (q.isEmpty() || contains(item, MediaMetadataCompat.METADATA_KEY_TITLE, q)
                    || contains(item, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, q)
                    || contains(item, MediaMetadataCompat.METADATA_KEY_ARTIST, q)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The item with this media id (or media URI), or null.
     */
    public MediaMetadataCompat getMediaMetadataCompat(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        for (MediaMetadataCompat item : getLiveItems()) {
            // A match on either the media id or the media URI counts, and the first match in list
            // order is returned.
            if (mediaId.equals(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    || mediaId.equals(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(MediaMetadataCompat item, String key, String query) {
        String value = item.getString(key);
        // A missing or empty value never matches; the empty-query case is handled by the caller
        // before this is reached.
        return !TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    private ArrayList<MediaMetadataCompat> getLiveItems() {
        ArrayList<MediaMetadataCompat> items = new ArrayList<>();
        StationsModel stationsModel = StationsModel.getInstance();
        // Favorites are used only when the model exists, has a section and has at least one
        // favorite; otherwise the code falls back to live-audio sections.
        if (stationsModel != null && stationsModel.getSection() != null
                && !stationsModel.getFavoriteStationsList().isEmpty()) {
            for (Station station : stationsModel.getFavoriteStationsList()) {
                // Stations with no Android stream URL are left out of the list.
                if (station.getStreamUrlAndroid() != null) {
                    items.add(AudioAutoStartHelper.stationMetadata(station, stationsModel.getSection()));
                }
            }
            // Returns here even when every favorite lacked a stream URL, giving an empty list
            // rather than falling back to sections.
            return items;
        }
        ArrayList<SectionHandler.NewsSection> sections = SectionHandler.getLiveAudioSections();
        if (sections != null) {
            for (SectionHandler.NewsSection section : sections) {
                // Sections without a URL are left out, and a null section list gives an empty
                // result.
                if (section.mUrl != null) {
                    items.add(AudioAutoStartHelper.sectionMetadata(section));
                }
            }
        }
        return items;
    }
}
