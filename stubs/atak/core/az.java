// Stand-in for the host map application's sensor field-of-view helper (atak.core.az).
package atak.core;

import com.galdetix.android.maps.MapGroup;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.bd;

/**
 * Draws a sensor's field of view from a marker.
 */
public final class az {

    private az() {
    }

    /**
     * Adds a field of view, UID the marker's UID + "-fov", to the marker's group (the root group
     * when the marker is on no map).
     *
     * @param azimuth degrees from north
     * @param fov     width in degrees
     * @param extent  range in metres
     * @param rgba    colour, each 0..1
     */
    public static bd a(ar marker, float azimuth, float fov, float extent, float[] rgba, boolean visible) {
        bd sensorFov = new bd(marker.getUID() + "-fov", marker, azimuth, fov, extent, rgba, visible);
        MapGroup group = marker.getGroup() != null ? marker.getGroup() : MapView.getMapView().getRootGroup();
        group.addItem(sensorFov);
        return sensorFov;
    }
}
