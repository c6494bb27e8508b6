/*
 * Builds the non-cancelable configuration dialog for an OverWatch board and keeps it in step with
 * the board's replies over SSH. initialize inflates the layout, binds every view, restores the
 * last IP address and hands itself to a new SSHUtil; it must run before create, since every click
 * handler and callback uses the fields it sets. Clicks either start an SSH connection check or
 * open a sub-dialog through SetupDialogUtil, passing the shared contexts, preferences and sshUtil.
 * Results come back through the listener methods, which post UI changes onto mapView's thread and
 * copy parsed values into SharedPreferences under "ow_" keys, one row per setting id.
 */
package com.galdetix.android.overwatchplugin.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.IChangeStreamCallback;
import com.galdetix.android.overwatchplugin.utils.ISSHListener;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.overwatchplugin.utils.SetupDialogUtil;
import com.galdetix.android.overwatchplugin.utils.ssh.SSHUtil;

/**
 * One object serves as the dialog builder, the click listener for every button and the callback
 * target for SSH, reboot and stream events, so all results end up in the fields declared below.
 */
public class ConfigurationAlertDialogBuilder extends AlertDialog.Builder implements View.OnClickListener, ISSHListener, IRebootCallback, IChangeStreamCallback {

    private static final String TAG = "ConfigAlertDialog";

    /**
     * pluginContext inflates the plugin's layout. prefContext is passed on to each sub-dialog
     * alongside resources, mapView and the shared preferences.
     */
    private Context pluginContext, prefContext;
    private MapView mapView;
    private Resources resources;

    /**
     * The dialog onRebooting dismisses: either the one given to initialize or, when that was null,
     * the first one create() returns.
     */
    private AlertDialog configDialog;

    //SSH Util and callback
    private SharedPreferences sharedPreferences;
    /**
     * Built in initialize with this builder passed in. Every sub-dialog opened from onClick gets
     * this same instance, so all SSH traffic for the dialog goes through it.
     */
    private SSHUtil sshUtil;

    /**
     * Shows the connection state: yellow "Connecting..." while a check runs, then green
     * "Connected" or red "Not Connected".
     */
    private TextView overWatchStatusTV;
    private ProgressBar overWatchStatusProgress;
    private TextView ipAddressTV;
    /**
     * Both buttons are disabled while a connection check runs and re-enabled when it finishes,
     * whatever the result.
     */
    private Button connectToOverWatchBtn, selectFeedsBtn;

    //Cameras Config submenu
    private TextView configsTV;
    // The rows' own text colour, which a failure's red gives way to when values arrive.
    private ColorStateList valuesTextColor;
    /**
     * Each settings row pairs a value TextView with a progress bar, and the callbacks keep them
     * opposite: text hidden while the bar shows, and the reverse once values or an error arrive.
     */
    private ProgressBar configsProgress;
    private Button configsBtn;

    //Camera settings submenu
    private TextView cam1ConfigsTV;
    private ProgressBar cam1ConfigsProgress;
    private Button cam1ConfigsBtn;

    //Motion Alerts
    private TextView alertsTV;
    private ProgressBar alertsProgress;
    private Button alertsBtn;

    //TakServer Config
    private TextView saNetworkTV;
    private ProgressBar saNetworkProgress;
    private Button saNetworkBtn;

    //Network Settings
    private TextView networkTV;
    private ProgressBar networkProgress;
    private Button networkBtn;

    /**
     * These three buttons, like the row buttons, are enabled in
     * onCheckCurrentOverWatchConfsFinished. Before that, their state comes from the layout.
     */
    private Button tcpAddressesBtn;
    private Button factoryBtn;
    private Button rebootBtn;

