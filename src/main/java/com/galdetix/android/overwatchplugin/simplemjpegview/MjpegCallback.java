package com.galdetix.android.overwatchplugin.simplemjpegview;

/**
 * Receives view state codes; MjpegViewThread reports 3 when no frame arrives.
 */
public interface MjpegCallback {
    /**
     * called whenever the view state changes
     */
    void onStateChange(int state);
}
