package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.objects.ConfigurationAlertDialogBuilder;
import com.galdetix.android.overwatchplugin.objects.OverWatchConstants;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.overwatchplugin.utils.SetupDialogUtil;

/**
 * The "OverWatch Preferences" page of the host's tool preferences, over
 * res/xml/overwatch_preferences.xml. Besides the stored settings it has two entries that open the
 * Board Configuration and feeds dialogs; those dialogs are built on the page's activity
 * (prefContext), while their layouts come from the plugin context.
 */
public class OverWatchPreferenceFragment extends PreferenceFragment {

    private static final String TAG = "OWPreferenceFragment";

    private final Context pluginContext;
    private MapView mapView;
    private SharedPreferences sharedPreferences;

    public OverWatchPreferenceFragment(Context pluginContext) {
        this.pluginContext = pluginContext;
    }

    /**
     * Must be called before the page is shown; the dialogs use these values.
     */
    public void initialize(MapView mapView, SharedPreferences sharedPreferences) {
        this.mapView = mapView;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.overwatch_preferences);

        findPreference("overwatch_board_configuration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showBoardConfiguration();
                return true;
            }
        });

        findPreference("overwatch_feeds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFeeds();
                return true;
            }
        });
        showSelectedFeed();

        // The alert vibrates only where the device can (AlertManager checks the same flag).
        findPreference("overwatch_auto_vibrate_camera_1").setEnabled(sharedPreferences.getBoolean("vibration_supported", false));

        // The multicast address and port are typed in, so they are checked before being stored.
        Preference cotGroup = findPreference("cot_multicast_group");
        cotGroup.setSummary(sharedPreferences.getString("cot_multicast_group", OverWatchConstants.COT_MULTICAST_GROUP_DEFAULT));
        cotGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!OverWatchUtils.isValidMulticastIpAddress(newValue.toString())) {
                    Toast.makeText(getActivity(), "Enter a valid multicast address", Toast.LENGTH_SHORT).show();
                    return false;
                }
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        Preference cotPort = findPreference("cot_multicast_port");
        cotPort.setSummary(sharedPreferences.getString("cot_multicast_port", OverWatchConstants.COT_MULTICAST_PORT_DEFAULT));
        cotPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!OverWatchUtils.isValidPort(newValue.toString())) {
                    Toast.makeText(getActivity(), "Enter a valid port", Toast.LENGTH_SHORT).show();
                    return false;
                }
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }

    /**
     * The builder is initialized before its dialog exists, so it is given none: show() makes the
     * dialog (create() keeps it as the one a reboot closes) and shows it.
     */
    private void showBoardConfiguration() {
        Context prefContext = getActivity();
        ConfigurationAlertDialogBuilder builder = new ConfigurationAlertDialogBuilder(prefContext);
        builder.initialize(pluginContext, prefContext, mapView, pluginContext.getResources(), sharedPreferences, null);
        builder.show();
    }

    private void showFeeds() {
        SetupDialogUtil.showOverWatchFeedsConfig(pluginContext, getActivity(), mapView, pluginContext.getResources(), sharedPreferences, new IChangeStreamCallback() {
            @Override
            public void onChangeStreamCallback() {
                showSelectedFeed();
            }

            @Override
            public void onSensorSelected(SensorMetaData sensorMetaData) {
                Toast.makeText(getActivity(), "Feed selected: " + sensorMetaData.getContactCallsign(), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * The feeds entry shows the feed whose address the live view uses, as FeedAdapter stored it.
     */
    private void showSelectedFeed() {
        String cameraName = sharedPreferences.getString("ow_camera_name", null);
        String cameraUrl = sharedPreferences.getString("ow_camera_url", null);
        String cameraPort = sharedPreferences.getString("ow_camera_port", null);
        if (cameraUrl != null) {
            findPreference("overwatch_feeds").setSummary("Selected: " + cameraName + " (" + cameraUrl + ":" + cameraPort + ")");
        } else {
            findPreference("overwatch_feeds").setSummary("No feed selected");
        }
    }
}
