// Stand-in for the host map application's map group (MapView.getRootGroup()): a named group of
// map items and child groups.
package com.galdetix.android.maps;

import android.graphics.Canvas;

import com.galdetix.map.MapRenderer3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its items by UID and its child groups by name. Any change redraws the map.
 */
public class MapGroup {

    private final MapView mapView;
    private final Map<String, MapGroup> groups = new LinkedHashMap<>();
    private final Map<String, am> items = new LinkedHashMap<>();

    MapGroup(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Adds a child group with this name, or returns the one already there.
     */
    public synchronized MapGroup a(String name) {
        MapGroup group = groups.get(name);
        if (group == null) {
            group = new MapGroup(mapView);
            groups.put(name, group);
        }
        return group;
    }

    /**
     * The item with this UID in this group or any group below it, or null.
     */
    public synchronized am b(String uid) {
        am item = items.get(uid);
        if (item != null) {
            return item;
        }
        for (MapGroup group : groups.values()) {
            item = group.b(uid);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * The child group with this name, or null.
     */
    public synchronized MapGroup c(String name) {
        return groups.get(name);
    }

    /**
     * Puts an item in this group, taking it out of the group it was in; an item with the same UID
     * is replaced.
     */
    public void addItem(am item) {
        MapGroup previous = item.getGroup();
        if (previous != null) {
            previous.removeItem(item);
        }
        synchronized (this) {
            items.put(item.getUID(), item);
        }
        item.setGroup(this);
        changed();
    }

    void removeItem(am item) {
        synchronized (this) {
            if (items.get(item.getUID()) == item) {
                items.remove(item.getUID());
            }
        }
        item.setGroup(null);
        changed();
    }

    void changed() {
        mapView.postInvalidate();
    }

    void draw(Canvas canvas, MapRenderer3 renderer) {
        List<am> itemsToDraw;
        List<MapGroup> groupsToDraw;
        synchronized (this) {
            itemsToDraw = new ArrayList<>(items.values());
            groupsToDraw = new ArrayList<>(groups.values());
        }
        for (am item : itemsToDraw) {
            item.draw(canvas, renderer);
        }
        for (MapGroup group : groupsToDraw) {
            group.draw(canvas, renderer);
        }
    }
}
