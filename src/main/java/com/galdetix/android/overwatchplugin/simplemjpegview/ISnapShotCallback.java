/*
 * Receives the capture time stamp when a snapshot is saved or fails.
 */
package com.galdetix.android.overwatchplugin.simplemjpegview;

public interface ISnapShotCallback {
    void onSnapShotDone(String timeStamp);

    void onSnapShotError(String timeStamp);
}
