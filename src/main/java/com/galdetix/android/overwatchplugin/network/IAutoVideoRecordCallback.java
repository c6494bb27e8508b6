/*
 * Callback pair, with no arguments, for when automatic video recording finishes or fails.
 */
package com.galdetix.android.overwatchplugin.network;

public interface IAutoVideoRecordCallback {
    void onAutoVideoRecordingDone();
    void onAutoVideoRecordingError();
}
