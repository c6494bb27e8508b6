package com.galdetix.android.overwatchplugin.network;

/**
 * Listener for detected motion and for the start and end of events.
 */
public interface IMotionAlerts {
    /**
     * Called when motion is detected
     */
    void onMotionDetected();

    /**
     * Called when an event has started
     */
    void onEventStarted();

    /**
     * Called when an event has ended
     */
    void onEventEnded();
}
