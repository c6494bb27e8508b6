// Stand-in for the host map application's PluginContextProvider (a service that gives a plug-in
// its own context).
package com.atak.plugins.impl;

import android.content.Context;

/**
 * Gives the plug-in's context: its resources, theme and layout inflater.
 */
public interface PluginContextProvider {

    Context getPluginContext();
}
