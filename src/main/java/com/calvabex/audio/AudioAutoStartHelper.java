package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

/**
 * The live stream started on app start and by the radio alarm: the app's own station (else the
 * first favorite station) when stations are loaded, else the "liveaudio" section.
 */
public final class AudioAutoStartHelper {

    private AudioAutoStartHelper() {
    }

    /**
     * Metadata of the live stream to start, or null when the app has none.
     */
    public static MediaMetadataCompat getAudioMetaData() {
        StationsModel stationsModel = StationsModel.getInstance();
        if (stationsModel != null && stationsModel.getSection() != null) {
            Station station = stationsModel.getStationForThisApp();
            if (station == null && !stationsModel.getFavoriteStationsList().isEmpty()) {
                station = stationsModel.getFavoriteStationsList().get(0);
            }
            if (station != null && station.getStreamUrlAndroid() != null) {
                return stationMetadata(station, stationsModel.getSection());
            }
        }
        SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection("liveaudio");
        if (section != null && section.mUrl != null) {
            return sectionMetadata(section);
        }
        return null;
    }

    /**
     * Whether live radio starts by itself: the app allows it and the user left it on.
     */
    public static boolean isAutoPlayEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)
                && UserPrefs.isLiveAudioAutoPlayEnabled();
    }

    /**
     * A station's live stream, keyed by its stream URL.
     */
    static MediaMetadataCompat stationMetadata(Station station, SectionHandler.NewsSection section) {
        return stationMetadataBuilder(station, section.mSectionId).build();
    }

    /**
     * The metadata of a station's live stream, keyed by its stream URL, for callers to add to.
     */
    public static MediaMetadataCompat.Builder stationMetadataBuilder(Station station, long sectionId) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // A station with a Triton mount carries the keys the Triton player is built from.
        if (!TextUtils.isEmpty(station.getMount())) {
            builder.putString("MOUNT", station.getMount())
                    .putString("BROADCASTER", station.getBroadcaster())
                    .putString("STATION", station.getCallLettersCurrent());
        }
        return builder
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStreamUrlAndroid())
                .putLong("SECTION_ID", sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.getDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.getDescription())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, station.getStreamUrlAndroid())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.getIconUrl())
                .putString("IS_LIVE", String.valueOf(true))
                .putLong("STATION_WHIZ_ID", station.getWhizId());
    }

    /**
     * A live-audio section's stream, keyed by the section URL.
     */
    public static MediaMetadataCompat sectionMetadata(SectionHandler.NewsSection section) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl)
                .putLong("SECTION_ID", section.mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl)
                .putString("IS_LIVE", String.valueOf(true))
                .build();
    }
}
