/*
 * A Robolectric test that builds a PluginHost before each test and closes it after. It checks what
 * starting the plug-in left behind: seeded default preferences, created directories, a non-empty
 * audio file, a crash handler installed as the thread default, a registered comms input and a
 * preference page. It then opens the drop-down through the host and checks that the main fragment
 * container is shown.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.OverWatchPreferenceFragment;
import com.galdetix.android.overwatchplugin.utils.CrashReporterExceptionHandler;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.comms.CommsMapComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The host loads and starts the plug-in, and its tool opens the drop-down.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadAndStartTest {

    /**
     * A new host for each test; setUp builds it and tearDown closes it.
     */
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startSeedsPreferencesFilesAndRegistrationsThenToolOpensMainScreen() {
        // Read with the host's activity as context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        assertEquals("jpg", prefs.getString("snap_shot_format", null));
        assertEquals("25", prefs.getString("snap_shot_compression_amount", null));
        assertEquals("off", prefs.getString("overwatch_auto_record_camera_1", null));
        // This connect string is also the key looked for among the comms inputs below.
        assertEquals("0.0.0.0:8089:tcp", prefs.getString("ow_input_connect_string", null));
        // Only the presence of a camera id is checked, not its value.
        assertNotNull(prefs.getString("overwatch_camera_id", null));

        assertTrue(OverWatchUtils.getSnapShotDir().isDirectory());
        assertTrue(OverWatchUtils.getVideoRecordingsDir().isDirectory());
        // The crash directory is checked by its path alone, not for existence.
        assertTrue(OverWatchUtils.getCrashDir().getPath().endsWith("atak/tools/OverWatch/Crash Logs"));
        // A length above zero shows the file has content, not only that it exists.
        assertTrue(new File(OverWatchUtils.getAudioAlertFilesDir(), "klaxon.mp3").length() > 0);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporterExceptionHandler);
        assertTrue(CommsMapComponent.c().getInputs().containsKey("0.0.0.0:8089:tcp"));
        assertTrue(ToolsPreferenceFragment.getPages().get("OverWatchPreferences").getFragment()
                instanceof OverWatchPreferenceFragment);

        host.openDropDown();
        assertTrue(host.activity.getDropDown().isOpen());
        // The container must be both found and shown, not merely inflated.
        View main = host.activity.findViewById(R.id.parentFragmentContainer);
        assertNotNull(main);
        assertTrue(main.isShown());
    }
}
