package com.galdetix.android.overwatchplugin.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.objects.IOnFeedDataSetChanged;
import com.galdetix.android.overwatchplugin.objects.OverWatchConstants;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Single shared instance holding the known video feeds: those learned from the board's CoT
 * messages and those typed in by hand. Every feed is kept in the preferences under STORED_SENSORS
 * as one JSON array string, so getAllStoredSensors brings them back at the next start. init must
 * run first; between onDestroy and the next init messages are ignored and nothing is stored.
 */
public class SensorMetaDataManager {

    private static final String TAG = "SensorMetaDataManager";

    /**
     * Preference key of the stored feeds: a JSON array with one object per feed, its keys named
     * after SensorMetaData's fields.
     */
    public static final String STORED_SENSORS = "overwatch_stored_sensors";

    /**
     * How often the stale times are checked, in milliseconds.
     */
    private static final long STALE_CHECK_INTERVAL = 1000;

    private static final String UNKNOWN = "Unknown";

    /**
     * CoT times are UTC, e.g. 2024-05-01T12:00:00.000Z; the fraction may have any number of digits.
     */
    private static final Pattern COT_TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?Z?");

    private static SensorMetaDataManager instance = null;

    private MapView mapView;
    private Resources resources;
    private Context pluginContext;
    private SharedPreferences sharedPreferences;

    /**
     * The list handed out by getCurrentSensors; adapters keep it, so it is changed in place.
     */
    private final ArrayList<SensorMetaData> currentSensors = new ArrayList<>();

    private final CopyOnWriteArrayList<IOnFeedDataSetChanged> feedDataSetChangedListeners = new CopyOnWriteArrayList<>();

    private Timer staleTimer;

    private SensorMetaDataManager() {

    }

    public static synchronized SensorMetaDataManager getInstance() {
        if (instance == null) {
            instance = new SensorMetaDataManager();
        }
        return instance;
    }

