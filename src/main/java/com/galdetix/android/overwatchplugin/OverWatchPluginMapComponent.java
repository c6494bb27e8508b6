/*
 * Starts and stops the OverWatch plugin inside the map. onCreate applies the plugin theme, builds
 * the drop-down receiver and adds its show and close actions to a filter. It then fills in any
 * missing preferences, records whether the device can vibrate, prepares directories, files and the
 * crash handler, and initializes the sensor, network, alert and location singletons. It finishes
 * by adding a TCP input on the stored port and creating a preference screen. onDestroyImpl
 * unregisters the file transfer resolver and destroys three of the managers. All preferences use
 * the default store of the map view's context.
 */
package com.galdetix.android.overwatchplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.managers.AlertManager;
import com.galdetix.android.overwatchplugin.managers.NetworkManager;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.LocationManager;
import com.galdetix.android.overwatchplugin.objects.OverWatchFileTransferResolver;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.OverWatchPreferenceFragment;
import com.galdetix.android.overwatchplugin.utils.CrashReporterExceptionHandler;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.overwatchplugin.utils.ssh.SSHUtil;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.coremap.log.Log;

import java.util.UUID;

public class OverWatchPluginMapComponent extends DropDownMapComponent {

    public static final String TAG = "OWPluginMapComponent";


    public Context pluginContext;
    public MapView mapView;
    private SharedPreferences sharedPreferences;
    private OverWatchPreferenceFragment preferenceFragment;
    private OverWatchPluginDropDownReceiver ddr;

    @Override
    public void onCreate(final Context context, Intent intent, final MapView view) {

        // The theme is set before super.onCreate so it is already in place when the superclass
        // setup runs with this context.
        context.setTheme(R.style.ATAKPluginTheme);
        super.onCreate(context, intent, view);
        this.pluginContext = context;
        this.mapView = view;
        // Preferences come from the map view's context, not the plugin context, so the receiver
        // and the preference fragment work on this same store.
        this.sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mapView.getContext());

        // The receiver has to exist before the filter below is filled, because the filter takes
        // its action names.
        this.ddr = new OverWatchPluginDropDownReceiver(
                view, context);

        // register the file transfer resolver
        OverWatchFileTransferResolver.getInstance().init(mapView);

        Log.d(TAG, "registering the plugin filter");
        // The filter carries only the two actions that the receiver's onReceive handles.
        AtakBroadcast.DocumentedIntentFilter ddFilter = new AtakBroadcast.DocumentedIntentFilter();
        ddFilter.addAction(ddr.SHOW_PLUGIN);
        ddFilter.addAction(ddr.CLOSE_PLUGIN);
        a(ddr, ddFilter);


        // Every value is read before any default is written, so each null check below reflects
        // what was stored when onCreate started. Null means the key was never set; only then is a
        // default committed, so values the user changed are left alone.
        String fileTypeStored = sharedPreferences.getString("snap_shot_format", null);
        String compressionAmountStored = sharedPreferences.getString("snap_shot_compression_amount", null);
        String tcpPort = sharedPreferences.getString("ow_tcp_motion_port", null);
        String autoRecord = sharedPreferences.getString("overwatch_auto_record", null);
        String autoVideoSnapshot = sharedPreferences.getString("overwatch_auto_snapshot", null);
        String audioAlert = sharedPreferences.getString("overwatch_audio_alert", null);
        String udpMotionGroup = sharedPreferences.getString("ow_udp_motion_group", null);
        String udpMotionPort = sharedPreferences.getString("ow_udp_motion_port", null);
        String audioAlertFileCamera1 = sharedPreferences.getString("overwatch_audio_alert_file_camera_1", null);
        String udpSaGroup = sharedPreferences.getString("overwatch_udp_sa_group", null);
        String udpSaPort = sharedPreferences.getString("overwatch_udp_sa_port", null);
        String playbackSpeed = sharedPreferences.getString("overwatch_playback_speed", null);
        String autoRecordCamera1 = sharedPreferences.getString("overwatch_auto_record_camera_1", null);
        String autoSnapshotCamera1 = sharedPreferences.getString("overwatch_auto_snapshot_camera_1", null);
        String audioAlertCamera1 = sharedPreferences.getString("overwatch_audio_alert_camera_1", null);
        String audioAlertFileCamera1Set = sharedPreferences.getString("overwatch_audio_alert_file_camera_1", null);
        String vibrationOnMotionDetection = sharedPreferences.getString("overwatch_auto_vibrate_camera_1", null);
        String atakTcpPort = sharedPreferences.getString("ow_atak_tcp_port", null);
        String cameraNumber = sharedPreferences.getString("overwatch_selected_camera_number", null);

