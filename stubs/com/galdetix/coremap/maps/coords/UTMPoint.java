// Stand-in for the host map application's UTMPoint (a UTM position), backed by mil.nga:mgrs.
package com.galdetix.coremap.maps.coords;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.utm.UTM;

/**
 * A UTM zone, hemisphere, easting and northing.
 */
public class UTMPoint {

    private UTM utm;

    UTMPoint(UTM utm) {
        this.utm = utm;
    }

    void set(UTM utm) {
        this.utm = utm;
    }

    public GeoPoint toGeoPoint() {
        Point point = utm.toPoint();
        return new GeoPoint(point.getLatitude(), point.getLongitude());
    }
}
