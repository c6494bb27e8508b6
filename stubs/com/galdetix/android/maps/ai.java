// Stand-in for the host map application's map event (com.galdetix.android.maps.ai).
package com.galdetix.android.maps;

import android.graphics.PointF;

/**
 * An event on the map: its type ("map_click", "item_refresh", ...) and, for touches, the
 * screen pixel.
 */
public class ai {

    private final String type;
    private final PointF point;

    public ai(String type, PointF point) {
        this.type = type;
        this.point = point;
    }

    /**
     * The event type.
     */
    public String a() {
        return type;
    }

    /**
     * The screen pixel of a touch event, null for item events.
     */
    public PointF d() {
        return point;
    }
}