        // atakTcpPort is also set locally because the input connect string further down is built
        // from it.
        if (atakTcpPort == null){
            // add default port
            sharedPreferences.edit().putString("ow_atak_tcp_port", "8089").commit();
            atakTcpPort = "8089";
        }

        // add default snapshot format
        if (fileTypeStored == null){
            // commit writes synchronously, so each default is in storage before onCreate goes on
            // to the managers.
            sharedPreferences.edit().putString("snap_shot_format", "jpg").commit();
        }

        // add default snapshot compression size
        if (compressionAmountStored == null){
            sharedPreferences.edit().putString("snap_shot_compression_amount", "25").commit();
        }

        // add default motion db TCP port
        if (tcpPort == null){
            sharedPreferences.edit().putString("ow_tcp_motion_port", "1775").commit();
        }


        // add default auto record disabled
        if (autoRecord == null){
            sharedPreferences.edit().putString("overwatch_auto_record", "off").commit();
        }

        // add default auto snapshot disabled
        if (autoVideoSnapshot == null){
            sharedPreferences.edit().putString("overwatch_auto_snapshot", "off").commit();
        }

        // add default audio alert disabled
        if (audioAlert == null){
            sharedPreferences.edit().putString("overwatch_audio_alert", "off").commit();
        }

        // add default udp motion multicast group
        if (udpMotionGroup == null){
            sharedPreferences.edit().putString("ow_udp_motion_group", "224.3.4.5").commit();
        }

        // add default udp motion port
        if (udpMotionPort == null){
            sharedPreferences.edit().putString("ow_udp_motion_port", "23434").commit();
        }

        // add default udp motion audio alert file for camera 1
        if (audioAlertFileCamera1 == null){
            sharedPreferences.edit().putString("overwatch_audio_alert_file_camera_1", "klaxon.mp3").commit();
        }

        // add default selected camera number
        if (cameraNumber == null){
            sharedPreferences.edit().putString("overwatch_selected_camera_number", "1").commit();
        }

        if (udpSaGroup == null){
            sharedPreferences.edit().putString("overwatch_udp_sa_group", "224.3.4.6").commit();
        }

        if (udpSaPort == null){
            sharedPreferences.edit().putString("overwatch_udp_sa_port", "23435").commit();
        }

        if (playbackSpeed == null){
            sharedPreferences.edit().putString("overwatch_playback_speed", "1.0").commit();
        }

        if (autoRecordCamera1 == null){
            sharedPreferences.edit().putString("overwatch_auto_record_camera_1", "off").commit();
        }

        if (autoSnapshotCamera1 == null){
            sharedPreferences.edit().putString("overwatch_auto_snapshot_camera_1", "off").commit();
        }

        if (audioAlertCamera1 == null){
            sharedPreferences.edit().putString("overwatch_audio_alert_camera_1", "off").commit();
        }

        if (audioAlertFileCamera1Set == null){
            sharedPreferences.edit().putString("overwatch_audio_alert_file_camera_1", "klaxon.mp3").commit();
        }

        if (vibrationOnMotionDetection == null){
            sharedPreferences.edit().putString("overwatch_auto_vibrate_camera_1", "off").commit();
        }


