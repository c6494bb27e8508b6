/*
 * Single no-argument callback signalling that a reboot is starting.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IRebootCallback {
    void onRebooting();
}