    /**
     * Keeps the host objects and starts the once-a-second stale check.
     */
    public synchronized void init(MapView mapView, Resources resources, Context pluginContext, SharedPreferences sharedPreferences) {
        this.mapView = mapView;
        this.resources = resources;
        this.pluginContext = pluginContext;
        this.sharedPreferences = sharedPreferences;

        if (staleTimer != null) {
            staleTimer.cancel();
        }
        staleTimer = new Timer("SensorStaleCheck", true);
        staleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    checkStale();
                } catch (Exception e) {
                    Log.e(TAG, "Error while checking stale feeds: " + e);
                }
            }
        }, STALE_CHECK_INTERVAL, STALE_CHECK_INTERVAL);
    }

    /**
     * Stops the stale check, drops the listeners and the in-memory feeds; the stored feeds stay in
     * the preferences.
     */
    public void onDestroy() {
        synchronized (this) {
            if (staleTimer != null) {
                staleTimer.cancel();
                staleTimer = null;
            }
            currentSensors.clear();
            sharedPreferences = null;
            mapView = null;
            resources = null;
            pluginContext = null;
        }
        feedDataSetChangedListeners.clear();
    }

    /**
     * Adds every stored feed that is not already known to the current feeds, marks those past
     * their stale time as stale, and returns the current feeds.
     */
    public ArrayList<SensorMetaData> getAllStoredSensors() {
        synchronized (this) {
            if (sharedPreferences == null) {
                return currentSensors;
            }
            for (SensorMetaData stored : readStoredSensors()) {
                if (findSensor(stored.getSensorUID()) == null) {
                    currentSensors.add(stored);
                }
            }
        }
        checkStale();
        notifyFeedDataSetChanged();
        return currentSensors;
    }

    /**
     * Turns a board SA message into a new feed or an update of the known feed with its UID (which
     * also clears its stale flag). Messages without "overwatch" and malformed ones change nothing.
     */
    public void parseOverWatchCoTMessage(String message) {
        if (message == null || !message.contains("overwatch")) {
            Log.d(TAG, "Not an overwatch message, skipping");
            return;
        }

        SensorMetaData parsed = parseCoT(message);
        if (parsed == null) {
            return;
        }

        synchronized (this) {
            if (sharedPreferences == null) {
                Log.d(TAG, "Not initialized, message dropped");
                return;
            }
            SensorMetaData known = findSensor(parsed.getSensorUID());
            if (known == null) {
                Log.d(TAG, "New feed: " + parsed.getSensorUID());
                currentSensors.add(parsed);
            } else {
                known.updateValues(parsed);
            }
            storeSensors();
        }
        notifyFeedDataSetChanged();
    }

    /**
     * The feed with this UID, or null.
     */
    public synchronized SensorMetaData getSensorMetaData(String uid) {
        return findSensor(uid);
    }

    /**
     * The live list of feeds (not a copy).
     */
    public ArrayList<SensorMetaData> getCurrentSensors() {
        return currentSensors;
    }

    /**
     * The feed whose UID the feed list stored as the last selected one, or null.
     */
    public synchronized SensorMetaData getCurrentlySelectedSensor() {
        if (sharedPreferences == null) {
            return null;
        }
        String uid = sharedPreferences.getString(OverWatchConstants.LAST_SELECTED_FEED_UID, null);
        if (uid == null) {
            return null;
        }
        return findSensor(uid);
    }

    /**
     * Adds a feed typed in by hand and stores it.
     */
    public void addHandJam(SensorMetaData sensorMetaData) {
        synchronized (this) {
            if (findSensor(sensorMetaData.getSensorUID()) == null) {
                currentSensors.add(sensorMetaData);
            }
            storeSensors();
        }
        notifyFeedDataSetChanged();
    }

    /**
     * Stores the feeds after a change to this one (subscription, alert sound); a feed not yet in
     * the list is added.
     */
    public void addSensorToPreferences(SensorMetaData sensorMetaData) {
        boolean added = false;
        synchronized (this) {
            if (findSensor(sensorMetaData.getSensorUID()) == null) {
                currentSensors.add(sensorMetaData);
                added = true;
            }
            storeSensors();
        }
        if (added) {
            notifyFeedDataSetChanged();
        }
    }

    /**
     * Removes the feed with this UID from the list and from the preferences.
     */
    public void deleteSensorByUID(String uid) {
        boolean removed = false;
        synchronized (this) {
            SensorMetaData sensor = findSensor(uid);
            if (sensor != null) {
                currentSensors.remove(sensor);
                removed = true;
            }
            storeSensors();
        }
        if (removed) {
            notifyFeedDataSetChanged();
        }
    }

    public void registerFeedDataSetChangedListener(IOnFeedDataSetChanged listener) {
        feedDataSetChangedListeners.addIfAbsent(listener);
    }

    public void unregisterFeedDataSetChangedListener(IOnFeedDataSetChanged listener) {
        feedDataSetChangedListeners.remove(listener);
    }

    /**
     * Listeners are called on the thread that made the change; they post their view updates.
     */
    private void notifyFeedDataSetChanged() {
        for (IOnFeedDataSetChanged listener : feedDataSetChangedListeners) {
            listener.onFeedDataSetChanged();
        }
    }

    private SensorMetaData findSensor(String uid) {
        if (uid == null) {
            return null;
        }
        for (SensorMetaData sensor : currentSensors) {
            if (uid.equals(sensor.getSensorUID())) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Marks the feeds whose stale time has passed; tells the listeners when any changed.
     */
    private void checkStale() {
        boolean changed = false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (SensorMetaData sensor : currentSensors) {
                if (!sensor.isStale() && isPastStale(sensor, now)) {
                    Log.d(TAG, "Feed stale: " + sensor.getSensorUID());
                    sensor.setStale(true);
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyFeedDataSetChanged();
        }
    }

    /**
     * A feed lives for its message's stale minus time, counted from when it was received here, so
     * a board clock that differs from this one does not matter. Without a readable time the stale
     * time itself is used; without a readable stale time (hand-jammed feeds) it never goes stale.
     */
    private static boolean isPastStale(SensorMetaData sensor, long now) {
        long stale = parseCoTTime(sensor.getSensorStale());
        if (stale < 0) {
            return false;
        }
        long time = parseCoTTime(sensor.getSensorTime());
        if (time >= 0 && sensor.getReceivedTime() > 0) {
            return now >= sensor.getReceivedTime() + (stale - time);
        }
        return now >= stale;
    }

    /**
     * Milliseconds since the epoch of a CoT time, or -1 when it cannot be read.
     */
    private static long parseCoTTime(String cotTime) {
        if (cotTime == null) {
            return -1;
        }
        Matcher matcher = COT_TIME.matcher(cotTime.trim());
        if (!matcher.matches()) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long millis = format.parse(matcher.group(1)).getTime();
            String fraction = matcher.group(2);
            if (fraction != null) {
                millis += Long.parseLong((fraction + "000").substring(0, 3));
            }
            return millis;
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Reads a CoT event: uid, type, time, start, stale; point lat, lon, hae, ce, le; detail's
     * contact callsign, sensor azimuth, __video uid and its ConnectionEntry's uid, protocol, alias,
     * address and port (taken from __video itself when it has no ConnectionEntry). Missing values
     * are "Unknown". Returns null for a message that is not XML, not an event or has no uid.
     */
    private static SensorMetaData parseCoT(String message) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                Log.d(TAG, "Parser without the doctype feature: " + e);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(message.trim())));

            Element event = document.getDocumentElement();
            if (event == null || !"event".equals(event.getTagName())) {
                Log.d(TAG, "Not a CoT event, skipping");
                return null;
            }
            String uid = event.getAttribute("uid");
            if (uid.isEmpty()) {
                Log.d(TAG, "CoT event without uid, skipping");
                return null;
            }

            Element point = firstElement(event, "point");
            Element contact = firstElement(event, "contact");
            Element sensor = firstElement(event, "sensor");
            Element video = firstElement(event, "__video");
            Element connectionEntry = firstElement(video != null ? video : event, "ConnectionEntry");
            Element connection = connectionEntry != null ? connectionEntry : video;

            return new SensorMetaData(uid,
                    attribute(event, "type"),
                    attribute(event, "time"),
                    attribute(event, "start"),
                    attribute(event, "stale"),
                    attribute(point, "lat"),
                    attribute(point, "lon"),
                    attribute(point, "hae"),
                    attribute(point, "ce"),
                    attribute(point, "le"),
                    attribute(contact, "callsign"),
                    attribute(sensor, "azimuth"),
                    attribute(video, "uid"),
                    attribute(connection, "protocol"),
                    attribute(connection, "alias"),
                    attribute(connection, "address"),
                    attribute(connectionEntry, "uid"),
                    attribute(connection, "port"),
                    System.currentTimeMillis());
        } catch (Exception e) {
            Log.e(TAG, "Malformed CoT message, skipping: " + e);
            return null;
        }
    }

    private static Element firstElement(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String attribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) {
            return UNKNOWN;
        }
        return element.getAttribute(name);
    }

    /**
     * Writes all current feeds to the preferences; does nothing before init.
     */
    private void storeSensors() {
        if (sharedPreferences == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (SensorMetaData sensor : currentSensors) {
            try {
                array.put(toJson(sensor));
            } catch (JSONException e) {
                Log.e(TAG, "Could not store feed " + sensor.getSensorUID() + ": " + e);
            }
        }
        sharedPreferences.edit().putString(STORED_SENSORS, array.toString()).apply();
    }

    private ArrayList<SensorMetaData> readStoredSensors() {
        ArrayList<SensorMetaData> sensors = new ArrayList<>();
        String stored = sharedPreferences.getString(STORED_SENSORS, null);
        if (stored == null) {
            return sensors;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                try {
                    sensors.add(fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Skipping unreadable stored feed: " + e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored feeds unreadable: " + e);
        }
        return sensors;
    }

    private static JSONObject toJson(SensorMetaData sensor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sensorUID", sensor.getSensorUID());
        json.put("sensorType", sensor.getSensorType());
        json.put("sensorTime", sensor.getSensorTime());
        json.put("sensorStart", sensor.getSensorStart());
        json.put("sensorStale", sensor.getSensorStale());
        json.put("pointLat", sensor.getPointLat());
        json.put("pointLon", sensor.getPointLon());
        json.put("pointHae", sensor.getPointHae());
        json.put("pointCe", sensor.getPointCe());
        json.put("pointLe", sensor.getPointLe());
        json.put("contactCallsign", sensor.getContactCallsign());
        json.put("azimuth", sensor.getAzimuth());
        json.put("videoUID", sensor.getVideoUID());
        json.put("videoProtocol", sensor.getVideoProtocol());
        json.put("videoAlias", sensor.getVideoAlias());
        json.put("videoAddress", sensor.getVideoAddress());
        json.put("connectionEntryUID", sensor.getConnectionEntryUID());
        json.put("videoPort", sensor.getVideoPort());
        json.put("sensorReceivedTime", sensor.getSensorReceivedTime());
        json.put("receivedTime", sensor.getReceivedTime());
        json.put("isHandJam", sensor.isHandJam());
        json.put("isSubscribed", sensor.isSubscribed());
        json.put("alertAudioFileName", sensor.getAlertAudioFileName());
        if (sensor.getLastTargetUID() != null) {
            json.put("lastTargetUID", sensor.getLastTargetUID());
        }
        return json;
    }

    private static SensorMetaData fromJson(JSONObject json) throws JSONException {
        SensorMetaData sensor = new SensorMetaData(json.getString("sensorUID"),
                json.optString("sensorType", UNKNOWN),
                json.optString("sensorTime", UNKNOWN),
                json.optString("sensorStart", UNKNOWN),
                json.optString("sensorStale", UNKNOWN),
                json.optString("pointLat", UNKNOWN),
                json.optString("pointLon", UNKNOWN),
                json.optString("pointHae", UNKNOWN),
                json.optString("pointCe", UNKNOWN),
                json.optString("pointLe", UNKNOWN),
                json.optString("contactCallsign", UNKNOWN),
                json.optString("azimuth", UNKNOWN),
                json.optString("videoUID", UNKNOWN),
                json.optString("videoProtocol", UNKNOWN),
                json.optString("videoAlias", UNKNOWN),
                json.optString("videoAddress", UNKNOWN),
                json.optString("connectionEntryUID", UNKNOWN),
                json.optString("videoPort", UNKNOWN),
                json.optLong("sensorReceivedTime", 0));
        sensor.setReceivedTime(json.optLong("receivedTime", 0));
        sensor.setHandJam(json.optBoolean("isHandJam", false));
        sensor.setSubscribed(json.optBoolean("isSubscribed", true));
        sensor.setAlertAudioFileName(json.optString("alertAudioFileName", "default"));
        if (json.has("lastTargetUID")) {
            sensor.setLastTargetUID(json.getString("lastTargetUID"));
        }
        return sensor;
    }
}
