/*
 * Holds one publication as a value that cannot change: every field is final and set once in the
 * constructor, and the getters only read them back, so one instance can be shared without copying.
 */
package com.calvabex.model;

/**
 * A publication of the publication list: id, name, place and its images.
 */
public class Paper {

    private final int pubId;
    private final String name;
    private final String city;
    private final String state;
    private final double latitude;
    private final double longitude;
    private final String splashScreen;
    private final String logo;
    private final String icon;

    /**
     * Arguments are stored in the order given without any check, so a null string stays null and
     * is returned as is by its getter.
     */
    public Paper(int pubId, String name, String city, String state, double latitude, double longitude,
                 String splashScreen, String logo, String icon) {
        this.pubId = pubId;
        this.name = name;
        this.city = city;
        this.state = state;
        this.latitude = latitude;
        this.longitude = longitude;
        this.splashScreen = splashScreen;
        this.logo = logo;
        this.icon = icon;
    }

    public int getPubId() {
        return pubId;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getSplashScreen() {
        return splashScreen;
    }

    public String getLogo() {
        return logo;
    }

    public String getIcon() {
        return icon;
    }
}
