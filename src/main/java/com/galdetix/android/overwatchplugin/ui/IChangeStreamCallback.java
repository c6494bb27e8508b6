/*
 * Callback pair for a stream change and for a chosen sensor's metadata.
 */
package com.galdetix.android.overwatchplugin.ui;

import com.galdetix.android.overwatchplugin.objects.SensorMetaData;

public interface IChangeStreamCallback {
    public void onChangeStreamCallback();
    public void onSensorSelected(SensorMetaData sensorMetaData);
}
