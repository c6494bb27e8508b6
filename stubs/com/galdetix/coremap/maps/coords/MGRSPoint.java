// Stand-in for the host map application's MGRSPoint (an MGRS grid reference); the conversions
// are handed to mil.nga:mgrs (mil.nga.mgrs.MGRS).
package com.galdetix.coremap.maps.coords;

import java.text.ParseException;
import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

/**
 * An MGRS reference at one metre precision. toString gives the 15-character form: two-digit
 * zone, band letter, two square letters, five-digit easting and five-digit northing, e.g.
 * "18SUJ2339407395".
 */
public class MGRSPoint {

    private MGRS mgrs;

    public MGRSPoint(double latitude, double longitude) {
        this.mgrs = MGRS.from(Point.point(longitude, latitude));
    }

    private MGRSPoint(MGRS mgrs) {
        this.mgrs = mgrs;
    }

    /**
     * Reads a reference from its parts: grid zone designator ("18S"), 100 km square ("UJ"),
     * easting and northing digits. The result is written into {@code result} when one is given,
     * else into a new point.
     *
     * @throws IllegalArgumentException when the parts are no MGRS reference
     */
    public static MGRSPoint decode(String gridZone, String square, String easting, String northing,
            Ellipsoid ellipsoid, MGRSPoint result) {
        MGRS parsed;
        try {
            parsed = MGRS.parse(gridZone + square + easting + northing);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an MGRS reference: " + gridZone + square + easting + northing, e);
        }
        if (result == null) {
            return new MGRSPoint(parsed);
        }
        result.mgrs = parsed;
        return result;
    }

    /**
     * The same position in UTM, written into {@code result} when one is given, else into a new
     * point.
     */
    public UTMPoint toUTMPoint(UTMPoint result) {
        if (result == null) {
            return new UTMPoint(mgrs.toUTM());
        }
        result.set(mgrs.toUTM());
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d%c%c%c%05d%05d", mgrs.getZone(), mgrs.getBand(),
                mgrs.getColumn(), mgrs.getRow(), mgrs.getEasting(), mgrs.getNorthing());
    }
}
