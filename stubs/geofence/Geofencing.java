// Stand-in for geofencing (a location service that watches the fences the publisher's geofence
// server lists), which can't run here: it keeps the service URL it was started with and watches
// no fences.
package geofence;

public final class Geofencing {

    private static String serviceUrl;

    private Geofencing() {
    }

    /** Starts watching the fences of the service at the URL; an empty URL stops it. */
    public static void start(String url) {
        serviceUrl = url == null || url.isEmpty() ? null : url;
    }

    /** The URL of the service being watched, or null when geofencing is off. */
    public static String getServiceUrl() {
        return serviceUrl;
    }
}
