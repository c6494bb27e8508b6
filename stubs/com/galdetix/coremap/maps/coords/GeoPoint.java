// Stand-in for the host map application's GeoPoint (a latitude/longitude position in degrees).
package com.galdetix.coremap.maps.coords;

/**
 * A position in decimal degrees, WGS84.
 */
public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
