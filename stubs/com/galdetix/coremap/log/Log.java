// Stand-in for the host map application's logger (com.galdetix.coremap.log.Log).
package com.galdetix.coremap.log;

/**
 * The host's log: writes to the Android log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
