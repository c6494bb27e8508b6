/*
 * Holds one sensor's reported values as strings, together with local timestamps and flags. The
 * short constructor creates an entry with isHandJam true and a generated UID, while the full
 * constructor takes every reported field. updateValues later overwrites the reported fields from a
 * newer object, clears isStale and restamps both times from the local clock, while the locally set
 * state is kept. Nothing is synchronized, so reads and updates made from different threads need
 * outside coordination.
 */
package com.galdetix.android.overwatchplugin.objects;

import android.util.Log;

import java.util.UUID;

public class SensorMetaData {
    private static final String TAG = "SensorMetaData";
    /**
     * Every reported string starts as "Unknown", so an unset field reads as that text rather than
     * null; setters and updateValues can still store null.
     */
    private String sensorUID="Unknown";
    private String sensorType="Unknown";
    private String sensorTime="Unknown";
    private String sensorStart="Unknown";
    private String sensorStale="Unknown";
    private String pointLat="Unknown";
    private String pointLon="Unknown";
    private String pointHae="Unknown";
    private String pointCe="Unknown";
    private String pointLe="Unknown";
    private String contactCallsign="Unknown";
    private String azimuth="Unknown";
    private String videoUID="Unknown";
    private String videoProtocol="Unknown";
    private String videoAlias="Unknown";
    private String videoAddress="Unknown";
    private String connectionEntryUID="Unknown";
    private String videoPort="Unknown";
    /**
     * Starts at 0 and holds whatever the caller passes to a constructor, but updateValues replaces
     * it with the local clock time.
     */
    private long sensorReceivedTime = 0;
    /**
     * Local arrival time in milliseconds from System.currentTimeMillis; the short constructor
     * leaves it at 0.
     */
    private long receivedTime;
    private boolean isAlerting = false;
    /**
     * Subscription is on by default with both constructors.
     */
    private boolean isSubscribed = true;
    /**
     * False by default; setStale sets it and updateValues clears it.
     */
    private boolean isStale;
    /**
     * True unless the full constructor or setHandJam clears it.
     */
    private boolean isHandJam = true;
    /**
     * Null until setLastTargetUID is called, unlike the "Unknown" defaults above.
     */
    private String lastTargetUID;
    /**
     * Starts as "default"; updateValues keeps whatever has been set here.
     */
    private String alertAudioFileName = "default";
    private boolean isRecording = false;

    /**
     * Short constructor: isHandJam stays true, the UID is a random UUID plus "-overwatch", and
     * sensorReceivedTime is the caller's. Fields not passed stay "Unknown".
     */
    public SensorMetaData(String callsign, String videoAddress, String videoPort, long sensorReceivedTime) {
        // A 36-character UUID string followed by the 10-character "-overwatch" gives a
        // 46-character UID.
        this.sensorUID = UUID.randomUUID().toString() + "-overwatch";
        this.contactCallsign = callsign;
        this.videoAddress = videoAddress;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
    }

    /**
     * Copies every reported field from msd, its UID included, so an entry whose UID ends in
     * "-overwatch" takes on msd's UID instead. isAlerting, isSubscribed, isHandJam, isRecording,
     * lastTargetUID and alertAudioFileName are not copied. A null msd throws a
     * NullPointerException at the first getter call, after receivedTime and isStale have already
     * changed.
     */
    public void updateValues(SensorMetaData msd) {
        // The time is read once and reused below, so receivedTime and sensorReceivedTime end up
        // with the same value.
        receivedTime = System.currentTimeMillis();
        // Only logs when the entry was stale; after any update the flag is false.
        if (isStale) {
            Log.d(TAG, "Received Update, No Longer Stale");
            isStale = false;
        }
        sensorUID = msd.getSensorUID();
        sensorType = msd.getSensorType();
        sensorTime = msd.getSensorTime();
        sensorStart = msd.getSensorStart();
        sensorStale = msd.getSensorStale();
        pointLat = msd.getPointLat();
        pointLon = msd.getPointLon();
        pointHae = msd.getPointHae();
        pointCe = msd.getPointCe();
        pointLe = msd.getPointLe();
        contactCallsign = msd.getContactCallsign();
        azimuth = msd.getAzimuth();
        videoUID = msd.getVideoUID();
        videoProtocol = msd.getVideoProtocol();
        videoAlias = msd.getVideoAlias();
        videoAddress = msd.getVideoAddress();
        connectionEntryUID = msd.getConnectionEntryUID();
        videoPort = msd.getVideoPort();
        // msd's own sensorReceivedTime is dropped, and both times now equal the clock reading from
        // above; for example, a caller's value of 0 becomes the current millisecond time.
        sensorReceivedTime = receivedTime;
    }

