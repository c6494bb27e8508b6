// Stand-in for the host map application's map item (com.galdetix.android.maps.am): anything on
// the map, with a UID, a title and metadata.
package com.galdetix.android.maps;

import android.graphics.Canvas;
import android.os.Bundle;

import com.galdetix.map.MapRenderer3;

import java.util.HashMap;
import java.util.Map;

/**
 * A map item: lives in one map group at a time and keeps its metadata by key.
 */
public abstract class am {

    private final String uid;
    private String title;
    private MapGroup group;
    private final Map<String, Object> metadata = new HashMap<>();

    protected am(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setMetaInteger(String key, int value) {
        metadata.put(key, value);
    }

    public void setMetaDouble(String key, double value) {
        metadata.put(key, value);
    }

    public void setMetaString(String key, String value) {
        metadata.put(key, value);
    }

    public void setMetaBoolean(String key, boolean value) {
        metadata.put(key, value);
    }

    /**
     * The metadata value under the key (Integer, Double, String or Boolean), or null.
     */
    public Object getMeta(String key) {
        return metadata.get(key);
    }

    /**
     * The group the item is in, or null when it is on no map.
     */
    public MapGroup getGroup() {
        return group;
    }

    void setGroup(MapGroup group) {
        this.group = group;
    }

    /**
     * Takes the item off the map.
     */
    public void removeFromGroup() {
        MapGroup current = group;
        if (current != null) {
            current.removeItem(this);
        }
    }

    /**
     * Tells the map the item changed: the map redraws and the dispatcher's listeners get an
     * "item_refresh" event.
     */
    public void refresh(aj dispatcher, Bundle extras, Class<?> source) {
        changed();
        dispatcher.dispatch(new ai("item_refresh", null));
    }

    /**
     * Keeps the item's current state: the map redraws and the dispatcher's listeners get an
     * "item_persist" event.
     */
    public void persist(aj dispatcher, Bundle extras, Class<?> source) {
        changed();
        dispatcher.dispatch(new ai("item_persist", null));
    }

    void changed() {
        MapGroup current = group;
        if (current != null) {
            current.changed();
        }
    }

    abstract void draw(Canvas canvas, MapRenderer3 renderer);
}
