package com.galdetix.android.overwatchplugin.plugin;

import android.content.Context;

import java.io.File;

/**
 * Loads native libraries from the plugin's own library folder rather than the host's.
 */
public class PluginNativeLoader {

    private static String nativeLibraryDir;

    /**
     * Keeps the plugin's native library folder, from the plugin context's ApplicationInfo.
     */
    public static synchronized void init(Context context) {
        nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Loads lib{name}.so from the folder kept by init.
     */
    public static synchronized void loadLibrary(String name) {
        System.load(nativeLibraryDir + File.separator + System.mapLibraryName(name));
    }
}
