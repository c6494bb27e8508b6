/*
 * Callback handing one address string to its implementer to add.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface ITCPCallback {
    void onAddAddress(String address);
}
