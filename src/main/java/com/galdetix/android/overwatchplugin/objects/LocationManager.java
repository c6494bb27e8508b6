package com.galdetix.android.overwatchplugin.objects;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.text.DecimalFormat;

/**
 * Process-wide singleton that polls the self marker and pushes its position to at most one
 * registered callback.
 */
public class LocationManager {
    private static final String TAG = "LocationManager";

    private MapView mapView;
    private Context pluginContext;
    private Resources resources;
    private static LocationManager instance;
    String selfLat, selfLon;
    GeoPoint selfPosition;
    IOnLocationUpdated callback;
    private final Handler locationHandler;
    private DecimalFormat df;

    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }
    private LocationManager() {
        // Handler binds to the looper of the thread that first calls getInstance, so that thread
        // needs one, and polling runs there.
        locationHandler = new Handler();
        // Always eight decimals, e.g. 12.3 becomes "12.30000000"; the separator follows the
        // default locale.
        df = new DecimalFormat("0.00000000");
    }

    /**
     * Reads on a worker thread and fills the fields when it finishes, so a poll may still report
     * the values from an earlier read. The fields are filled on the polling thread, which reads
     * them, as one read's pair.
     */
    private void getLocation() {
        new Thread(new Runnable() {
            public void run() {
                final GeoPoint position = mapView.getSelfMarker().getPoint();
                final String lat = df.format(position.getLatitude());
                final String lon = df.format(position.getLongitude());
                locationHandler.post(new Runnable() {
                    public void run() {
                        selfPosition = position;
                        selfLat = lat;
                        selfLon = lon;
                    }
                });
            }
        }).start();
    }

    /**
     * Call before polling starts, since getLocation reads mapView; the first poll runs one second
     * later.
     */
    public void init(Resources resources, Context pluginContext, MapView mapView) {
        this.resources = resources;
        this.pluginContext = pluginContext;
        this.mapView = mapView;
        startLocationRunnable();
    }

    private void startLocationRunnable() {
        // A second init restarts the polling rather than adding another loop.
        locationHandler.removeCallbacks(locationRunnable);
        locationHandler.postDelayed(locationRunnable, 1000);
    }

    /**
     * Keeps one callback only; a new registration replaces the old one, and null is ignored.
     */
    public void registerLocationCallback(IOnLocationUpdated callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    /**
     * Clears the stored callback whichever non-null instance is passed.
     */
    public void unregisterLocationCallback(IOnLocationUpdated callback) {
        if (callback != null) {
            this.callback = null;
        }
    }

    private final Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            getLocation();
            // Nothing is reported before the first read has finished.
            if (callback != null && selfLat != null) {
                callback.onLocationUpdated(selfLat, selfLon);
            }
            // Reschedules itself every 500 ms; only a new init takes it off the handler.
            locationHandler.postDelayed(this, 500);
        }
    };

}
