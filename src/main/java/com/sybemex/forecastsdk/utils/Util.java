/*
 * Helpers shared by the weather library. getStateAbr looks up a case-insensitive US state name in
 * a fixed table and returns its postal abbreviation. Any other name is passed through unchanged.
 */
package com.sybemex.forecastsdk.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers of the weather library.
 */
public final class Util {
    /**
     * Keys are lower-case full names and values are two-letter codes. The map is filled once when
     * the class loads and only read afterwards.
     */
    private static final Map<String, String> STATE_ABBREVIATIONS = new HashMap<>();

    static {
        // 52 entries: the 50 states plus the District of Columbia and Puerto Rico. Every key must
        // stay lower case, because lookups lower-case their input first.
        STATE_ABBREVIATIONS.put("alabama", "AL");
        STATE_ABBREVIATIONS.put("alaska", "AK");
        STATE_ABBREVIATIONS.put("arizona", "AZ");
        STATE_ABBREVIATIONS.put("arkansas", "AR");
        STATE_ABBREVIATIONS.put("california", "CA");
        STATE_ABBREVIATIONS.put("colorado", "CO");
        STATE_ABBREVIATIONS.put("connecticut", "CT");
        STATE_ABBREVIATIONS.put("delaware", "DE");
        STATE_ABBREVIATIONS.put("district of columbia", "DC");
        STATE_ABBREVIATIONS.put("florida", "FL");
        STATE_ABBREVIATIONS.put("georgia", "GA");
        STATE_ABBREVIATIONS.put("hawaii", "HI");
        STATE_ABBREVIATIONS.put("idaho", "ID");
        STATE_ABBREVIATIONS.put("illinois", "IL");
        STATE_ABBREVIATIONS.put("indiana", "IN");
        STATE_ABBREVIATIONS.put("iowa", "IA");
        STATE_ABBREVIATIONS.put("kansas", "KS");
        STATE_ABBREVIATIONS.put("kentucky", "KY");
        STATE_ABBREVIATIONS.put("louisiana", "LA");
        STATE_ABBREVIATIONS.put("maine", "ME");
        STATE_ABBREVIATIONS.put("maryland", "MD");
        STATE_ABBREVIATIONS.put("massachusetts", "MA");
        STATE_ABBREVIATIONS.put("michigan", "MI");
        STATE_ABBREVIATIONS.put("minnesota", "MN");
        STATE_ABBREVIATIONS.put("mississippi", "MS");
        STATE_ABBREVIATIONS.put("missouri", "MO");
        STATE_ABBREVIATIONS.put("montana", "MT");
        STATE_ABBREVIATIONS.put("nebraska", "NE");
        STATE_ABBREVIATIONS.put("nevada", "NV");
        STATE_ABBREVIATIONS.put("new hampshire", "NH");
        STATE_ABBREVIATIONS.put("new jersey", "NJ");
        STATE_ABBREVIATIONS.put("new mexico", "NM");
        STATE_ABBREVIATIONS.put("new york", "NY");
        STATE_ABBREVIATIONS.put("north carolina", "NC");
        STATE_ABBREVIATIONS.put("north dakota", "ND");
        STATE_ABBREVIATIONS.put("ohio", "OH");
        STATE_ABBREVIATIONS.put("oklahoma", "OK");
        STATE_ABBREVIATIONS.put("oregon", "OR");
        STATE_ABBREVIATIONS.put("pennsylvania", "PA");
        STATE_ABBREVIATIONS.put("puerto rico", "PR");
        STATE_ABBREVIATIONS.put("rhode island", "RI");
        STATE_ABBREVIATIONS.put("south carolina", "SC");
        STATE_ABBREVIATIONS.put("south dakota", "SD");
        STATE_ABBREVIATIONS.put("tennessee", "TN");
        STATE_ABBREVIATIONS.put("texas", "TX");
        STATE_ABBREVIATIONS.put("utah", "UT");
        STATE_ABBREVIATIONS.put("vermont", "VT");
        STATE_ABBREVIATIONS.put("virginia", "VA");
        STATE_ABBREVIATIONS.put("washington", "WA");
        STATE_ABBREVIATIONS.put("west virginia", "WV");
        STATE_ABBREVIATIONS.put("wisconsin", "WI");
        STATE_ABBREVIATIONS.put("wyoming", "WY");
    }

    /**
     * Only static helpers, so no instances.
     */
    private Util() {
    }

    /**
     * The postal abbreviation of a US state name, ignoring case, e.g. "Texas" gives "TX" and
     * "District Of Columbia" gives "DC". Other names (and null) are returned unchanged.
     */
    public static String getStateAbr(String stateName) {
        // Null is returned as null, not looked up.
        if (stateName == null)
            return null;
        // Trims spaces and lower-cases with Locale.US, so the device's language cannot change
        // letters (such as the Turkish dotted i). For example, " Texas " becomes "texas", which
        // gives "TX". Only whole names match: "West Virginia" gives "WV", never "VA".
        String abbreviation = STATE_ABBREVIATIONS.get(stateName.trim().toLowerCase(Locale.US));
        // Unknown names come back as given, not trimmed: " Ontario " stays " Ontario ".
        return abbreviation != null ? abbreviation : stateName;
    }
}
