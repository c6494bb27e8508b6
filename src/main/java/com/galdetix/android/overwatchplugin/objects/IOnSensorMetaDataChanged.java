/*
 * Listener told, by sensor UID, when a sensor is added, updated or staled.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IOnSensorMetaDataChanged {
    void onSensorAdded(String sensorUID);
    void onSensorUpdated(String sensorUID);
    void onSensorStaled(String sensorUID);
}
