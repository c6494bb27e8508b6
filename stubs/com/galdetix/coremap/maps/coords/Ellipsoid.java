// Stand-in for the host map application's Ellipsoid (the earth model the coordinate conversions use).
package com.galdetix.coremap.maps.coords;

/**
 * The earth models MGRSPoint converts on. The MGRS maths (mil.nga:mgrs) works on WGS84 only, so
 * that is the one model there is.
 */
public final class Ellipsoid {

    public static final Ellipsoid WGS_84 = new Ellipsoid();

    private Ellipsoid() {
    }
}
