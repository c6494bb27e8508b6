/*
 * Receives latitude and longitude as strings; LocationManager formats them to eight decimals.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IOnLocationUpdated {
    void onLocationUpdated(String lat, String lon);
}