    /**
     * Only the title and the Close button are set here. The icon and view need plugin resources
     * and are set in initialize. Because the dialog is not cancelable, back presses and outside
     * taps do not close it, so Close or onRebooting are the ways it is dismissed.
     */
    public ConfigurationAlertDialogBuilder(Context context) {
        super(context);
        setTitle("OverWatch Board Configuration");
        setCancelable(false);
        setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the address from the IP field rather than from preferences, so whatever the user typed
     * last is checked.
     */
    private void checkOverWatchConnection() {
        //Get the current ip address
        String currentIpAddress = ipAddressTV.getText().toString();

        // An empty field and an invalid address each get their own toast. Toasts go through
        // mapView.post, so they are shown on the view's thread.
        if(currentIpAddress != null && !currentIpAddress.equals("")) {
            // A valid address is committed to "ow_lastIpAddress" before the SSH check starts, so
            // initialize restores it the next time the dialog is built, even if the check then
            // fails.
            if (OverWatchUtils.isValidIpAddress(currentIpAddress)) {
                //Save the IP Address
                sharedPreferences.edit().putString("ow_lastIpAddress", currentIpAddress).commit();
                //Make a call via SSH to check if overwatch is connected
                sshUtil.sendCheckForOverWatchConnectionCommand(currentIpAddress);
            } else {
                //Not a valid IP Address
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mapView.getContext(), "Enter a valid IP Address", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            //Show a toast with information
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Enter the ip address of the OverWatch System", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Uses the same validation as checkOverWatchConnection. It differs only in what a valid
     * address leads to: the TCP addresses dialog instead of a connection check.
     */
    private void showTCPAddressesDialog() {
        //Get the current ip address
        String currentIpAddress = ipAddressTV.getText().toString();
        if(currentIpAddress != null && !currentIpAddress.equals("")) {
            if (OverWatchUtils.isValidIpAddress(currentIpAddress)) {
                sharedPreferences.edit().putString("ow_lastIpAddress", currentIpAddress).commit();
                // The address is saved first. The dialog itself gets no address argument, only the
                // preferences and sshUtil.
                SetupDialogUtil.showTCPAddresses(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil);
            } else {
                //Not a valid IP Address
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mapView.getContext(), "Enter a valid IP Address", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            //Show a toast with information
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Enter the ip address of the OverWatch System", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Must be called before the dialog is created. It sets the view, and every callback and click
     * handler uses the fields assigned here. alertDialog is the dialog that onRebooting dismisses
     * (null: the one create() makes).
     */
    public void initialize(Context pluginContext, Context prefContext, MapView mapView, Resources resources, SharedPreferences prefs, AlertDialog alertDialog) {
        // All of these are stored before the icon, view and SSHUtil are created, because those
        // steps and every later callback read them.
        this.pluginContext = pluginContext;
        this.prefContext = prefContext;
        this.mapView = mapView;
        this.resources = resources;
        sharedPreferences = prefs;
        configDialog = alertDialog;
        // The icon is a plugin drawable, so it is read once the plugin resources are known.
        setIcon(new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80)));

        //For interacting with the OverWatch
        sshUtil = new SSHUtil(this, prefs);

        //Get the View from the inflater
        View setupFragmentView = LayoutInflater.from(pluginContext).inflate(R.layout.setup_fragment_view, null);
        //***Overwatch Connection Text View***
        overWatchStatusTV = setupFragmentView.findViewById(R.id.cameraConnectionStatus);
        overWatchStatusProgress = setupFragmentView.findViewById(R.id.connectionProgress);
        ipAddressTV = setupFragmentView.findViewById(R.id.ipAddressTV);
        connectToOverWatchBtn = setupFragmentView.findViewById(R.id.connectToOverWatch);
        selectFeedsBtn = setupFragmentView.findViewById(R.id.selectOverWatch);

        //Cameras Config submenu
        configsTV = setupFragmentView.findViewById(R.id.configValues);
        // The layout's own text colours are captured here, before any failure turns a row red.
        // onGetValues restores every row to this colour, so an error shown earlier disappears once
        // real values arrive.
        valuesTextColor = configsTV.getTextColors();
        configsProgress = setupFragmentView.findViewById(R.id.configsProgressBar);
        configsBtn = setupFragmentView.findViewById(R.id.configsBtn);

        //Camera settings submenu
        cam1ConfigsTV = setupFragmentView.findViewById(R.id.camSettingsValue1);
        cam1ConfigsProgress = setupFragmentView.findViewById(R.id.camSettingsProgressBar1);
        cam1ConfigsBtn = setupFragmentView.findViewById(R.id.camSettingBtn1);

        //Motion Alerts
        alertsTV = setupFragmentView.findViewById(R.id.alertValues);
        alertsProgress = setupFragmentView.findViewById(R.id.alertProgressBar);
        alertsBtn = setupFragmentView.findViewById(R.id.motionAlertsBtn);

        //TakServer Config
        saNetworkTV = setupFragmentView.findViewById(R.id.saNetworkValues);
        saNetworkProgress = setupFragmentView.findViewById(R.id.saNetworkProgressBar);
        saNetworkBtn = setupFragmentView.findViewById(R.id.saNetworkBtn);

        //Network Settings
        networkTV = setupFragmentView.findViewById(R.id.networkSettingsValues);
        networkProgress = setupFragmentView.findViewById(R.id.networkSettingsProgressBar);
        networkBtn = setupFragmentView.findViewById(R.id.networkSettingsBtn);

        factoryBtn = setupFragmentView.findViewById(R.id.factoryDefaultsBtn);
        tcpAddressesBtn = setupFragmentView.findViewById(R.id.tcpAddresses);
        rebootBtn = setupFragmentView.findViewById(R.id.reboot);

        //Add listeners
        connectToOverWatchBtn.setOnClickListener(this);
        // Every button goes to the one onClick, which tells them apart by view id.
        configsBtn.setOnClickListener(this);
        cam1ConfigsBtn.setOnClickListener(this);
        alertsBtn.setOnClickListener(this);
        saNetworkBtn.setOnClickListener(this);
        networkBtn.setOnClickListener(this);
        tcpAddressesBtn.setOnClickListener(this);
        factoryBtn.setOnClickListener(this);
        rebootBtn.setOnClickListener(this);
        selectFeedsBtn.setOnClickListener(this);

        //Get the last valid ip address entered
        String lastIp = sharedPreferences.getString("ow_lastIpAddress", null);
        // With no saved address the field keeps whatever text the layout gives it. The restored
        // address is only shown, not checked, until the user presses connect.
        if (lastIp != null) {
            ipAddressTV.setText(lastIp);
        }

        //Set the dialog view
        setView(setupFragmentView);
    }

    @Override
    public AlertDialog create() {
        // Overridden so that onRebooting has a dialog to dismiss even when initialize received
        // null.
        AlertDialog alertDialog = super.create();
        // Only the first dialog is kept: later create() calls return new dialogs but leave
        // configDialog pointing at the first one.
        if (configDialog == null)
            configDialog = alertDialog;
        return alertDialog;
    }

    @Override
    public void onCheckConnectionFinished(final String response) {
        // The response is logged before posting, so it appears in the log even if the UI update
        // runs later.
        Log.d(TAG, "Connection Response: " + response);
        mapView.post(new Runnable() {
            @Override
            public void run() {
                overWatchStatusProgress.setVisibility(View.GONE); //Hide the progress bar
                // Only the exact string "connected" counts as success. Any other reply, including
                // a different letter case, shows red "Not Connected".
                if(response.equals("connected")) {
                    //Set green Connected
                    overWatchStatusTV.setText("Connected");
                    overWatchStatusTV.setTextColor(Color.GREEN);
                    Log.d(TAG, "Overwatch is connected");
                    connectToOverWatchBtn.setEnabled(true);
                    // Reading the board's current settings is chained here, so it starts only
                    // after a successful check and never after a failed one.
                    selectFeedsBtn.setEnabled(true);
                    //Make call to initialize the current configurations
                    sshUtil.sendCheckCurrentOverWatchConfs();
                } else {
                    //Set red !Connected
                    Log.d(TAG,"Overwatch is not connected");
                    overWatchStatusTV.setText("Not Connected");
                    overWatchStatusTV.setTextColor(Color.RED);

                    //Now enable the buttons
                    connectToOverWatchBtn.setEnabled(true);
                    // The buttons are re-enabled on failure too, so the user can edit the address
                    // and try again.
                    selectFeedsBtn.setEnabled(true);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each case forwards the same shared state to a SetupDialogUtil method. Ids without a
        // case, which includes any view not wired up in initialize, do nothing.
        switch (v.getId()) {
            case R.id.connectToOverWatch:
                // Goes through validation first, so an empty or malformed address never reaches
                // sshUtil.
                checkOverWatchConnection();
                break;
            // Sub-dialogs that take this builder can report back through its callbacks, for
            // example onCommitValuesStarted and onParseStringArray for the row they edit.
            case R.id.configsBtn:
                //Show a dialog with current settings
                SetupDialogUtil.showConfigsDialog(pluginContext,prefContext,resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.camSettingBtn1:
                SetupDialogUtil.showCameraConfigsDialog(pluginContext,prefContext,resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.tcpAddresses:
                showTCPAddressesDialog();
                break;
            case R.id.motionAlertsBtn:
                //Show new dialog
                SetupDialogUtil.showMotionAlertsDialog(pluginContext,prefContext,resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.saNetworkBtn:
                SetupDialogUtil.showSANetworkDialog(pluginContext,prefContext,resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.networkSettingsBtn:
                SetupDialogUtil.showNetworkDialog(pluginContext,prefContext,resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.factoryDefaultsBtn:
                // Unlike the other sub-dialogs, the factory defaults dialog gets neither mapView,
                // the preferences nor this builder.
                SetupDialogUtil.showFactoryDefaultDialog(pluginContext,prefContext,resources, sshUtil);
                break;
            case R.id.reboot:
                IRebootCallback rebootCallback = new IRebootCallback() {
                    @Override
                    public void onRebooting() {
                    }
                };
                // This builder is passed along with the title and message text. Its own
                // onRebooting dismisses configDialog.
                SetupDialogUtil.showRebootConfirmDialog(prefContext, resources, sshUtil, this, rebootCallback, "Reboot OverWatch Board", "Are you sure you want to Power Cycle OverWatch? You will lose connection for a minute while it reboots.");
                break;
            case R.id.selectOverWatch:
                // Passing this lets a chosen sensor come back through onSensorSelected, which
                // fills the IP field.
                SetupDialogUtil.showOverWatchFeedsConfig(pluginContext, prefContext, mapView, resources, sharedPreferences, this, true);
                break;
        }
    }

    @Override
    public void onCheckConnectionStarted() {
        // Both buttons are disabled until onCheckConnectionFinished posts its update, so a second
        // check cannot be started while one is pending.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                overWatchStatusProgress.setVisibility(View.VISIBLE);
                overWatchStatusTV.setText("Connecting...");
                overWatchStatusTV.setTextColor(Color.YELLOW);
                //Disable button until connection is finished
                connectToOverWatchBtn.setEnabled(false);
                selectFeedsBtn.setEnabled(false);
            }
        });
    }

    @Override
    public void onCheckCurrentOverWatchConfsStarted() {
        // All five rows switch to their progress bars at once. Each then returns to text
        // separately, through onGetValues or onScriptFail for its id.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                //Hide text
                configsTV.setVisibility(View.GONE);
                configsProgress.setVisibility(View.VISIBLE);

                //Hide text
                cam1ConfigsTV.setVisibility(View.GONE);
                cam1ConfigsProgress.setVisibility(View.VISIBLE);

                //Hide text
                alertsTV.setVisibility(View.GONE);
                alertsProgress.setVisibility(View.VISIBLE);

                //Hide text
                saNetworkTV.setVisibility(View.GONE);
                saNetworkProgress.setVisibility(View.VISIBLE);

                //Hide text
                networkTV.setVisibility(View.GONE);
                networkProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    //Called when there is a connection failure, show a toast
    @Override
    public void onConnectionIssue() {
        // Only a toast is shown. The status text, progress bar and button states are left as they
        // were.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(), "Could not connect.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the row buttons and the three action buttons are enabled here. The connect and
     * select-feeds buttons are handled by the connection callbacks.
     */
    @Override
    public void onCheckCurrentOverWatchConfsFinished() {
        //Enable the other buttons
        mapView.post(new Runnable() {
            @Override
            public void run() {
                configsBtn.setEnabled(true);
                cam1ConfigsBtn.setEnabled(true);
                alertsBtn.setEnabled(true);
                saNetworkBtn.setEnabled(true);
                networkBtn.setEnabled(true);
                rebootBtn.setEnabled(true);
                tcpAddressesBtn.setEnabled(true);
                factoryBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onCommitValuesStarted(String id) {
        // Unlike onCheckCurrentOverWatchConfsStarted, this switches a single row to its progress
        // bar. "camSA" and any other unknown id do nothing here.
        switch (id) {
            case "overwatchConfigs":
                //Show the progress bar for this option
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.GONE);
                        configsProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "camConfigs":
                //Show the progress bar for this option
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        cam1ConfigsTV.setVisibility(View.GONE);
                        cam1ConfigsProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "motionAlerts":
                //Show the progress bar for this option
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        alertsTV.setVisibility(View.GONE);
                        alertsProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "saNetwork":
                //Show the progress bar for this option
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.GONE);
                        saNetworkProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "network":
                //Show the progress bar for this option
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.GONE);
                        networkProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
        }
    }

    /**
     * Shows result as the row's text for one of the five ids, hides its progress bar and restores
     * the normal text colour. onParseStringArray formats the text and calls this; unknown ids are
     * ignored.
     */
    public void onGetValues(String id, final String result) {
        switch (id) {
            case "overwatchConfigs":
                //Show the text for this option and hide progress bar
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.VISIBLE);
                        configsProgress.setVisibility(View.GONE);
                        configsTV.setText(result);
                        // Undoes the red that onScriptFail may have set earlier for this row.
                        configsTV.setTextColor(valuesTextColor);
                    }
                });
                break;
            case "camConfigs":
                //Show the text for this option and hide progress bar
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        cam1ConfigsTV.setVisibility(View.VISIBLE);
                        cam1ConfigsProgress.setVisibility(View.GONE);
                        cam1ConfigsTV.setText(result);
                        cam1ConfigsTV.setTextColor(valuesTextColor);
                    }
                });
                break;
            case "motionAlerts":
                //Show the text for this option and hide progress bar
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        alertsTV.setVisibility(View.VISIBLE);
                        alertsProgress.setVisibility(View.GONE);
                        alertsTV.setText(result);
                        alertsTV.setTextColor(valuesTextColor);
                    }
                });
                break;
            case "saNetwork":
                //Show the text for this option and hide progress bar
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.VISIBLE);
                        saNetworkProgress.setVisibility(View.GONE);
                        saNetworkTV.setText(result);
                        saNetworkTV.setTextColor(valuesTextColor);
                    }
                });
            // Without this break the network row would also receive the saNetwork text.
            break;
            case "network":
                //Show the text for this option and hide progress bar
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.VISIBLE);
                        networkProgress.setVisibility(View.GONE);
                        networkTV.setText(result);
                        networkTV.setTextColor(valuesTextColor);
                    }
                });
                break;
        }
    }

    @Override
    public void onParseStringArray(String settingId, String[] result) {
        switch (settingId) {
            // Reads indices 0 to 4, so at least five entries are needed. Index 2 is stored under
            // "ow_publish_mch" but is not shown in the row.
            case "overwatchConfigs":
                //Set this value to the text box and display it
                onGetValues(settingId, "Board Name: " + result[0] + "\nCam Name: " + result[1] + "\nPublish ATAK: " + result[3] + "\nVideo Port: " + result[4]);

                //Store the values from the UI in case the user cancels and it needs to be reset
                sharedPreferences.edit().putString("ow_board_name", result[0])
                        .putString("ow_camera_label", result[1])
                        .putString("ow_publish_mch", result[2])
                        .putString("ow_publish_atak", result[3])
                        .putString("ow_video_port", result[4])
                        .commit();
                break;
            // Reads indices 0 to 7. Resolution is built from two entries, for example "1280" and
            // "720" give "Resolution: 1280x720". Framerate is index 0 and quality index 1,
            // although they are stored in the other order.
            case "camConfigs":
                //Set this value to the text box and display it
                onGetValues(settingId, "Framerate: " + result[0] + "\nQuality: " + result[1] +
                        "\nDetection: " + result[2] + "\nThreshold: " + result[3] + "\nNoise: " + result[4] + "\nMarker: " + result[5] +
                        "\nResolution: " + result[6] + "x" + result[7]);
                //Store these values
                sharedPreferences.edit().putString("ow_stream_quality", result[1])
                        .putString("ow_stream_framerate", result[0])
                        .putString("ow_motion_detection", result[2])
                        .putString("ow_stream_threshold", result[3])
                        .putString("ow_noise_level", result[4])
                        .putString("ow_motion_marker", result[5])
                        .putString("res_width", result[6])
                        .putString("res_height", result[7])
                        .commit();
                break;
            // This id has no row, so nothing is shown. Only preferences change, from indices 2 to
            // 9, so at least ten entries are needed.
            case "camSA":
                //Store the field of view and location values
                sharedPreferences.edit().putString("ow_fov_bearing", result[2])
                        .putString("ow_fov_range", result[3])
                        .putString("ow_fov_angle", result[4])
                        .putString("ow_fov_color", result[5])
                        .putString("ow_fov_alpha", result[6])
                        .putString("ow_location_mode", result[7])
                        .putString("ow_radio_ip", result[8])
                        .putString("ow_gps_update_rate", result[9])
                        .commit();
                //Only store the board position for user location mode or a full response
                if (result[7].equals("user") || result.length == 11) {
                    // Latitude and longitude (indices 0 and 1) are stored when index 7 is "user"
                    // or the array has exactly eleven entries. For example, a ten-entry reply with
                    // any other mode leaves the stored position as it was.
                    sharedPreferences.edit().putString("ow_board_latitude", result[0])
                            .putString("ow_board_longitude", result[1])
                            .commit();
                }
                break;
            // Only the first three values are shown. Indices 3 and 4 are stored but not displayed,
            // so at least five entries are needed.
            case "motionAlerts":
                //Set this value to the text box and display it
                onGetValues(settingId, "UDP Group: " + result[0] + "\nUDP Port: " + result[1] + "\nTCP Port: " + result[2]);

                sharedPreferences.edit().putString("ow_udp_motion_group", result[0])
                        .putString("ow_udp_motion_port", result[1])
                        .putString("ow_tcp_motion_port", result[2])
                        .putString("ow_lte_notification1", result[3])
                        .putString("ow_notification_port", result[4])
                        .commit();
                break;
            // Reads indices 0 to 5. The ATAK TCP port at index 5 also decides whether the TCP
            // input is rewired.
            case "saNetwork":
                //Set this value to the text box and display it
                onGetValues(settingId, "UDP Interval: " + result[0] + "\nTCP Interval: " + result[1] + "\nTimeout: " + result[2]
                        + "\nATAK UDP Group: " +  result[3] + "\nATAK UDP Port: " + result[4] + "\nATAK TCP Port: " + result[5]);

                //Only edit the input method if the TCP port was changed
                String currentTcpPort = sharedPreferences.getString("ow_atak_tcp_port", null);
                // This compares against the port stored before this reply, which is why the port
                // is committed only afterwards: storing it first would make the two always equal.
                // With no stored port, the comparison with null fails, so the input is rewired.
                if(!result[5].equals(currentTcpPort)) {
                    //Get the old output string
                    String oldConnectString = sharedPreferences.getString("ow_input_connect_string", null);
                    //Need to modify the OWTCPSA listener in ATAK to point to the right address
                    String newConnectString = "0.0.0.0:" + result[5] + ":tcp";
                    OverWatchUtils.editInputMethod(getContext(), oldConnectString, newConnectString, "OWTCPSA");
                    // Stored so that the next port change knows which connect string to replace.
                    sharedPreferences.edit().putString("ow_input_connect_string", newConnectString).commit();
                }

                //Store these values
                sharedPreferences.edit().putString("ow_udp_interval", result[0])
                        .putString("ow_tcp_interval", result[1])
                        .putString("ow_timeout", result[2])
                        .putString("ow_atak_udp_group", result[3])
                        .putString("ow_atak_udp_port", result[4])
                        .putString("ow_atak_tcp_port", result[5])
                .commit();
                break;
            // The display order differs from the index order: the gateway (index 5) is shown
            // before DHCP (index 2). The netmask line adds the value netmaskToCIDR returns after a
            // slash.
            case "network":
                //Set this value to the text box and display it
                onGetValues(settingId, "IP Address: " + result[0] + "\nNetmask: " + result[1] + "/" + OverWatchUtils.netmaskToCIDR(result[1]) +
                        "\nGateway: " + result[5] +"\nDHCP: " + result[2] + "\nMulticast: " + result[3] +
                        "\nUnicast: " + result[4]);

                //Gateway input is toggled unless the value is commented out
                boolean gatewayInputToggled = !result[6].contains("#");
                // A reply longer than seven entries is read in its longer form: indices 0 and 1
                // are passed to the log writers, and index 10 is read, so that form needs at least
                // eleven entries.
                if (result.length > 7) {
                    if (result[0] != null) {
                        OverWatchUtils.writeIPAddressToLog(result[0]);
                    }

                    if (result[1] != null) {
                        OverWatchUtils.writeNetmaskToLog(result[1]);
                    }

                    // When present, index 10 overrides the "#" test: only "true" enables gateway
                    // input, and any other text disables it.
                    if (result[10] != null) {
                        gatewayInputToggled = result[10].equals("true");
                    }
                }


                //Store the values from the UI in case the user cancels and it needs to be reset
                sharedPreferences.edit().putString("ow_board_ip", result[0])
                        .putString("ow_netmask", result[1])
                        .putString("ow_authoritative_dhcp", result[2])
                        .putString("ow_multicast", result[3])
                        .putString("ow_unicast", result[4])
                        .putString("ow_gateway", result[5])
                        .putBoolean("gateway_input_toggled", gatewayInputToggled)
                        .commit();
                break;
        }
    }

    @Override
    public void onScriptFail(String id, final String error) {

        // Mirrors onGetValues for the same five ids, but shows the error text in red. The row's
        // previous values are not kept on screen, although the preferences keep the last values
        // that were parsed.
        switch (id) {
            case "overwatchConfigs":
                //Show the text for this option and hide progress bar and highlight red
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.VISIBLE);
                        configsProgress.setVisibility(View.GONE);
                        configsTV.setText(error);
                        // This red stays until onGetValues sets the row again.
                        configsTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "camConfigs":
                //Show the text for this option and hide progress bar and highlight red
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        cam1ConfigsTV.setVisibility(View.VISIBLE);
                        cam1ConfigsProgress.setVisibility(View.GONE);
                        cam1ConfigsTV.setText(error);
                        cam1ConfigsTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "motionAlerts":
                //Show the text for this option and hide progress bar and highlight red
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        alertsTV.setVisibility(View.VISIBLE);
                        alertsProgress.setVisibility(View.GONE);
                        alertsTV.setText(error);
                        alertsTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "saNetwork":
                //Show the text for this option and hide progress bar and highlight red
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.VISIBLE);
                        saNetworkProgress.setVisibility(View.GONE);
                        saNetworkTV.setText(error);
                        saNetworkTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "network":
                //Show the text for this option and hide progress bar and highlight red
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.VISIBLE);
                        networkProgress.setVisibility(View.GONE);
                        networkTV.setText(error);
                        networkTV.setTextColor(Color.RED);
                    }
                });
                break;
        }
    }

    @Override
    public void onChangeStreamCallback() {
    }

    /**
     * Needs configDialog to be set, either by initialize or by an earlier create().
     */
    @Override
    public void onRebooting() {
        //Close this dialog
        configDialog.dismiss();
    }

    /**
     * Only the address text changes: no connection check runs and nothing is saved until connect
     * or the TCP addresses button is pressed.
     */
    @Override
    public void onSensorSelected(SensorMetaData sensor) {
        //Just change the value of the ip address
        ipAddressTV.setText(sensor.getVideoAddress());
    }
}
