/*
 * Single no-argument callback, fired when a feed data set changes.
 */
package com.galdetix.android.overwatchplugin.objects;

public interface IOnFeedDataSetChanged {
    void onFeedDataSetChanged();
}
