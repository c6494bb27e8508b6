/*
 * Callbacks for the start of an SSID check and its resulting array.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IOnSSIDChecked {
    void onSSIDCheckFinished(String[] ssids);
    void onSSIDCheckStarted();
}
