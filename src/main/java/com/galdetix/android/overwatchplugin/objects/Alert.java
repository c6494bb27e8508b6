package com.galdetix.android.overwatchplugin.objects;

/**
 * One motion alert line from the board, "uid,callsign,product,event,blocks,duration", kept as its
 * text fields. The callsign is not kept; the feed is found by uid + "spi".
 */
public class Alert {
    private final String uid;
    private final String product;
    private final String event;
    private final String subchunkUid;
    private final String durationNumChunks;

    public Alert(String uid, String product, String event, String subchunkUid, String durationNumChunks) {
        this.uid = uid;
        this.product = product;
        this.event = event;
        this.subchunkUid = subchunkUid;
        this.durationNumChunks = durationNumChunks;
    }

    public String getUid() {
        return uid;
    }

    /**
     * "event_start", "motion_detected" or "event_end"; anything else is discarded by AlertManager.
     */
    public String getEvent() {
        return event;
    }
}
