/*
 * Holds configuration values as plain fields behind getters and setters, with no validation,
 * conversion or synchronization. Most values are kept as strings, the network type as a string
 * array, and two values as booleans. Only authoritativeDHCP starts non-null, as "none"; the other
 * string and array fields stay null until set, and gatewayEnabled starts false as the Java
 * default. The setters for detection, marker and network type also write the new value to the
 * debug log.
 */
package com.galdetix.android.overwatchplugin.objects;

import android.util.Log;

import java.util.Arrays;

public class OverWatchConfs {
    private static final String TAG = "OverWatchConfs";
    private String authoritativeDHCP;
    private boolean gatewayEnabled;
    private String locationMode;
    private String[] networkType;
    private String network;
    private String resolutionHeight;
    private String resolutionWidth;
    private String publishState;
    private boolean alertTCPNotificationsEnabledCamera1;
    private String detectionCamera1;
    private String markerCamera1;
    private String fovAlpha1;
    private String fovColor1;

    public OverWatchConfs() {
        this.authoritativeDHCP = "none";
        this.alertTCPNotificationsEnabledCamera1 = false;
    }

    public String getAuthoritativeDHCP() {
        return authoritativeDHCP;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }

    public void setDetectionCamera1(String detectionCamera1) {
        this.detectionCamera1 = detectionCamera1;
        Log.d(TAG, "Detection1 response: " + detectionCamera1);
    }

    public String getDetectionCamera1() {
        return detectionCamera1;
    }

    public void setMarkerCamera1(String markerCamera1) {
        this.markerCamera1 = markerCamera1;
        Log.d(TAG, "Marker1 response: " + markerCamera1);
    }

    public String getMarkerCamera1() {
        return markerCamera1;
    }
    /**
     * The array is stored by reference, so later changes a caller makes to it show through
     * getNetworkType; a null array logs as "null".
     */
    public void setNetworkType(String[] networkType) {
        this.networkType = networkType;
        Log.d(TAG, "Network Type: " + Arrays.toString(networkType));
    }

    public String[] getNetworkType() {
        return networkType;
    }

    public void setFovAlpha1(String fovAlpha1) {
        this.fovAlpha1 = fovAlpha1;
    }

    public void setFovColor1(String fovColor1) {
        this.fovColor1 = fovColor1;
    }

    public String getFovAlpha1() {
        return fovAlpha1;
    }

    public String getFovColor1() {
        return fovColor1;
    }
    /**
     * Height comes first: setResolution("1080", "1920") stores height 1080 and width 1920, and
     * swapping the arguments swaps the values silently, since both are strings.
     */
    public void setResolution(String height, String width) {
        this.resolutionHeight = height;
        this.resolutionWidth = width;
    }
    public String getResolutionHeight() {
        return resolutionHeight;
    }

    public String getResolutionWidth() {
        return resolutionWidth;
    }

    public void setAlertTCPNotificationsEnabledCamera1(boolean alertTCPNotificationsEnabledCamera1) {
        this.alertTCPNotificationsEnabledCamera1 = alertTCPNotificationsEnabledCamera1;
    }

    public boolean getAlertTCPNotificationsEnabledCamera1() {
        return alertTCPNotificationsEnabledCamera1;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setGatewayEnabled(boolean gatewayEnabled) {
        this.gatewayEnabled = gatewayEnabled;
    }

    public boolean getGatewayEnabled() {
        return gatewayEnabled;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getPublishState() {
        return publishState;
    }

    /**
     * No check is made on the value, so passing null replaces the "none" default with null.
     */
    public void setAuthoritativeDHCP(String authoritativeDHCP) {
        this.authoritativeDHCP = authoritativeDHCP;
    }



}
