// Stand-in for the host map application's plug-in tool base class: a plug-in's button on the
// host's tool bar.
package com.atak.plugins.impl;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galdetix.android.ipc.AtakBroadcast;

/**
 * A tool: a name and icon on the host's tool bar, and the action it broadcasts when clicked.
 */
public abstract class AbstractPluginTool {

    private final String name;
    private final Drawable icon;
    private final String action;

    protected AbstractPluginTool(String name, Drawable icon, String action) {
        this.name = name;
        this.icon = icon;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The tool was clicked: sends its action as a local broadcast.
     */
    public void onClick() {
        AtakBroadcast.getInstance().sendBroadcast(new Intent(action));
    }
}
