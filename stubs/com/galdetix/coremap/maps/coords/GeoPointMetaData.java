// Stand-in for the host map application's GeoPointMetaData (a GeoPoint with where it came from),
// returned by MapView.a(int x, int y).
package com.galdetix.coremap.maps.coords;

/**
 * Wraps the point a screen position resolves to.
 */
public class GeoPointMetaData {

    private final GeoPoint point;

    public GeoPointMetaData(GeoPoint point) {
        this.point = point;
    }

    public GeoPoint get() {
        return point;
    }
}