        // set whether to publish an atak tak sa out
        String publishAtakSa = sharedPreferences.getString("ow_publish_atak",null);
        // Stored as the string "false" rather than through putBoolean, so this key has to be read
        // with getString.
        if (publishAtakSa == null){
            sharedPreferences.edit().putString("ow_publish_atak", "false").commit();
        }

        // assign a unique id for the camera
        String cameraId = sharedPreferences.getString("overwatch_camera_id",null);
        // The UUID is made only while the key is missing, so it is generated on the first run and
        // kept unchanged afterwards.
        if (cameraId == null){
            sharedPreferences.edit().putString("overwatch_camera_id", UUID.randomUUID().toString()).commit();
        }




        // get the devices vibrator
        Vibrator v = (Vibrator) mapView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Unlike the defaults above, vibration_supported is rewritten as a boolean on every
        // onCreate, so it follows the current device. The same Vibrator is later passed to the
        // alert manager.
        if (v.hasVibrator()){
            sharedPreferences.edit().putBoolean("vibration_supported", true).commit();
        } else {
            sharedPreferences.edit().putBoolean("vibration_supported", false).commit();

        }


        // ensure the plugin directory structure exists
        OverWatchUtils.ensureDirectoryStructure();

        // ensure default files are in place
        OverWatchUtils.ensureDefaultFiles(pluginContext.getResources());


        // setup the crash report handle for any runtime exceptions
        setupCrashReporting();

        // Runs after the defaults are committed, so any of those keys it reads from the store
        // already has a value.
        SSHUtil.sendSetTimeConfigCommand(sharedPreferences);

        if (mapView.getRootGroup().c("OverWatch") == null){
            mapView.getRootGroup().a("OverWatch");
        }

        // initialize the singleton meta data manager
        SensorMetaDataManager.getInstance()
                .init(mapView, pluginContext.getResources(), pluginContext, sharedPreferences);

        // get all the stored sensors into memory
        SensorMetaDataManager.getInstance().getAllStoredSensors();


        // initialize the singleton network manager
        NetworkManager.getInstance().init(mapView, pluginContext.getResources(), pluginContext, sharedPreferences);

        // initialize the singleton alert manager
        AlertManager.getInstance().init(mapView, pluginContext, pluginContext.getResources(), sharedPreferences, v);

        LocationManager.getInstance().init(pluginContext.getResources(), pluginContext, mapView);


        // Replaces the calling thread's policy with one that permits every operation; it covers
        // only work run on this thread after this point.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // add input method
        String atakConnectString = "0.0.0.0:" + atakTcpPort + ":tcp";
        OverWatchUtils.addInputMethod(context, atakConnectString, "OWTCPSA");
        sharedPreferences.edit().putString("ow_input_connect_string", atakConnectString).commit();


        // Built with the plugin context and given the map view and the shared store before it is
        // added to the tools preference list.
        this.preferenceFragment = new OverWatchPreferenceFragment(context);
        preferenceFragment.initialize(mapView, sharedPreferences);

        ToolsPreferenceFragment.b(new ToolsPreferenceFragment.a_2("OverWatch Preferences", "Modify The App Settings For OverWatch", "OverWatchPreferences", context.getResources().getDrawable(R.drawable.overwatch_40_40), preferenceFragment){});

    }

    @Override
    protected void onDestroyImpl(Context context, MapView view){

        // The superclass teardown runs first, then the resolver and the managers are released.
        super.onDestroyImpl(context, view);
        Log.d(TAG, "Destroy Call");

        // remove the resolver
        OverWatchFileTransferResolver.getInstance().unregister();

        // Managers are destroyed in the reverse of their onCreate init order: alert, then network,
        // then sensor metadata.
        AlertManager.getInstance().onDestroy();
        NetworkManager.getInstance().onDestroy();
        SensorMetaDataManager.getInstance().onDestroy();
    }


    /**
     * Installs the crash reporting handler unless it is already the default uncaught exception handler.
     */
    private void setupCrashReporting() {
        // The instanceof check leaves a handler installed by an earlier onCreate in place, so
        // calling onCreate again does not put another instance on top of it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporterExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporterExceptionHandler());
        }
    }



}
