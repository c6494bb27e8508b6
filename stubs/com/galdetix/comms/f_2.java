// Stand-in for the host map application's inputs manager (com.galdetix.comms.f_2): adds a
// network input to the host.
package com.galdetix.comms;

import android.content.Context;
import android.os.Bundle;

/**
 * Adds inputs to the host's comms component.
 */
public class f_2 {

    public f_2(Context context) {
        // The stand-in keeps the inputs in memory (CommsMapComponent), so it reads nothing from
        // the context.
    }

    /**
     * Adds (or replaces) the input with this connect string and configuration.
     */
    public void a(String connectString, Bundle config) {
        CommsMapComponent.c().addInput(connectString, config);
    }
}
