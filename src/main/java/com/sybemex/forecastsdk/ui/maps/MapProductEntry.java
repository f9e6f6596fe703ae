/*
 * A map product's settings as a Parcelable, so products can travel in intent extras.
 * MapLayersActivity reads them from its extras. The constructor that takes a Parcel reads the
 * fields in exactly the order writeToParcel writes them.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One map product: its code, configuration and name, how it is drawn (transparency, frames,
 * time step in seconds) and where the map pans to when it is selected (-1000 for nowhere).
 */
public class MapProductEntry implements Parcelable {
    public String code;
    public String config;
    public String displayName;
    public int transparency;
    public int futureFrames;
    public int pastFrames;
    public int deltaSeconds;
    /**
     * -1000 lies outside any latitude or longitude, so it cannot be mistaken for a real position.
     */
    public double panLat = -1000.0;
    public double panLon = -1000.0;
    public float zoomLevel = -1;

    public MapProductEntry() {
    }

    /**
     * Reads must match writeToParcel field for field and type for type. Any field added to one
     * must be added to the other in the same position.
     */
    protected MapProductEntry(Parcel in) {
        code = in.readString();
        config = in.readString();
        displayName = in.readString();
        transparency = in.readInt();
        futureFrames = in.readInt();
        pastFrames = in.readInt();
        deltaSeconds = in.readInt();
        panLat = in.readDouble();
        panLon = in.readDouble();
        zoomLevel = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed: Parcel writes a null marker and readString gives null back.
        dest.writeString(code);
        dest.writeString(config);
        dest.writeString(displayName);
        dest.writeInt(transparency);
        dest.writeInt(futureFrames);
        dest.writeInt(pastFrames);
        dest.writeInt(deltaSeconds);
        dest.writeDouble(panLat);
        dest.writeDouble(panLon);
        dest.writeFloat(zoomLevel);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this field by reflection to rebuild entries, for instance in
     * getParcelableArray.
     */
    public static final Creator<MapProductEntry> CREATOR = new Creator<MapProductEntry>() {
        @Override
        public MapProductEntry createFromParcel(Parcel in) {
            return new MapProductEntry(in);
        }

        @Override
        public MapProductEntry[] newArray(int size) {
            return new MapProductEntry[size];
        }
    };
}
