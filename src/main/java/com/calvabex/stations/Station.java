/*
 * Holds one radio station of the server's list. fromJson fills every field from a JSON object; the
 * getters and setters then read and replace the fields one at a time. Missing text keys become
 * null rather than empty text. Genres are kept as a list and shown joined into one string. Mount
 * and broadcaster have no setters, so only fromJson sets them.
 */
package com.calvabex.stations;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One radio station of the stations list.
 */
public class Station {

    private long whizId;
    private String handleId;
    private String callLettersCurrent;
    private String displayName;
    private String description;
    private String location;
    /**
     * Starts empty and setGenresList replaces null with an empty list, so getGenresListAsString
     * never sees null.
     */
    private List<String> genresList = new ArrayList<>();
    private String streamUrlAndroid;
    private String iconUrl;
    private String mount;
    private String broadcaster;

    /**
     * A station of the server's stations list; "mount" and "broadcaster" are set for stations
     * that stream through Triton.
     */
    public static Station fromJson(JSONObject json) {
        Station station = new Station();
        // optLong gives 0 when whiz_id is missing or not a number, so such stations all share id
        // 0.
        station.whizId = json.optLong("whiz_id");
        // The null fallback makes a missing key give null instead of empty text; the same holds
        // for the other text fields below.
        station.handleId = json.optString("handle_id", null);
        station.callLettersCurrent = json.optString("call_letters", null);
        station.displayName = json.optString("display_name", null);
        station.description = json.optString("description", null);
        station.location = json.optString("location", null);
        JSONArray genres = json.optJSONArray("genres");
        // The null check is in the loop condition, so a missing or non-array "genres" just leaves
        // the list empty.
        for (int i = 0; genres != null && i < genres.length(); i++) {
            // optString turns a non-string entry into its text, so a number 5 becomes "5".
            station.genresList.add(genres.optString(i));
        }
        station.streamUrlAndroid = json.optString("stream_url_android", null);
        station.iconUrl = json.optString("icon_url", null);
        station.mount = json.optString("mount", null);
        station.broadcaster = json.optString("broadcaster", null);
        return station;
    }

    public long getWhizId() {
        return whizId;
    }

    public void setWhizId(long whizId) {
        this.whizId = whizId;
    }

    public String getHandleId() {
        return handleId;
    }

    public void setHandleId(String handleId) {
        this.handleId = handleId;
    }

    public String getCallLettersCurrent() {
        return callLettersCurrent;
    }

    public void setCallLettersCurrent(String callLettersCurrent) {
        this.callLettersCurrent = callLettersCurrent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setGenresList(List<String> genresList) {
        // Copies the caller's list, so later changes to it don't reach this station; null becomes
        // an empty list.
        this.genresList = genresList != null ? new ArrayList<>(genresList) : new ArrayList<>();
    }

    /**
     * The genres joined with ", "; empty when there are none.
     */
    public String getGenresListAsString() {
        // For example ["News", "Talk"] gives "News, Talk", and one genre gives just its name.
        return TextUtils.join(", ", genresList);
    }

    public String getStreamUrlAndroid() {
        return streamUrlAndroid;
    }

    public void setStreamUrlAndroid(String streamUrlAndroid) {
        this.streamUrlAndroid = streamUrlAndroid;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMount() {
        return mount;
    }

    public String getBroadcaster() {
        return broadcaster;
    }
}
