/*
 * Single callback that reports a manual recording stop, passing an integer state.
 */
package com.galdetix.android.overwatchplugin.network;

public interface IManualStopRecordingCallback {
    void onManualStopRecordingCallback(int state);
}
