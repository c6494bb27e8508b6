package com.galdetix.android.overwatchplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.galdetix.android.host.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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
    public PluginHost() throws Exception {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        activity.loadPlugin(LIFECYCLE);
        idle();
        awaitTcpAlertListener();
    }

    /**
     * Waits (20 s at most) until the plug-in listens for TCP motion alerts, the listener its start
     * opens last, on its own thread, so that an unload finds it open.
     */
    private void awaitTcpAlertListener() throws InterruptedException {
        int port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("ow_tcp_motion_port", "1775"));
        for (int i = 0; i < 400 && !isListening(port); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Whether a TCP socket listens on the port (/proc/net/tcp: Linux), asked without connecting.
     */
    public static boolean isListening(int port) {
        return holds("tcp", port, "0A");
    }

    /**
     * Whether a UDP socket is bound to the port (/proc/net/udp: Linux).
     */
    public static boolean isUdpBound(int port) {
        return holds("udp", port, "07");
    }

    private static boolean holds(String protocol, int port, String state) {
        String local = String.format(":%04X", port);
        for (String table : new String[]{"/proc/net/" + protocol, "/proc/net/" + protocol + "6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    // local address, remote address, state (tcp 0A: listening; udp 07: bound)
                    String[] fields = line.trim().split("\\s+");
                    if (fields[1].endsWith(local) && fields[3].equals(state)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // no such table
            }
        }
        return false;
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
     * Unloads the plug-in (once its TCP alert listener is open: one that opens after the unload
     * would stay open) and closes the host.
     */
    public void close() throws Exception {
        awaitTcpAlertListener();
        activity.unloadPlugins();
        idle();
        controller.pause().stop().destroy();
    }
}
