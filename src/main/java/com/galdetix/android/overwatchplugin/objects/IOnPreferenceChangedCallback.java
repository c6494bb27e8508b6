/*
 * Single no-argument callback that signals a preference change to its listener.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IOnPreferenceChangedCallback {
    void onPreferenceChanged();
}
