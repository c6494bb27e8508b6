package com.galdetix.android.overwatchplugin.plugin;

import android.content.Context;

import com.atak.plugins.impl.AbstractPluginTool;
import com.galdetix.android.overwatchplugin.OverWatchPluginDropDownReceiver;

/**
 * The plugin's button on the host's tool bar. Clicking it sends SHOW_PLUGIN, which opens the
 * drop-down.
 */
public class OverWatchATAKReleasePluginTool extends AbstractPluginTool {

    public OverWatchATAKReleasePluginTool(Context context) {
        super("OverWatch", context.getDrawable(R.drawable.overwatch_40_40),
                OverWatchPluginDropDownReceiver.SHOW_PLUGIN);
    }
}
