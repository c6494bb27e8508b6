// Stand-in for the host map application's AbstractPlugin (the base of a plug-in's lifecycle):
// the host starts and stops a plug-in through it.
package com.atak.plugins.impl;

import android.content.Intent;

import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.maps.MapView;

import gov.tak.api.plugin.a_2;

/**
 * A loaded plug-in: its tool and map component. onStart creates the map component on the map
 * with the plug-in's context, both taken from the host's service controller; onStop destroys it.
 */
public abstract class AbstractPlugin {

    private final a_2 serviceController;
    private final AbstractPluginTool tool;
    private final DropDownMapComponent mapComponent;

    protected AbstractPlugin(a_2 serviceController, AbstractPluginTool tool, DropDownMapComponent mapComponent) {
        this.serviceController = serviceController;
        this.tool = tool;
        this.mapComponent = mapComponent;
    }

    public AbstractPluginTool getTool() {
        return tool;
    }

    public void onStart() {
        mapComponent.onCreate(serviceController.getService(PluginContextProvider.class).getPluginContext(),
                new Intent(), serviceController.getService(MapView.class));
    }

    public void onStop() {
        mapComponent.onDestroy();
    }
}
