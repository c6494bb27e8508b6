// Stand-in for the host map application's CommsMapComponent (the host's network inputs and
// outputs).
package com.galdetix.comms;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the network inputs the host is told to listen on, by connect string
 * ("address:port:protocol"), each with its configuration (connectString, description, enabled).
 */
public class CommsMapComponent {

    private static CommsMapComponent instance;

    private final Map<String, Bundle> inputs = new LinkedHashMap<>();

    /**
     * The host's comms component.
     */
    public static synchronized CommsMapComponent c() {
        if (instance == null) {
            instance = new CommsMapComponent();
        }
        return instance;
    }

    /**
     * Removes the input with this connect string.
     */
    public synchronized void a(String connectString) {
        inputs.remove(connectString);
    }

    /**
     * Adds or replaces an input (f_2 hands them here).
     */
    synchronized void addInput(String connectString, Bundle config) {
        inputs.put(connectString, new Bundle(config));
    }

    /**
     * The inputs the host listens on, by connect string.
     */
    public synchronized Map<String, Bundle> getInputs() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(inputs));
    }
}