    /**
     * Full constructor: clears isHandJam, stamps receivedTime from the local clock and keeps the
     * caller's sensorReceivedTime. isStale starts false.
     */
    public SensorMetaData(String uid, String cottype, String time, String start, String stale, String lat, String lon, String hae, String ce, String le, String callsign, String azimuth, String videoUID, String videoProtocol, String videoAlias, String videoAddress, String connectionEntryUID, String videoPort, long sensorReceivedTime) {
        this.isHandJam = false;
        this.sensorUID = uid;
        this.sensorType = cottype;
        this.sensorTime = time;
        this.sensorStart = start;
        this.sensorStale = stale;
        this.pointLat = lat;
        this.pointLon = lon;
        this.pointHae = hae;
        this.pointCe = ce;
        this.pointLe = le;
        this.contactCallsign = callsign;
        this.azimuth = azimuth;
        this.videoUID = videoUID;
        this.videoProtocol = videoProtocol;
        this.videoAlias = videoAlias;
        this.videoAddress = videoAddress;
        this.connectionEntryUID = connectionEntryUID;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
        // Stamped at construction, so a new object's receivedTime is its creation time, not the
        // sensor's own report time.
        this.receivedTime = System.currentTimeMillis();
    }

    public String getAlertAudioFileName() {
        return alertAudioFileName;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getConnectionEntryUID() {
        return connectionEntryUID;
    }

    public String getContactCallsign() {
        return contactCallsign;
    }

    public String getLastTargetUID() {
        return lastTargetUID;
    }

    public String getPointCe() {
        return pointCe;
    }

    public String getPointHae() {
        return pointHae;
    }

    public String getPointLat() {
        return pointLat;
    }

    public String getPointLe() {
        return pointLe;
    }

    public String getPointLon() {
        return pointLon;
    }

    public long getReceivedTime() {
        return receivedTime;
    }
    public long getSensorReceivedTime() {
        return sensorReceivedTime;
    }

    public String getSensorStale() {
        return sensorStale;
    }

    public String getSensorStart() {
        return sensorStart;
    }

    public String getSensorTime() {
        return sensorTime;
    }

    public String getSensorType() {
        return sensorType;
    }

    public String getSensorUID() {
        return sensorUID;
    }

    public String getVideoAddress() {
        return videoAddress;
    }

    public String getVideoAlias() {
        return videoAlias;
    }

    public String getVideoPort() {
        return videoPort;
    }

    public String getVideoProtocol() {
        return videoProtocol;
    }

    public String getVideoUID() {
        return videoUID;
    }

    public boolean isAlerting() {
        return isAlerting;
    }

    public boolean isHandJam() {
        return isHandJam;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isStale() {
        return isStale;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setAlertAudioFileName(String alertAudioFileName) {
        this.alertAudioFileName = alertAudioFileName;
    }

    /**
     * Survives updateValues; only this setter changes the flag.
     */
    public void setAlerting(boolean isAlerting) {
        this.isAlerting = isAlerting;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public void setConnectionEntryUID(String connectionEntryUID) {
        this.connectionEntryUID = connectionEntryUID;
    }

    public void setContactCallsign(String contactCallsign) {
        this.contactCallsign = contactCallsign;
    }

    /**
     * A true value set here on a fully constructed entry survives updateValues, which never
     * touches this flag.
     */
    public void setHandJam(boolean handJam) {
        isHandJam = handJam;
    }

    public void setLastTargetUID(String lastTargetUID) {
        this.lastTargetUID = lastTargetUID;
    }

    public void setPointCe(String pointCe) {
        this.pointCe = pointCe;
    }

    public void setPointHae(String pointHae) {
        this.pointHae = pointHae;
    }

    public void setPointLat(String pointLat) {
        this.pointLat = pointLat;
    }

    public void setPointLe(String pointLe) {
        this.pointLe = pointLe;
    }

    public void setPointLon(String pointLon) {
        this.pointLon = pointLon;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public void setSensorStale(String sensorStale) {
        this.sensorStale = sensorStale;
    }

    public void setSensorStart(String sensorStart) {
        this.sensorStart = sensorStart;
    }

    public void setSensorTime(String sensorTime) {
        this.sensorTime = sensorTime;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    /**
     * A later updateValues replaces this with the UID of the object passed in.
     */
    public void setSensorUID(String sensorUID) {
        this.sensorUID = sensorUID;
    }

    public void setStale(boolean stale) {
        isStale = stale;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setVideoAddress(String videoAddress) {
        this.videoAddress = videoAddress;
    }

    public void setVideoAlias(String videoAlias) {
        this.videoAlias = videoAlias;
    }

    public void setVideoPort(String videoPort) {
        this.videoPort = videoPort;
    }

    public void setVideoProtocol(String videoProtocol) {
        this.videoProtocol = videoProtocol;
    }

    public void setVideoUID(String videoUID) {
        this.videoUID = videoUID;
    }


}
