// Stand-in for the host map application's map renderer (MapView.getRenderer3()): the map's
// camera and its projection between screen pixels and positions.
package com.galdetix.map;

import android.graphics.PointF;
import android.view.View;

import com.galdetix.coremap.maps.coords.GeoPoint;

/**
 * A flat (equirectangular) view: the focus point sits at the centre of the map view and one
 * pixel covers gsd metres on the ground.
 */
public class MapRenderer3 {

    private static final double METRES_PER_DEGREE = 111320.0;

    private final View mapView;
    private GeoPoint focus = new GeoPoint(0, 0);
    private double gsd = 10.0;

    public MapRenderer3(View mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on the point.
     */
    void lookAt(GeoPoint point) {
        focus = point;
        mapView.postInvalidate();
    }

    /**
     * Sets the ground sample distance (metres per pixel).
     */
    void setGsd(double gsd) {
        this.gsd = gsd;
        mapView.postInvalidate();
    }

    /**
     * The position under a screen pixel of the map view.
     */
    public GeoPoint inverse(float x, float y) {
        double latitude = focus.getLatitude() - (y - mapView.getHeight() / 2.0) * gsd / METRES_PER_DEGREE;
        double longitude = focus.getLongitude()
                + (x - mapView.getWidth() / 2.0) * gsd / metresPerDegreeLongitude();
        return new GeoPoint(latitude, longitude);
    }

    /**
     * The screen pixel of the map view a position falls on.
     */
    public PointF forward(GeoPoint point) {
        float x = (float) (mapView.getWidth() / 2.0
                + (point.getLongitude() - focus.getLongitude()) * metresPerDegreeLongitude() / gsd);
        float y = (float) (mapView.getHeight() / 2.0
                - (point.getLatitude() - focus.getLatitude()) * METRES_PER_DEGREE / gsd);
        return new PointF(x, y);
    }

    /**
     * Metres to pixels at the current zoom.
     */
    public float pixels(double metres) {
        return (float) (metres / gsd);
    }

    private double metresPerDegreeLongitude() {
        return METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(focus.getLatitude())), 1e-6);
    }
}
