/*
 * Listens for one broadcast action, PICTURE_TRANSFER, through a single shared instance. init must
 * run first: it keeps the MapView and registers the receiver with the MapView's context, and
 * unregister removes the receiver again through that same context.
 */
package com.galdetix.android.overwatchplugin.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

public class OverWatchFileTransferResolver {
    private static final String TAG = "TransferResolver";
    private static OverWatchFileTransferResolver instance;
    private MapView mapView;
    public static final String PICTURE_TRANSFER = "com.galdetix.android.overwatchplugin.PICTURE_TRANSFER";

    /**
     * The instance is created lazily without locking, so the single-instance guarantee only holds
     * when calls come from one thread.
     */
    public static OverWatchFileTransferResolver getInstance() {
        if (instance == null) {
            instance = new OverWatchFileTransferResolver();
        }
        return instance;
    }

    private OverWatchFileTransferResolver() {
    }

    public void init(MapView mapView) {
        this.mapView = mapView;
        IntentFilter intentFilter = new AtakBroadcast.DocumentedIntentFilter();
        intentFilter.addAction(PICTURE_TRANSFER);

        // From API 33 the flag-taking overload is used with RECEIVER_EXPORTED, so broadcasts sent
        // by other apps still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            mapView.getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mapView.getContext().registerReceiver(receiver, intentFilter);
        }

    }

    public void unregister() {
        mapView.getContext().unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PICTURE_TRANSFER)) {
                intent.getExtras();
            }
        }
    };
}
