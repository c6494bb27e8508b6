package com.galdetix.android.overwatchplugin.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.adapters.AudioFilesAdapter;
import com.galdetix.android.overwatchplugin.adapters.ISelectedAudioFile;
import com.galdetix.android.overwatchplugin.plugin.R;

import java.io.File;

/**
 * Subscribing to a feed's motion alerts: the user picks the alert sound from the .mp3 files of the
 * audio alert folder (each row can be previewed with its Play button).
 */
public class SubscribeToAlertsDialogUtil {

    /**
     * Tapping a row closes the dialog and hands that file's name to onConfirm; Cancel calls
     * onCancel. The row of the sound stored for the selected camera number is highlighted. The
     * dialog is built on the map view's context, which is window-backed; rows are inflated with the
     * plugin context, whose resources hold their layout.
     */
    public static void showOverWatchSubscribeToAlertDialog(final Context pluginContext, final MapView mapView, final Resources resources, final SharedPreferences sharedPreferences, final IOnSubscription callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));
        int camera = Integer.parseInt(sharedPreferences.getString("overwatch_selected_camera_number", "1"));

        final AudioFilesAdapter audioFilesAdapter = new AudioFilesAdapter(LayoutInflater.from(pluginContext), sharedPreferences, mapView, resources, pluginContext, new ISelectedAudioFile() {
            @Override
            public void onAudioFileSelected(File file) {
                alertDialog.dismiss();
                callback.onConfirm(file.getName());
            }
        }, camera);
        ListView audioFilesLV = new ListView(mapView.getContext());
        audioFilesLV.setAdapter(audioFilesAdapter);

        alertDialog.setTitle("Subscribe To Alerts");
        alertDialog.setMessage("Tap the sound to play on this feed's motion alerts.");
        alertDialog.setView(audioFilesLV);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                audioFilesAdapter.releasePlayer();
                callback.onCancel();
            }
        });
        alertDialog.show();
    }
}
