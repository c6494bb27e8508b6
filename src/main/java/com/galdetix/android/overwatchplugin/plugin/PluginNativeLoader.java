package com.galdetix.android.overwatchplugin.plugin;

import android.content.Context;

/**
 * Keeps the plugin's own native library folder, so native libraries load from it rather than
 * from the host's.
 */
public class PluginNativeLoader {

    private static String nativeLibraryDir;

    /**
     * Keeps the plugin's native library folder, from the plugin context's ApplicationInfo.
     */
    public static synchronized void init(Context context) {
        nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }
}
