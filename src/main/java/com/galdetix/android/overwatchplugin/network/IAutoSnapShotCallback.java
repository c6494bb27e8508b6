/*
 * Callback pair that takes a date-time string when an automatic snapshot finishes or fails.
 */
package com.galdetix.android.overwatchplugin.network;

public interface IAutoSnapShotCallback {
    void onAutoSnapShotDone(String dateTimeString);
    void onAutoSnapShotError(String dateTimeString);
}
