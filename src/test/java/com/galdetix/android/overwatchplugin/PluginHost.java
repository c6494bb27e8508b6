package com.galdetix.android.overwatchplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdetix.android.host.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the plug-in the way the host does: the host's activity, the plug-in's lifecycle built
 * with the host's service controller and started, the tool clicked to open the drop-down.
 */
public class PluginHost {

    public static final String LIFECYCLE = "com.galdetix.android.overwatchplugin.plugin.OverWatchATAKReleasePluginLifecycle";

    public final ActivityController<HostActivity> controller;
    public final HostActivity activity;

    /**
     * Starts the host and loads the plug-in into it.
     */
    public PluginHost() throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        activity.loadPlugin(LIFECYCLE);
        idle();
    }

    /**
     * Clicks the plug-in's tool, which sends SHOW_PLUGIN, and lets the drop-down show.
     */
    public void openDropDown() {
        activity.clickTool("OverWatch");
        idle();
    }

    /**
     * Runs what the main thread has posted.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unloads the plug-in and closes the host.
     */
    public void close() {
        activity.unloadPlugins();
        idle();
        controller.pause().stop().destroy();
    }
}
