// Stand-in for the host map application's CameraController (moves the map's camera);
// c_2 is its programmatic part.
package com.galdetix.map;

import com.galdetix.coremap.maps.coords.GeoPoint;

/**
 * Moves the map's camera.
 */
public final class CameraController {

    private CameraController() {
    }

    /**
     * Moves the camera from code. The stand-in has no animation: animate or not, the camera is
     * where it was told at once.
     */
    public static final class c_2 {

        private c_2() {
        }

        /**
         * Pans the map to centre on the point.
         */
        public static void a(MapRenderer3 renderer, GeoPoint point, boolean animate) {
            renderer.lookAt(point);
        }

        /**
         * Zooms the map to a ground sample distance (metres per pixel).
         */
        public static void c(MapRenderer3 renderer, double gsd, boolean animate) {
            renderer.setGsd(gsd);
        }
    }
}
