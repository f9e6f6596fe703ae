package com.calvabex.stations;

import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio stations of the app: all stations, the user's favorites, the app's own station and
 * the live-audio section they play in. There is an instance only once a stations list has been
 * loaded (setInstance); until then getInstance() returns null.
 */
public class StationsModel {

    private static StationsModel sInstance;

    private final SectionHandler.NewsSection mSection;
    private final ArrayList<Station> mStations;
    private final ArrayList<Station> mFavoriteStations;
    private final long mAppStationWhizId;
    private final boolean mUseTritonPlayer;

    public StationsModel(SectionHandler.NewsSection section, List<Station> stations,
                         List<Station> favoriteStations, long appStationWhizId, boolean useTritonPlayer) {
        mSection = section;
        mStations = stations != null ? new ArrayList<>(stations) : new ArrayList<>();
        mFavoriteStations = favoriteStations != null ? new ArrayList<>(favoriteStations) : new ArrayList<>();
        mAppStationWhizId = appStationWhizId;
        mUseTritonPlayer = useTritonPlayer;
    }

    /**
     * The stations of the server's list: {"section": {"section_id", "label"}, "use_triton_player",
     * "app_station_id", "stations": [...]}, a station with "favorite" true being a favorite. They
     * play in the app's live-audio section, else in the section the list names.
     */
    public static StationsModel fromJson(JSONObject json) {
        SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection("liveaudio");
        JSONObject sectionJson = json.optJSONObject("section");
        if (section == null && sectionJson != null) {
            section = new SectionHandler.NewsSection();
            section.mSectionId = sectionJson.optInt("section_id");
            section.mLabel = sectionJson.optString("label");
            section.mAType = "liveaudio";
            section.mSectionType = SectionHandler.SectionType.LIVEAUDIO.code;
        }
        List<Station> stations = new ArrayList<>();
        List<Station> favorites = new ArrayList<>();
        JSONArray list = json.optJSONArray("stations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                Station station = Station.fromJson(item);
                stations.add(station);
                if (item.optBoolean("favorite")) {
                    favorites.add(station);
                }
            }
        }
        return new StationsModel(section, stations, favorites, json.optLong("app_station_id"),
                json.optBoolean("use_triton_player"));
    }

    /**
     * The loaded stations, or null when none were loaded.
     */
    public static synchronized StationsModel getInstance() {
        return sInstance;
    }

    public static synchronized void setInstance(StationsModel model) {
        sInstance = model;
    }

    /**
     * The stations as loaded now, without waiting for a refresh.
     */
    public StationsModel getStationsListImmediate() {
        return this;
    }

    /**
     * Whether live streams of these stations play through Triton's player.
     */
    public boolean canUseTritonPlayer() {
        return mUseTritonPlayer;
    }

    /**
     * The live-audio section the stations play in.
     */
    public SectionHandler.NewsSection getSection() {
        return mSection;
    }

    /**
     * All the stations, in the server's order.
     */
    public ArrayList<Station> getStationsList() {
        return mStations;
    }

    public ArrayList<Station> getFavoriteStationsList() {
        return mFavoriteStations;
    }

    /**
     * The app's own station, or null.
     */
    public Station getStationForThisApp() {
        return getStation(mAppStationWhizId);
    }

    /**
     * The station with this id, or null.
     */
    public Station getStation(long whizId) {
        for (Station station : mStations) {
            if (station.getWhizId() == whizId) {
                return station;
            }
        }
        for (Station station : mFavoriteStations) {
            if (station.getWhizId() == whizId) {
                return station;
            }
        }
        return null;
    }

    /**
     * The station with this id given as text (as in push messages), or null.
     */
    public Station getStation(String stationId) {
        if (stationId == null) {
            return null;
        }
        try {
            return getStation(Long.parseLong(stationId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
