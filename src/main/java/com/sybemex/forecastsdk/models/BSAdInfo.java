package com.sybemex.forecastsdk.models;

/**
 * One ad unit shown on the forecast pages: its network key and its size, e.g. "320x50".
 */
public class BSAdInfo {
    private final String adNetworkKey;
    private final String adSize;

    public BSAdInfo(String adNetworkKey, String adSize) {
        this.adNetworkKey = adNetworkKey;
        this.adSize = adSize;
    }

    public String getAdNetworkKey() {
        return adNetworkKey;
    }

    public String getAdSizeAsString() {
        return adSize;
    }
}
