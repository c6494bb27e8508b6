// Stand-in for the host map application's AtakBroadcast (the host's in-app broadcasts) and its
// DocumentedIntentFilter.
package com.galdetix.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Sends and receives the host's broadcasts through the application context. Local broadcasts
 * stay inside the app (the intent is limited to its package and receivers are registered not
 * exported); a(Intent) sends a system-wide one. The host activity starts it (init).
 */
public class AtakBroadcast {

    /**
     * An intent filter the host documents (actions a plug-in listens for).
     */
    public static class DocumentedIntentFilter extends IntentFilter {
    }

    private static AtakBroadcast instance;

    private final Context context;

    private AtakBroadcast(Context context) {
        this.context = context;
    }

    /**
     * Started by the host with its application context.
     */
    public static synchronized void init(Context context) {
        instance = new AtakBroadcast(context.getApplicationContext());
    }

    /**
     * @throws IllegalStateException before the host has started it
     */
    public static synchronized AtakBroadcast getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AtakBroadcast is started by the host (init) first");
        }
        return instance;
    }

    /**
     * The same instance as getInstance().
     */
    public static AtakBroadcast a() {
        return getInstance();
    }

    /**
     * Sends a broadcast that only this app's receivers get.
     */
    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }

    /**
     * Sends a system-wide broadcast.
     */
    public void a(Intent intent) {
        context.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
