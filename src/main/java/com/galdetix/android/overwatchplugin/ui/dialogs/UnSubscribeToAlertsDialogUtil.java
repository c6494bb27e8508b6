/*
 * Asks the user to confirm stopping a feed's motion alerts and reports the answer through
 * IOnSubscription. Yes calls onConfirm with null, and No calls onCancel. Each button closes the
 * dialog before it calls back, so the caller hears back once per dialog, through whichever button
 * was pressed.
 */
package com.galdetix.android.overwatchplugin.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.plugin.R;

/**
 * Unsubscribing from a feed's motion alerts, after asking.
 */
public class UnSubscribeToAlertsDialogUtil {

    /**
     * Yes calls onConfirm (with no file name), No calls onCancel. Built on the map view's context,
     * which is window-backed.
     */
    public static void showUnSubscribeToAlertsDialog(final Context pluginContext, final MapView mapView, final Resources resources, final SharedPreferences sharedPreferences, final IOnSubscription callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        // The icon is decoded from the resources passed in, because the drawable id comes from the
        // plugin's R and would not resolve against the host's resources.
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));
        alertDialog.setTitle("Unsubscribe From Alerts");
        alertDialog.setMessage("Are you sure you want to stop this feed's motion alerts (sound, vibration, auto record and snapshot)?");
        alertDialog.setIcon(drawable);
        // With cancel turned off, the back key or a tap outside cannot close the dialog. The
        // caller is therefore never left without a callback.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callback.onCancel();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callback.onConfirm(null);
            }
        });
        alertDialog.show();
    }
}
