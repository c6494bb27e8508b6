/*
 * Receives notice that a video recording has finished or failed.
 */
package com.galdetix.android.overwatchplugin.simplemjpegview;

public interface IVideoRecordCallback {
    void onVideoRecordingDone();

    void onVideoRecordingError();
}
