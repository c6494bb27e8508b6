// Stand-in for the host map application's DropDownMapComponent: the base of a plug-in's map
// component, which registers its drop-down receivers with the host.
package com.galdetix.android.dropdown;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Made and started by the host when it loads the plug-in (onCreate), ended when it unloads it
 * (onDestroy, which calls onDestroyImpl). Receivers registered with a(...) are unregistered, and
 * their drop-downs closed, when it ends.
 */
public abstract class DropDownMapComponent {

    private final List<DropDownReceiver> receivers = new ArrayList<>();
    private Context context;
    private MapView mapView;

    /**
     * Starts the component on the map, with the plug-in's context.
     */
    public void onCreate(Context context, Intent intent, MapView view) {
        this.context = context;
        this.mapView = view;
    }

    /**
     * Registers a drop-down receiver for the filter's actions (local broadcasts).
     */
    protected void a(DropDownReceiver receiver, AtakBroadcast.DocumentedIntentFilter filter) {
        AtakBroadcast.getInstance().registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /**
     * Ends the component (the host unloads the plug-in).
     */
    public void onDestroy() {
        onDestroyImpl(context, mapView);
    }

    /**
     * Unregisters the receivers and closes their drop-downs; a subclass ends its own work and
     * calls this.
     */
    protected void onDestroyImpl(Context context, MapView view) {
        for (DropDownReceiver receiver : receivers) {
            AtakBroadcast.getInstance().unregisterReceiver(receiver);
            receiver.closeDropDown();
        }
        receivers.clear();
    }
}
