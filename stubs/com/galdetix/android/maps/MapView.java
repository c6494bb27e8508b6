// Stand-in for the host map application's MapView: the map on screen, with its items (root
// group), self marker, map event dispatcher and camera (renderer).
package com.galdetix.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.GeoPointMetaData;
import com.galdetix.map.MapRenderer3;

/**
 * The map: draws the items of its root group over a plain background, and turns a tap into a
 * "map_click" event for the listeners on its map event dispatcher. One per host; the host
 * activity makes it.
 */
public class MapView extends View {

    private static MapView mapView;

    private final MapGroup rootGroup = new MapGroup(this);
    private final aj mapEventDispatcher = new aj();
    private final MapRenderer3 renderer = new MapRenderer3(this);
    private final ar selfMarker;
    private final View actionBar;
    private float downX;
    private float downY;

    /**
     * @param actionBar the host's action bar (tool bar) above the map
     */
    public MapView(Context context, View actionBar) {
        super(context);
        this.actionBar = actionBar;
        // No fix yet: the self marker starts at 0, 0 until the host sets its position.
        selfMarker = new ar("SELF", new GeoPoint(0, 0));
        selfMarker.setTitle(getDeviceCallsign());
        rootGroup.addItem(selfMarker);
        mapView = this;
    }

    /**
     * The host's map view.
     */
    public static MapView getMapView() {
        return mapView;
    }

    /**
     * The item with this UID anywhere on the map, or null.
     */
    public am a(String uid) {
        return rootGroup.b(uid);
    }

    /**
     * The position under a pixel of this view.
     */
    public GeoPointMetaData a(int x, int y) {
        return new GeoPointMetaData(renderer.inverse(x, y));
    }

    public MapGroup getRootGroup() {
        return rootGroup;
    }

    /**
     * The marker of this device's own position.
     */
    public ar getSelfMarker() {
        return selfMarker;
    }

    public aj getMapEventDispatcher() {
        return mapEventDispatcher;
    }

    public MapRenderer3 getRenderer3() {
        return renderer;
    }

    /**
     * This device's callsign, from the host's preference "locationCallsign".
     */
    public String getDeviceCallsign() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("locationCallsign", "HOST");
    }

    /**
     * The height of the host's action bar while it is shown, else 0.
     */
    public int getActionBarHeight() {
        return actionBar.getVisibility() == View.VISIBLE ? actionBar.getHeight() : 0;
    }

    /**
     * A tap (down and up without moving past the touch slop) is sent to the dispatcher's
     * listeners as a "map_click" event at the tapped pixel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    performClick();
                    mapEventDispatcher.dispatch(new ai("map_click", new PointF(event.getX(), event.getY())));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(225, 230, 220));
        rootGroup.draw(canvas, renderer);
    }
}
