/*
 * Builds the plugin by handing the base plugin class a tool and a map component, both created
 * here. The tool and the native loader each get the Android context fetched through
 * PluginContextProvider from the incoming context. The native loader starts only after the
 * superclass constructor has run.
 */
package com.galdetix.android.overwatchplugin.plugin;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.overwatchplugin.OverWatchPluginMapComponent;

import gov.tak.api.plugin.a_2;

/**
 * Lifecycle implementation of the plugin.
 */
public class OverWatchATAKReleasePluginLifecycle extends AbstractPlugin {

    private static final String TAG = "PluginTemplateLifecycle";

    public OverWatchATAKReleasePluginLifecycle(a_2 pluginContext) {
        super(pluginContext, new OverWatchATAKReleasePluginTool(pluginContext.getService(PluginContextProvider.class).getPluginContext()), new OverWatchPluginMapComponent());
        PluginNativeLoader.init(pluginContext.getService(PluginContextProvider.class).getPluginContext());
    }
}
