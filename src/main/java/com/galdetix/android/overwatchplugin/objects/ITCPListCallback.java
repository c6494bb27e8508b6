/*
 * Callback delivering a whole list of found IP address strings at once.
 */
package com.galdetix.android.overwatchplugin.objects;

import java.util.ArrayList;

public interface ITCPListCallback {
    void onTCPAddressesFound(ArrayList<String> ipAddresses);
}
