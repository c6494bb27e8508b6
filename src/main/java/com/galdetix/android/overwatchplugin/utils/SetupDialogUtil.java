/*
 * Builds the modal AlertDialogs through which a user edits an OverWatch board's settings, its list
 * of TCP alert addresses and the set of video feeds, and sends accepted values through the SSHUtil
 * passed in. The settings dialogs fill their fields from SharedPreferences; where a dialog has
 * radio groups, the group listeners write each choice into the shared static
 * currentOverWatchPrefs, and commit reads those choices back beside the text fields. On commit, a
 * dialog validates its input and passes a section name and an ordered value array to commitValues.
 * Commit buttons are rewired in onShow, so a failed check shows a toast and leaves the dialog
 * open. Changes that need a restart go through showRebootConfirmDialog, whose callbacks close the
 * calling dialog and, on yes, tell the caller; the feed dialogs are built on the map view's thread
 * and read and change SensorMetaDataManager's sensor list.
 */
package com.galdetix.android.overwatchplugin.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.adapters.FeedAdapter;
import com.galdetix.android.overwatchplugin.adapters.TCPAddressAdapter;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.IOnFeedDataSetChanged;
import com.galdetix.android.overwatchplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.overwatchplugin.objects.IRebootCallback;
import com.galdetix.android.overwatchplugin.objects.ITCPCallback;
import com.galdetix.android.overwatchplugin.objects.ITCPListCallback;
import com.galdetix.android.overwatchplugin.objects.OverWatchConfs;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.IChangeStreamCallback;
import com.galdetix.android.overwatchplugin.utils.ssh.SSHUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class SetupDialogUtil {
    private static final String TAG = "SetupDialogUtil";

    /**
     * Holds the radio-group choices of the camera, configuration and network dialogs between a
     * click and the commit. It is static and package-wide, so one instance is shared by every
     * dialog here for as long as the class stays loaded. A dialog whose group ends up with no
     * button checked therefore commits whatever an earlier dialog, or the object's own starting
     * state, left in it.
     */
    static final OverWatchConfs currentOverWatchPrefs = new OverWatchConfs();

    //Hides the soft keyboard if it was opened for editing text
    static void closeKeyboard(final MapView mapView, final View dialog) {
        // The input method service comes from the map view's context. If the service is not
        // available the call does nothing; otherwise the keyboard tied to the dialog view's window
        // token is hidden.
        InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(dialog.getWindowToken(), 0);
    }

    /**
     * Asks for one IPv4 address and hands it to callback.onAddAddress only after it passes both
     * checks. The dialog neither stores nor sends the address itself. Cancel just closes it, and
     * callback is never called in that case.
     */
    public static void showAddTCPIpAddressDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final ITCPCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        // The layout comes from the plugin's R class, so it is inflated through pluginContext,
        // while the dialog itself is built on prefContext.
        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.add_tcp_ip_address_dialog, null);

        final EditText addIPAddressET = view.findViewById(R.id.tcpIpAddressET);


        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("TCP Alert IP Address");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        // With cancelable off, the back key and touches outside the dialog do not close it, so it
        // ends only through its own buttons.
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        // This empty handler only makes the dialog create a positive button. That button's real
        // behaviour is set in onShow, once the button exists.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns a button only after the dialog has been shown, which is why
                // the rewiring happens in the show listener and not before show().
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Confirm");

                // Setting the button's own click listener replaces the dialog's default handler,
                // which would dismiss the dialog after every click. Because of this, an invalid
                // entry returns early and the dialog stays open for correction.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String addIpAddress = addIPAddressET.getText().toString();
                        // An empty field is caught before the format check, so the user sees the
                        // "enter an address" message and not the "invalid address" one.
                        if (addIpAddress == null || addIpAddress.equals("")) {
                            // The toast is queued on the map view's message queue, so it is shown
                            // on that view's UI thread after this click handler returns.
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter a TCP IP address to receive alerts.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        if (!OverWatchUtils.isValidIpAddress(addIpAddress)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter a valid TCP IP Address", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        // Here dialog is the DialogInterface passed to onShow, which is this same
                        // AlertDialog. It is closed before the callback runs, so a callback that
                        // opens another dialog does not stack it under this one.
                        dialog.dismiss();
                        callback.onAddAddress(addIpAddress);
                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Edits the camera settings: four numeric text fields plus resolution, motion detection and
     * motion marker radio groups. On commit, it sends the section "camConfigs" and then always
     * asks for a reboot. callback is only passed on to the reboot prompt, and the dialog stays
     * open until that prompt is answered.
     */
    public static void showCameraConfigsDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil, final IRebootCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        // With adjust-resize, the window shrinks when the soft keyboard opens, so the lower fields
        // of the form stay reachable. requireNonNull throws if the created dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.camera_configuration, null);
        // Passed to showRebootConfirmDialog, which calls it on both yes and no, so either answer
        // closes this settings dialog.
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {

                alertDialog.dismiss();

            }
        };

        final EditText framerateET = view.findViewById(R.id.framerateValue);
        final EditText qualityET = view.findViewById(R.id.qualityValue);
        final EditText thresholdET = view.findViewById(R.id.thresholdValue);
        final EditText noiseET = view.findViewById(R.id.noiseValue);
        final RadioGroup detectionRG = view.findViewById(R.id.detection_options);
        final RadioButton detectOnRB = view.findViewById(R.id.detectOn);
        final RadioButton detectOffRB = view.findViewById(R.id.detectOff);
        final RadioGroup markerRG = view.findViewById(R.id.marker_options);
        final RadioButton boxRB = view.findViewById(R.id.box);
        final RadioButton redBoxRB = view.findViewById(R.id.redBox);
        final RadioButton crossRB = view.findViewById(R.id.cross);
        final RadioButton redCrossRB = view.findViewById(R.id.redCross);

        final RadioGroup resRG = view.findViewById(R.id.resolution_options);
        final RadioButton lowRB = view.findViewById(R.id.low_resolution);
        final RadioButton medRB = view.findViewById(R.id.medium_resolution);
        final RadioButton highRB = view.findViewById(R.id.high_resolution);

        // This listener is registered before the stored resolution is restored below. Calling
        // setChecked then fires it, which seeds currentOverWatchPrefs with the resolution pair
        // matching the saved setting. If the order were swapped, the shared object would keep its
        // old resolution until the user clicked a button.
        resRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){

                    case R.id.low_resolution:
                        currentOverWatchPrefs.setResolution("120", "240");
                        break;

                    case R.id.medium_resolution:
                        currentOverWatchPrefs.setResolution("240", "360");
                        break;

                    case R.id.high_resolution:
                        currentOverWatchPrefs.setResolution("360", "480");
                        break;

                }

            }
        });

        // The string "res_width_value" is a default that marks "never stored", so no button is
        // checked. Otherwise the stored width is matched to the second value that each resolution
        // case passes to setResolution. For example, a stored "360" checks the medium button,
        // whose listener calls setResolution("240", "360"). Any other value leaves the group
        // unchecked.
        String resSetting = sharedPreferences.getString("res_width", "res_width_value");

        if (!resSetting.equals("res_width_value")){

            if (resSetting.equals("240"))
                lowRB.setChecked(true);
            else if (resSetting.equals("360"))
                medRB.setChecked(true);
            else if (resSetting.equals("480"))
                highRB.setChecked(true);

        }

        // Like the resolution group, this listener must be attached before the saved state is
        // restored, so that restoring also writes "on" or "off" into currentOverWatchPrefs.
        detectionRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.detectOn:
                        currentOverWatchPrefs.setDetectionCamera1("on");
                        break;


                    case R.id.detectOff:
                        currentOverWatchPrefs.setDetectionCamera1("off");
                        break;

                }
            }
        });

        // Maps each marker button to the lowercase token sent to the board: "box", "redbox",
        // "cross" or "redcross". The restore code below matches stored values against the same
        // four tokens.
        markerRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.box:
                        currentOverWatchPrefs.setMarkerCamera1("box");
                        break;

                    case R.id.redBox:
                        currentOverWatchPrefs.setMarkerCamera1("redbox");
                        break;

                    case R.id.cross:
                        currentOverWatchPrefs.setMarkerCamera1("cross");
                        break;

                    case R.id.redCross:
                        currentOverWatchPrefs.setMarkerCamera1("redcross");
                        break;
                }
            }
        });

        // A missing key, or a value other than "on" or "off", leaves both buttons unchecked.
        // Commit then sends whatever detection value currentOverWatchPrefs already held.
        String motionDetectionSetting = sharedPreferences.getString("ow_motion_detection", null);

        if (motionDetectionSetting != null) {

            if (motionDetectionSetting.equals("on"))
                detectOnRB.setChecked(true);

            else if (motionDetectionSetting.equals("off"))
                detectOffRB.setChecked(true);

        }

        String motionMarkerSetting = sharedPreferences.getString("ow_motion_marker", null);

        if (motionMarkerSetting != null) {

            if (motionMarkerSetting.equals("box"))
                boxRB.setChecked(true);

            else if (motionMarkerSetting.equals("redbox"))
                redBoxRB.setChecked(true);


            else if (motionMarkerSetting.equals("cross"))
                crossRB.setChecked(true);

            else if (motionMarkerSetting.equals("redcross"))
                redCrossRB.setChecked(true);

        }

        // The four text fields are filled only when their keys exist. A missing key leaves the
        // field empty, and the commit check then refuses to send until the user types a value.
        String framerateSetting = sharedPreferences.getString("ow_stream_framerate", null);
        String qualitySetting = sharedPreferences.getString("ow_stream_quality", null);
        String thresholdSetting = sharedPreferences.getString("ow_stream_threshold", null);
        String noiseSetting = sharedPreferences.getString("ow_noise_level", null);


        if (framerateSetting != null)
            framerateET.setText(framerateSetting);

        if (qualitySetting != null)
            qualityET.setText(qualitySetting);

        if (thresholdSetting != null)
            thresholdET.setText(thresholdSetting);

        if (noiseSetting != null)
            noiseET.setText(noiseSetting);


        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("OverWatch Camera Configurations");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                closeKeyboard(mapView, view);
                dialog.dismiss();

            }
        });

        // This is a placeholder like the one in the other dialogs; its click behaviour is replaced
        // in onShow so that validation can keep the dialog open.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Commit");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The radio choices are read from the shared prefs object, not from the
                        // buttons, so they reflect the last listener call from any dialog that set
                        // them.
                        String motionDetection = currentOverWatchPrefs.getDetectionCamera1();
                        String motionMarker = currentOverWatchPrefs.getMarkerCamera1();
                        String framerateValue = framerateET.getText().toString();
                        String qualityValue = qualityET.getText().toString();
                        String thresholdValue = thresholdET.getText().toString();
                        String noiseValue = noiseET.getText().toString();
                        String resWidth = currentOverWatchPrefs.getResolutionWidth();
                        String resHeight = currentOverWatchPrefs.getResolutionHeight();

                        // Only emptiness is checked here. The contents of the four fields are
                        // passed to the board as typed, with no numeric or range check.
                        if (framerateValue.equals("") || qualityValue.equals("") || thresholdValue.equals("") || noiseValue.equals("")) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter values for all fields", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;
                        }

                        // The position of each value is fixed: framerate, quality, detection,
                        // threshold, noise, marker, width, height. The network dialog builds its
                        // own "camConfigs" array in the same order, so both places have to change
                        // together.
                        String[] values = new String[]{framerateValue, qualityValue, motionDetection, thresholdValue, noiseValue, motionMarker, resWidth, resHeight};

                        sshUtil.commitValues("camConfigs", values, null);

                        // The keyboard is closed before the reboot prompt opens, so the keyboard
                        // does not stay on screen over that prompt.
                        closeKeyboard(mapView, view);

                        // The values have already been committed at this point. Answering no only
                        // closes both dialogs; the board keeps the new values until it is next
                        // restarted.
                        showRebootConfirmDialog(prefContext, resources, sshUtil, callback, rebootCallback, "Reboot Required", "These changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?");

                    }
                });

            }
        });

        alertDialog.show();


    }


    /**
     * Edits the board name, the camera label, the video port and whether state is published. The
     * publish choice goes through currentOverWatchPrefs. A reboot prompt appears only when the
     * camera label or the port differs from the stored value; otherwise the dialog closes right
     * after committing.
     */
    public static void showConfigsDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil, final IRebootCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.configuration_dialog, null);
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {

                alertDialog.dismiss();

            }
        };

        final EditText callsignET = view.findViewById(R.id.callsignValue);
        final EditText cam1NameET = view.findViewById(R.id.camValue1);
        final EditText port1ET = view.findViewById(R.id.portValue1);
        final RadioGroup publishStateRG = view.findViewById(R.id.sa_publish_options);
        final RadioButton offRB = view.findViewById(R.id.off_sa);
        final RadioButton onRB = view.findViewById(R.id.on_sa);

        // Registered before the restore below, so restoring the saved publish state also stores
        // "true" or "false" in currentOverWatchPrefs.
        publishStateRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.on_sa:
                        currentOverWatchPrefs.setPublishState("true");
                        break;


                    case R.id.off_sa:
                        currentOverWatchPrefs.setPublishState("false");
                        break;

                }
            }
        });

        // Both keys must be present before the radio is restored, but only the atak value chooses
        // the button. The mch value is captured here and sent back unchanged in the commit array.
        final String mchToggleSetting = sharedPreferences.getString("ow_publish_mch", null);
        final String atakToggleSetting = sharedPreferences.getString("ow_publish_atak", null);

        // If either key is missing, neither button is checked, and commit sends the publish state
        // left in currentOverWatchPrefs.
        if (mchToggleSetting != null && atakToggleSetting != null){

            if (atakToggleSetting.equals("false"))
                offRB.setChecked(true);

            else if (atakToggleSetting.equals("true"))
                onRB.setChecked(true);

        }


        // These stored values also serve as the baseline for the reboot check on commit, so they
        // are final and captured once, when the dialog opens.
        final String boardNameSetting = sharedPreferences.getString("ow_board_name", null);
        final String cam1NameSetting = sharedPreferences.getString("ow_camera_label", null);
        final String cam1PortSetting = sharedPreferences.getString("ow_video_port", null);

        if (boardNameSetting != null)
            callsignET.setText(boardNameSetting);

        if (cam1NameSetting != null)
            cam1NameET.setText(cam1NameSetting);

        if (cam1PortSetting != null)
            port1ET.setText(cam1PortSetting);


        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("OverWatch Configurations");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                closeKeyboard(mapView, view);
                dialog.dismiss();

            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Commit");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String publishState = currentOverWatchPrefs.getPublishState();
                        String callsignValue = callsignET.getText().toString();
                        String cam1Value = cam1NameET.getText().toString();
                        String port1Value = port1ET.getText().toString();

                        // The checks run in order: board name, then camera name, then port. Each
                        // failure shows its own toast and returns, so only the first problem is
                        // reported per click.
                        if (callsignValue.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Board Name", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;
                        }

                        if (cam1Value.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Camera Name", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        // The empty test comes first so that an empty port gets the same message
                        // without depending on how isValidPort treats an empty string.
                        if (port1Value.equals("") || !OverWatchUtils.isValidPort(port1Value)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid Port", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;
                        }

                        // A reboot is needed when the label or the port differs from what was
                        // loaded. For example, a stored port "5600" with "5601" typed sets it; an
                        // unchanged label and port leave it false. If the stored value was null,
                        // equals returns false for any input, so a reboot is always asked for.
                        boolean requiresReboot = false;

                        if (!cam1Value.equals(cam1NameSetting) || !port1Value.equals(cam1PortSetting))
                            requiresReboot = true;

                        // Without a reboot, the dialog closes here, before the commit. With one,
                        // it stays open and is closed by rebootCallback from the reboot prompt.
                        if (!requiresReboot) {
                            dialog.dismiss();

                        }

                        // The array order is board name, camera label, mch publish flag, atak
                        // publish state, port. The mch flag is the value read when the dialog
                        // opened, and it may be null if that key was absent.
                        String[] values = new String[]{callsignValue, cam1Value, mchToggleSetting, publishState, port1Value};

                        sshUtil.commitValues("overwatchConfigs", values, null);

                        closeKeyboard(mapView, view);



                        if (requiresReboot)
                            showRebootConfirmDialog(prefContext, resources, sshUtil, callback, rebootCallback, "Reboot Required", "These changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?");

                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Asks for confirmation and then sends the factory-reset command through sshUtil. This dialog
     * does not involve any preferences or callbacks.
     */
    public static void showFactoryDefaultDialog(final Context pluginContext, final Context prefContext, final Resources resources, final SSHUtil sshUtil) {
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.factory_defaults_dialog, null);



        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("Reset Board to Factory Defaults");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Confirm");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A reset that could not be sent is told. The dialog closes either way.
                        try {
                            sshUtil.sendFactoryDefaults();
                        } catch (IOException e) {
                            Log.d(TAG, "Issue sendFactoryDefaults(): " + e);
                            // The failure toast uses prefContext directly, since this handler
                            // already runs on the UI thread.
                            Toast.makeText(prefContext, "Could not reset the board: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        alertDialog.dismiss();

                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Edits the multicast group and the UDP and TCP ports used for motion alerts. The two other
     * values of the "motionAlerts" section are taken from preferences at commit time. A reboot
     * prompt appears only when one of the three edited values differs from the stored one.
     */
    public static void showMotionAlertsDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil, final IRebootCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.motion_alerts_configurations, null);
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {

                alertDialog.dismiss();

            }
        };

        final EditText udpGroupET = view.findViewById(R.id.udpGroupValue);
        final EditText udpAlertPortET = view.findViewById(R.id.udpPortValue);
        final EditText tcpAlertPortET = view.findViewById(R.id.tcpPortValue);


        // These final values are kept as the baseline for the reboot decision in the commit
        // handler.
        final String udpGroupSetting = sharedPreferences.getString("ow_udp_motion_group", null);
        final String udpAlertPortSetting = sharedPreferences.getString("ow_udp_motion_port", null);
        final String tcpAlertPortSetting = sharedPreferences.getString("ow_tcp_motion_port", null);


        if (udpGroupSetting != null)
            udpGroupET.setText(udpGroupSetting);

        if (udpAlertPortSetting != null)
            udpAlertPortET.setText(udpAlertPortSetting);

        if (tcpAlertPortSetting != null)
            tcpAlertPortET.setText(tcpAlertPortSetting);


        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("Motion Alert Settings");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                closeKeyboard(mapView, view);

                dialog.dismiss();

            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Commit");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String udpGroup = udpGroupET.getText().toString();
                        String udpAlertPort = udpAlertPortET.getText().toString();
                        String tcpAlertPort = tcpAlertPortET.getText().toString();

                        // The group must pass the multicast address check, not only the plain IPv4
                        // check used elsewhere in this class.
                        if (udpGroup.equals("") || !OverWatchUtils.isValidMulticastIpAddress(udpGroup)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid UDP Group", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;

                        }

                        if (udpAlertPort.equals("") || !OverWatchUtils.isValidPort(udpAlertPort)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid UDP Port", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;

                        }

                        if (tcpAlertPort.equals("") || !OverWatchUtils.isValidPort(tcpAlertPort)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid TCP Alert Port", Toast.LENGTH_SHORT).show();
                                }
                            });

                            return;

                        }

                        boolean requiresReboot = false;

                        // A change to any one of the three fields triggers a reboot. For example,
                        // a stored TCP port "9000" with "9001" typed sets requiresReboot, even if
                        // the group and the UDP port are unchanged.
                        if (!udpGroup.equals(udpGroupSetting) || !udpAlertPort.equals(udpAlertPortSetting) || !tcpAlertPort.equals(tcpAlertPortSetting))
                            requiresReboot = true;

                        // Closes the dialog before the commit when no reboot is needed. Otherwise
                        // the dialog stays open until rebootCallback closes it.
                        if (!requiresReboot)
                            alertDialog.dismiss();


                        // These two values are not editable here. They are read fresh on each
                        // commit and passed through unchanged, and either can be null if its key
                        // is absent.
                        String notificationPortSetting = sharedPreferences.getString("ow_notification_port", null);
                        String lte1Setting = sharedPreferences.getString("ow_lte_notification1", null);

                        // Order sent: group, UDP port, TCP port, lte1 value, notification port.
                        String[] values = new String[]{udpGroup, udpAlertPort, tcpAlertPort, lte1Setting, notificationPortSetting};

                        sshUtil.commitValues("motionAlerts", values, null);

                        closeKeyboard(mapView, view);

                        if (requiresReboot)
                            showRebootConfirmDialog(prefContext, resources, sshUtil, callback, rebootCallback, "Reboot Required", "These Motion Alert changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?");


                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Edits the board's IP address, netmask, gateway, authoritative DHCP flag and which alert
     * protocols are on. On commit, it derives the DHCP range and the network and broadcast
     * addresses from the IP and the mask, and sends them all as "network". When TCP is on, it also
     * rewrites "camConfigs" with a fixed framerate and quality. A reboot prompt always follows.
     */
    public static void showNetworkDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil, final IRebootCallback callback){
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.network_settings, null);
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {

                alertDialog.dismiss();

            }
        };

        final EditText ipAddressET = view.findViewById(R.id.ipAddressValue);
        final EditText cidrET = view.findViewById(R.id.cidrET);
        final EditText manualNetmaskET = view.findViewById(R.id.manualNetmaskET);
        final EditText gatewayET = view.findViewById(R.id.gatewayValue);
        final TextView netmaskInfoText = view.findViewById(R.id.netmask_infoText);
        final RadioGroup netmaskRG = view.findViewById(R.id.netmask_options);
        final RadioButton manualRB = view.findViewById(R.id.netmaskManual);
        final RadioButton slashNotationRB = view.findViewById(R.id.netmaskSlash);
        final RadioGroup gatewayRG = view.findViewById(R.id.gateway_options);
        final RadioButton onRB = view.findViewById(R.id.gateway_on);
        final RadioButton offRB = view.findViewById(R.id.gateway_off);

        final RadioGroup networkTypeRG = view.findViewById(R.id.protocol_options);
        final RadioButton offProtocolsRB = view.findViewById(R.id.offProtocols);
        final RadioButton udpRB = view.findViewById(R.id.udp);
        final RadioButton tcpRB = view.findViewById(R.id.tcp);
        final RadioButton bothProtocolsRB = view.findViewById(R.id.bothProtocols);

        final RadioGroup authoritativeDHCP_RG = view.findViewById(R.id.dhcp_options);
        final RadioButton dhcpOnRB = view.findViewById(R.id.dhcpOn);
        final RadioButton dhcpOffRB = view.findViewById(R.id.dhcpOff);


        // Switches between a prefix-length field and a dotted-mask field. Before hiding one field,
        // it copies its value into the other using OverWatchUtils' conversions, so the entry
        // survives the switch. The chosen mode is saved straight away under netmask_input_manual
        // and read back the next time the dialog opens.
        netmaskRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.netmaskManual:

                        netmaskInfoText.setVisibility(View.GONE);
                        cidrET.setVisibility(View.GONE);
                        manualNetmaskET.setVisibility(View.VISIBLE);

                        // The prefix is converted only when the prefix field has text. Switching
                        // with an empty field leaves the manual field as it was.
                        if (cidrET.getText().toString().length() > 0)
                            manualNetmaskET.setText(OverWatchUtils.cidrToNetmask(cidrET.getText().toString()));

                        // commit() writes synchronously, so the mode is already stored by the time
                        // the listener returns.
                        sharedPreferences.edit().putBoolean("netmask_input_manual", true).commit();
                        break;


                    case R.id.netmaskSlash:

                        manualNetmaskET.setVisibility(View.GONE);
                        cidrET.setVisibility(View.VISIBLE);
                        netmaskInfoText.setVisibility(View.VISIBLE);

                        // Only a mask longer than two characters is converted to a prefix. Shorter
                        // text leaves the prefix field unchanged.
                        if (manualNetmaskET.getText().toString().length() > 2)
                            cidrET.setText(OverWatchUtils.netmaskToCIDR(manualNetmaskET.getText().toString()));

                        sharedPreferences.edit().putBoolean("netmask_input_manual", false).commit();
                        break;

                }
            }
        });

        // Turning the gateway off disables its field and records false in currentOverWatchPrefs.
        // The commit check then skips validating the gateway, but the field's text is still sent.
        gatewayRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.gateway_on:

                        gatewayET.setClickable(true);
                        gatewayET.setEnabled(true);
                        currentOverWatchPrefs.setGatewayEnabled(true);



                        break;


                    case R.id.gateway_off:

                        gatewayET.setClickable(false);
                        gatewayET.setEnabled(false);
                        currentOverWatchPrefs.setGatewayEnabled(false);

                        break;

                }
            }
        });

        // Stores the authoritative-DHCP flag as the string "true" or "false". Commit overrides it
        // with "false" whenever TCP is on.
        authoritativeDHCP_RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.dhcpOn:

                        currentOverWatchPrefs.setAuthoritativeDHCP("true");
                        break;

                    case R.id.dhcpOff:

                        currentOverWatchPrefs.setAuthoritativeDHCP("false");
                        break;

                }

            }
        });

        // The pair is [UDP, TCP]; commit reads index 0 as the UDP setting and index 1 as the TCP
        // setting. For example, the tcp button stores {"false", "true"}.
        networkTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.offProtocols:
                        currentOverWatchPrefs.setNetworkType(new String[]{"false", "false"});
                        break;

                    case R.id.udp:
                        currentOverWatchPrefs.setNetworkType(new String[]{"true", "false"});
                        break;

                    case R.id.tcp:
                        currentOverWatchPrefs.setNetworkType(new String[]{"false", "true"});
                        break;

                    case R.id.bothProtocols:
                        currentOverWatchPrefs.setNetworkType(new String[]{"true", "true"});
                        break;

                }

            }
        });

        // Both flags default to true, so on first use the dialog opens in manual-mask mode with
        // the gateway enabled.
        boolean gatewaySetting = sharedPreferences.getBoolean("gateway_input_toggled", true);
        boolean netmaskSetting = sharedPreferences.getBoolean("netmask_input_manual", true);
        String authoritativeDHCPSetting = sharedPreferences.getString("ow_authoritative_dhcp", null);

        String multicastSetting = sharedPreferences.getString("ow_multicast", null);
        String unicastSetting = sharedPreferences.getString("ow_unicast", null);

        Log.d(TAG, "PREFERENCES Gateway Toggle: " + gatewaySetting + " Netmask Manual: " + netmaskSetting + " AuthDHCP: " + authoritativeDHCPSetting);

        // The radio buttons are restored before the text fields are filled below. The netmask
        // listener therefore sees empty fields and converts nothing, and the gateway listener only
        // sets the enabled state and the shared flag.
        if (netmaskSetting)
            manualRB.setChecked(true);

        else
            slashNotationRB.setChecked(true);


        if (gatewaySetting)
            onRB.setChecked(true);

        else
            offRB.setChecked(true);


        // The four tests are separate ifs, but each checks a different true/false pair, so at most
        // one button gets checked. Values other than "true" or "false", or either key missing,
        // leave the group unchecked.
        if (multicastSetting != null && unicastSetting != null){

            if (multicastSetting.equals("false") && unicastSetting.equals("false"))
                offProtocolsRB.setChecked(true);

            if (multicastSetting.equals("true") && unicastSetting.equals("false"))
                udpRB.setChecked(true);

            if (multicastSetting.equals("false") && unicastSetting.equals("true"))
                tcpRB.setChecked(true);

            if (multicastSetting.equals("true") && unicastSetting.equals("true"))
                bothProtocolsRB.setChecked(true);

        }

        if (authoritativeDHCPSetting != null){

            if (authoritativeDHCPSetting.equals("true"))
                dhcpOnRB.setChecked(true);

            else if (authoritativeDHCPSetting.equals("false"))
                dhcpOffRB.setChecked(true);

        }

        final String gatewaySettingStr = sharedPreferences.getString("ow_gateway", null);
        final String ipAddressSetting = sharedPreferences.getString("ow_board_ip", null);
        final String netmaskSettingStr = sharedPreferences.getString("ow_netmask", null);


        if (ipAddressSetting != null)
            ipAddressET.setText(ipAddressSetting);

        // The stored dotted mask fills both fields, one converted to a prefix, so whichever mode
        // is visible already shows the saved netmask.
        if (netmaskSettingStr != null) {

            cidrET.setText(OverWatchUtils.netmaskToCIDR(netmaskSettingStr));
            manualNetmaskET.setText(netmaskSettingStr);

        }


        if (gatewaySettingStr != null)
            gatewayET.setText(gatewaySettingStr);

        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));

        alertDialog.setTitle("Network Settings");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                closeKeyboard(mapView, view);

                dialog.dismiss();

            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Commit");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The protocol pair is read from the shared prefs object. If no protocol
                        // button was ever checked, this depends on whatever the object held
                        // before.
                        String udpSetting = currentOverWatchPrefs.getNetworkType()[0];
                        String tcpSetting = currentOverWatchPrefs.getNetworkType()[1];
                        String dhcpValue = currentOverWatchPrefs.getAuthoritativeDHCP();
                        // The gateway flag is sent as the string "true" or "false", to match the
                        // other values in the array.
                        String gatewayToggle = currentOverWatchPrefs.getGatewayEnabled() ? "true" : "false";
                        String netmask = "";

                        // Turning on TCP always sends the authoritative-DHCP flag as "false",
                        // whatever that radio button shows.
                        if (tcpSetting.equals("true"))
                            dhcpValue = "false";

                        final String ipAddress = ipAddressET.getText().toString();
                        final String cidrValue = cidrET.getText().toString();
                        final String gateway = gatewayET.getText().toString();

                        // The netmask is taken only from the field of the mode currently checked.
                        // If neither mode is checked, netmask stays empty, a warning is logged and
                        // the mask check below rejects the commit.
                        if (slashNotationRB.isChecked())
                            netmask = OverWatchUtils.cidrToNetmask(cidrValue);

                        else if (manualRB.isChecked())
                            netmask = manualNetmaskET.getText().toString();

                        else
                            Log.w(TAG, "No options selected for netmask");


                        // The IP address is checked first, so a bad address is reported before any
                        // netmask or gateway problem.
                        if (ipAddress.equals("") || !OverWatchUtils.isValidIpAddress(ipAddress)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid IP Address", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        // The netmask of the chosen mode: a manual one counts only as a known mask.
                        if (netmask.equals("") || OverWatchUtils.netmaskToCIDR(netmask).equals("")) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid CIDR", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        // Only a gateway that is switched on has to be entered.
                        if (currentOverWatchPrefs.getGatewayEnabled() && (gateway.equals("") || !OverWatchUtils.isValidIpAddress(gateway))) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid Gateway IP", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        // The start and end of the DHCP range are derived only from the board's
                        // address, as indexes 0 and 1 of the returned array.
                        String[] dhcpRange = OverWatchUtils.getDHCPRange(ipAddress);

                        String dhcpStart = dhcpRange[0];
                        String dhcpEnd = dhcpRange[1];

                        String[] ipAddressSplit = ipAddress.split("\\.");
                        String[] netmaskSplit = netmask.split("\\.");

                        String network_address = OverWatchUtils.getNetworkAddress(ipAddressSplit, netmaskSplit);
                        String broadcast_address = OverWatchUtils.getBroadcastAddress(ipAddressSplit, netmaskSplit);

                        // The section's field order is IP, mask, DHCP flag, UDP, TCP, gateway,
                        // network address, broadcast address, DHCP start, DHCP end, gateway
                        // toggle. A disabled gateway still sends the field's text, together with
                        // the toggle "false".
                        String[] values = new String[]{ipAddress, netmask, dhcpValue, udpSetting, tcpSetting, gateway, network_address, broadcast_address, dhcpStart, dhcpEnd, gatewayToggle};

                        sshUtil.commitValues("network", values, null);

                        String message;

                        // With TCP on, the camera section is committed a second time with
                        // framerate "5" and quality "70". The prompt text below tells the user
                        // about these two values.
                        if (tcpSetting.equals("true")){

                            // The order matches the camera dialog's array: framerate, quality,
                            // detection, threshold, noise, marker, width, height. Every other
                            // value is copied from preferences, and the width and height fall back
                            // to their "never stored" defaults.
                            String[] camValues = new String[]{"5", "70", sharedPreferences.getString("ow_motion_detection", null),
                                    sharedPreferences.getString("ow_stream_threshold", null),
                                    sharedPreferences.getString("ow_noise_level", null),
                                    sharedPreferences.getString("ow_motion_marker", null),
                                    sharedPreferences.getString("res_width", "res_width_value"),
                                    sharedPreferences.getString("res_height", "res_height_value")};

                            sshUtil.commitValues("camConfigs", camValues, null);

                            message = "These Network changes require a board reboot to take affect.\nFramerate will automatically be set to 5 fps and Quality will be set to 70.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";

                        }

                        else
                            message = "These Network changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";

                        closeKeyboard(mapView, view);

                        // Network changes always lead to the reboot prompt; only its message
                        // depends on whether TCP is on.
                        showRebootConfirmDialog(prefContext, resources, sshUtil, callback, rebootCallback, "Reboot Required", message);


                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Asks whether to reboot now. Both answers call rebootCallback, which the caller uses to close
     * its own settings dialog. Only yes sends the reboot command and also calls callback, the
     * caller's outer reboot listener. Buttons set through setButton close this prompt on their own
     * after their handler runs.
     */
    public static void showRebootConfirmDialog(final Context prefContext, Resources resources, final SSHUtil sshUtil, final IRebootCallback callback, final IRebootCallback rebootCallback, String title, String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();

        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        // Declining does not reboot, but it still closes the parent dialog through rebootCallback;
        // the committed values stay sent.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                rebootCallback.onRebooting();

            }
        });

        // The order is send the command first, then tell the outer listener, then close the parent
        // dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sshUtil.sendRebootCommand();
                callback.onRebooting();
                rebootCallback.onRebooting();

            }
        });
        alertDialog.show();

    }

    /**
     * Edits the UDP and TCP send intervals, the TCP timeout and the multicast group and ports used
     * for SA output. After validation, it commits "saNetwork" and always asks for a reboot.
     */
    public static void showSANetworkDialog(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil, final IRebootCallback callback){
        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.sa_network_settings, null);
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {

                alertDialog.dismiss();

            }
        };

        final EditText udpSleepET = view.findViewById(R.id.udpSleepValue);
        final EditText tcpSleepET = view.findViewById(R.id.tcpSleepValue);
        final EditText timeoutET = view.findViewById(R.id.timeoutValue);
        final EditText atakGroupET = view.findViewById(R.id.atakGroupValue);
        final EditText atakUdpPortET = view.findViewById(R.id.atakUdpPortValue);
        final EditText atakTcpPortET = view.findViewById(R.id.atakTcpPortValue);


        // All six values are optional in preferences; a missing key leaves its field empty, and
        // validation then blocks the commit until it is filled.
        final String udpIntervalSetting = sharedPreferences.getString("ow_udp_interval", null);
        final String tcpIntervalSetting = sharedPreferences.getString("ow_tcp_interval", null);
        final String timeoutSetting = sharedPreferences.getString("ow_timeout", null);
        final String atakUdpGroupSetting = sharedPreferences.getString("ow_atak_udp_group", null);
        final String atakUdpPortSetting = sharedPreferences.getString("ow_atak_udp_port", null);
        final String atakTcpPortSetting = sharedPreferences.getString("ow_atak_tcp_port", null);


        if (udpIntervalSetting != null)
            udpSleepET.setText(udpIntervalSetting);

        if (tcpIntervalSetting != null)
            tcpSleepET.setText(tcpIntervalSetting);

        if (timeoutSetting != null)
            timeoutET.setText(timeoutSetting);

        if (atakUdpGroupSetting != null)
            atakGroupET.setText(atakUdpGroupSetting);

        if (atakUdpPortSetting != null)
            atakUdpPortET.setText(atakUdpPortSetting);

        if (atakTcpPortSetting != null)
            atakTcpPortET.setText(atakTcpPortSetting);


        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("SA Network Settings");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                closeKeyboard(mapView, view);

                dialog.dismiss();

            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                button.setText("Commit");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String udpSleep = udpSleepET.getText().toString();
                        String tcpSleep = tcpSleepET.getText().toString();
                        String timeout = timeoutET.getText().toString();
                        String atakUdpGroup = atakGroupET.getText().toString();
                        String atakUdpPort = atakUdpPortET.getText().toString();
                        String atakTcpPort = atakTcpPortET.getText().toString();

                        // The two intervals and the timeout are only checked for being non-empty;
                        // their contents are sent as typed. The group and both ports get format
                        // checks further down.
                        if (udpSleep.equals("")) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter UDP Interval", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        if (tcpSleep.equals("")) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter TCP Interval", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        if (timeout.equals("")) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter TCP Network Timeout", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        if (atakUdpGroup.equals("") || !OverWatchUtils.isValidMulticastIpAddress(atakUdpGroup)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid UDP Group", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        if (atakUdpPort.equals("") || !OverWatchUtils.isValidPort(atakUdpPort)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid UDP Port", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        if (atakTcpPort.equals("") || !OverWatchUtils.isValidPort(atakTcpPort)) {

                            mapView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mapView.getContext(), "Enter Valid TCP Alert Port", Toast.LENGTH_SHORT).show();

                                }
                            });

                            return;

                        }

                        String[] values = new String[]{udpSleep, tcpSleep, timeout, atakUdpGroup, atakUdpPort, atakTcpPort};

                        // This is the only commitValues call in this class with a non-null third
                        // argument.
                        sshUtil.commitValues("saNetwork", values, "atak");

                        closeKeyboard(mapView, view);

                        showRebootConfirmDialog(prefContext, resources, sshUtil, callback, rebootCallback, "Reboot Required", "These SA Network changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?");

                    }
                });

            }
        });

        alertDialog.show();


    }

    /**
     * Shows the board's TCP alert address list. It loads the list from the board asynchronously,
     * lets the user add or remove entries in the adapter, and writes the whole list back only
     * after a confirmed commit. Cancel, after confirmation, throws the edits away because the
     * adapter's list was never sent.
     */
    public static void showTCPAddresses(final Context pluginContext, final Context prefContext, final Resources resources, final MapView mapView, final SharedPreferences sharedPreferences, final SSHUtil sshUtil) {

        final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
        final View view = LayoutInflater.from(pluginContext).inflate(R.layout.tcp_addresses_dialog, null);
        // The adapter holds the working copy of the list. Adding and deleting change only this
        // copy, and commit sends it with getTCPAddresses.
        final TCPAddressAdapter adapter = new TCPAddressAdapter(LayoutInflater.from(pluginContext), sharedPreferences, resources);

        final ProgressBar progressBar = view.findViewById(R.id.tcp_address_progressbar);
        final ListView listView = view.findViewById(R.id.tcp_address_listview);
        final Button deleteAllTCPBtn = view.findViewById(R.id.tcpDeleteAllBtn);
        final Button addTCPBtn = view.findViewById(R.id.tcpAddBtn);

        // sshUtil calls this when the fetch finishes. The UI changes are posted to the map view,
        // so they run on its UI thread. Until then the progress bar stays visible, and the two
        // list buttons are only enabled here.
        final ITCPListCallback callback = new ITCPListCallback() {
            @Override
            public void onTCPAddressesFound(final ArrayList<String> tcpAddresses) {

                mapView.post(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        deleteAllTCPBtn.setEnabled(true);
                        addTCPBtn.setEnabled(true);
                        adapter.setTCPAddresses(tcpAddresses);
                        listView.setAdapter(adapter);

                    }
                });

            }
        };

        // Asks for confirmation before clearing. The message reminds the user that cancelling the
        // outer dialog restores the list, since nothing has been sent yet.
        deleteAllTCPBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog deleteAlertDialog = new AlertDialog.Builder(prefContext).create();

                deleteAlertDialog.setTitle("REMOVE All");

                deleteAlertDialog.setMessage("Are you sure you want to remove all TCP IP Addresses?\n\nYou can undo this action by canceling instead of committing.");

                deleteAlertDialog.setIcon(R.drawable.overwatch_80_80);

                deleteAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteAlertDialog.dismiss();

                    }
                });

                deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "REMOVE ALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the adapter is cleared; the board keeps its list until the outer
                        // commit is confirmed.
                        adapter.deleteAllTCPAddresses();

                    }
                });

                deleteAlertDialog.show();

            }
        });

        addTCPBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Receives an address from the add dialog, which passes only non-empty, validated
                // strings, and appends it to the adapter's working list.
                ITCPCallback callback = new ITCPCallback() {
                    @Override
                    public void onAddAddress(String tcpAddress) {

                        if (tcpAddress != null)
                            adapter.addTCPAddress(tcpAddress);


                    }
                };

                SetupDialogUtil.showAddTCPIpAddressDialog(pluginContext, prefContext, resources, mapView, callback);

            }
        });



        final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));


        alertDialog.setTitle("TCP Alert IP Addresses");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        // This placeholder only makes the dialog create a negative button; in onShow, the button
        // is given a handler that asks for confirmation.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // This uses the captured alertDialog, not the onShow parameter; both refer to the
                // same dialog.
                final Button commitButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                commitButton.setText("Commit");

                commitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AlertDialog confirmDialog = new AlertDialog.Builder(prefContext).create();

                        confirmDialog.setTitle("Confirm COMMIT");

                        confirmDialog.setMessage("Are you sure you want to commit your changes?");

                        confirmDialog.setIcon(R.drawable.overwatch_80_80);

                        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });

                        confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM COMMIT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The address list is sent to the board at the last address stored
                                // under ow_lastIpAddress. If no address is stored, nothing is
                                // sent, but the dialog still closes, and the edits are lost.
                                String ipAddress = sharedPreferences.getString("ow_lastIpAddress", null);

                                if (ipAddress != null)
                                    sshUtil.setTCPIpAddresses(adapter.getTCPAddresses(), ipAddress);

                                alertDialog.dismiss();

                            }
                        });

                        confirmDialog.show();

                    }
                });

                // Cancel is rewired like Commit, so that discarding the edits also needs a second
                // confirmation instead of closing at once.
                final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                cancelButton.setText("Cancel");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AlertDialog cancelDialog = new AlertDialog.Builder(prefContext).create();

                        cancelDialog.setTitle("Confirm CANCEL");

                        cancelDialog.setMessage("Are you sure you want to cancel your changes?");

                        cancelDialog.setIcon(R.drawable.overwatch_80_80);

                        cancelDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });

                        cancelDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                alertDialog.dismiss();

                            }
                        });

                        cancelDialog.show();

                    }
                });

            }

        });

        // The dialog is shown before the fetch starts, so the progress bar is visible while
        // sshUtil looks up the addresses.
        alertDialog.show();


        // The board is queried at the same stored address the commit uses. If none is stored, the
        // fetch never starts and the list stays hidden behind the progress bar.
        String lastIpAddress = sharedPreferences.getString("ow_lastIpAddress", null);

        if (lastIpAddress != null)
            sshUtil.getTCPIpAddresses(callback, lastIpAddress);


    }

    /**
     * Lets the user add a feed by hand, from a name, an IPv4 address and a port. A valid entry is
     * stored in SensorMetaDataManager with the current time, and then callback.onPreferenceChanged
     * is called. Cancel closes the dialog without calling callback.
     */
    public static void showHandJamOverWatchFeedDialogConfig(final Context pluginContext, final Context prefContext, final MapView mapView, final Resources resources, final IOnPreferenceChangedCallback callback) {

        // All dialog work is posted to the map view, so the method can be called from any thread
        // and the views are still built on the UI thread.
        mapView.post(new Runnable() {
            @Override
            public void run() {

                final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
                final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));
                final View v = LayoutInflater.from(pluginContext).inflate(R.layout.streams_settings_dialog, null);

                final EditText cameraNameET = v.findViewById(R.id.camera1NameET);
                final EditText urlET = v.findViewById(R.id.url);
                final EditText portET = v.findViewById(R.id.port);

                alertDialog.setTitle("Hand Jam Feed Setup");
                alertDialog.setView(v);
                alertDialog.setIcon(drawable);
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();

                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {


                    }
                });

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        final Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                        button.setText("Confirm");

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                final String cameraName = cameraNameET.getText().toString();
                                final String ipAddress = urlET.getText().toString();
                                final String port = portET.getText().toString();

                                // The else-if chain checks name, address and port in that order,
                                // and reports only the first failing field. The dialog closes only
                                // in the last branch.
                                if (cameraName.equals("")) {

                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(mapView.getContext(), "Enter the name of the camera.", Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }

                                else if (ipAddress.equals("") || !OverWatchUtils.isValidIpAddress(ipAddress)){

                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(mapView.getContext(), "Enter a valid IP Address.", Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }

                                else if (port.equals("") || !OverWatchUtils.isValidPort(port))
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(mapView.getContext(), "Enter a valid Port.", Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                else{

                                    // The dialog is closed before the manager and the callback
                                    // run. In the feed list, that callback closes the list and
                                    // opens a new one.
                                    alertDialog.dismiss();

                                    // The timestamp is the wall-clock time in milliseconds at the
                                    // moment of saving.
                                    SensorMetaData sensorMetaData = new SensorMetaData(cameraName, ipAddress, port, System.currentTimeMillis());
                                    SensorMetaDataManager.getInstance().addHandJam(sensorMetaData);

                                    callback.onPreferenceChanged();

                                }

                            }
                        });

                    }
                });

                alertDialog.show();


            }
        });


    }

    /**
     * Lists the manager's current sensors in a FeedAdapter and keeps the list in step with the
     * manager through a change listener for as long as the dialog is open. Choosing a feed or
     * changing a stream is passed to callback, and then the list closes. The Hand Jam button opens
     * the manual-entry dialog above this one and, after a save, reopens this list.
     */
    public static void showOverWatchFeedsConfig(final Context pluginContext, final Context prefContext, final MapView mapView, final Resources resources, final SharedPreferences sharedPreferences, final IChangeStreamCallback callback, final boolean isFromSettings) {

        // As with the hand-jam dialog, the whole build is posted to the map view's UI thread.
        mapView.post(new Runnable() {
            @Override
            public void run() {

                final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
                final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));
                final View v = LayoutInflater.from(pluginContext).inflate(R.layout.feeds_dialog, null);
                final ListView listView = v.findViewById(R.id.feedsLV);
                final ProgressBar progressBar = v.findViewById(R.id.noFeedsTV);

                // With no sensors yet, the list is hidden and the progress bar shown instead. The
                // change listener below repeats the same test on each update.
                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                    listView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }


                else {

                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                }


                // Wraps the caller's callback so that each event also closes this dialog after it
                // has been forwarded.
                IChangeStreamCallback changeStreamCallback = new IChangeStreamCallback() {
                    @Override
                    public void onChangeStreamCallback() {

                        callback.onChangeStreamCallback();
                        alertDialog.dismiss();

                    }

                    @Override
                    public void onSensorSelected(SensorMetaData sensorMetaData) {

                        callback.onSensorSelected(sensorMetaData);
                        alertDialog.dismiss();

                    }
                };

                // Created with pluginContext's resources and the manager's current sensor
                // collection as its data. isFromSettings is passed through unchanged.
                final FeedAdapter feedAdapter = new FeedAdapter(LayoutInflater.from(pluginContext), pluginContext, prefContext, mapView, pluginContext.getResources(), sharedPreferences, changeStreamCallback, SensorMetaDataManager.getInstance().getCurrentSensors(), isFromSettings);
                listView.setAdapter(feedAdapter);

                // Change events may arrive from any thread, so the refresh is posted to the map
                // view's UI thread. It then redraws the list and switches between the list and the
                // progress bar.
                final IOnFeedDataSetChanged onFeedDataSetChanged = new IOnFeedDataSetChanged() {
                    @Override
                    public void onFeedDataSetChanged() {

                        mapView.post(new Runnable() {
                            @Override
                            public void run() {

                                feedAdapter.notifyDataSetChanged();

                                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                                    listView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                }


                                else {

                                    listView.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);

                                }


                            }
                        });

                    }
                };

                // Registration happens before the dismiss listener is attached and before the
                // dialog is shown, so no change event is missed while the dialog is open.
                SensorMetaDataManager.getInstance().registerFeedDataSetChangedListener(onFeedDataSetChanged);
                // However the list closes (a feed picked, a stream changed, a hand jam saved), it
                // listens no more.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
                    }
                });

                alertDialog.setTitle("Select OverWatch Feed");
                alertDialog.setView(v);
                alertDialog.setIcon(drawable);
                alertDialog.setCancelable(false);

                // The positive slot is labelled Cancel here and only closes the list. Closing it
                // also runs the dismiss listener, so the manager receives the unregister call
                // twice for this listener.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);

                    }
                });

                // The negative slot carries the Hand Jam action. This placeholder is replaced in
                // onShow so that tapping it leaves the list open behind the manual-entry dialog.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Hand Jam", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {


                    }
                });

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        final Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);

                        button.setText("Hand Jam");

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Runs only after a hand-jammed feed has been saved. It closes
                                // this list, which unregisters its listener, and opens a new one
                                // built from the updated sensor set, with the same caller callback
                                // and flag.
                                IOnPreferenceChangedCallback onPreferenceChangedCallback = new IOnPreferenceChangedCallback() {
                                    @Override
                                    public void onPreferenceChanged() {

                                        alertDialog.dismiss();

                                        showOverWatchFeedsConfig(pluginContext, prefContext, mapView, resources, sharedPreferences, callback, isFromSettings);

                                    }
                                };

                                showHandJamOverWatchFeedDialogConfig(pluginContext, prefContext, mapView, resources, onPreferenceChangedCallback);

                            }
                        });

                    }
                });

                alertDialog.show();


            }
        });


    }

    /**
     * Asks whether to remove one sensor and, if the user agrees, removes it from
     * SensorMetaDataManager by its UID. The message names the sensor's callsign and video address.
     */
    public static void showOverWatchFeedsDeleteDialogConfig(final Context prefContext, final MapView mapView, final Resources resources, final SensorMetaData sensorToDelete) {

        mapView.post(new Runnable() {
            @Override
            public void run() {

                final AlertDialog alertDialog = new AlertDialog.Builder(prefContext).create();
                final BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));

                alertDialog.setTitle("Delete OverWatch Feed");
                alertDialog.setMessage("Are you sure you want to delete: " + sensorToDelete.getContactCallsign() + " (" + sensorToDelete.getVideoAddress() + ")?");
                alertDialog.setIcon(drawable);
                alertDialog.setCancelable(false);

                // The roles here are swapped compared with the settings dialogs: the positive slot
                // is Cancel and the negative slot is Delete.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();

                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                         // The removal goes through the manager. Any open feed list hears about it
                         // only through its registered change listener.
                         SensorMetaDataManager.getInstance().deleteSensorByUID(sensorToDelete.getSensorUID());
                         alertDialog.dismiss();

                    }
                });

                alertDialog.show();


            }
        });


    }


}
