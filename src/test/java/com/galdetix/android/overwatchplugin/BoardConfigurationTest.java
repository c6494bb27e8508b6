/*
 * Drives the plug-in's Board Configuration dialog end to end under Robolectric, against an
 * OverWatchBoard served locally over SSH. startBoard runs the board on a free port and records
 * that port in the shared preferences. Each test then opens the dialog through the plug-in's
 * preference page and usually connects to 127.0.0.1. From there it clicks a setting button, edits
 * fields in the child dialog, commits and answers the prompts. Finally it checks the text the
 * configuration dialog shows, the preferences, and the values the board recorded. SSH results
 * arrive asynchronously, so every check that depends on them goes through waitFor.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.overwatchplugin.utils.ssh.SSHUtil;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.comms.CommsMapComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import board.OverWatchBoard;

/**
 * The Board Configuration dialog, opened from the preference page, against the board
 * stand-in over SSH on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardConfigurationTest {

    /**
     * Replaced each time startBoard runs, so after factoryDefaultsRestoreTheBoard restarts the
     * board with other properties, tearDown stops the new instance.
     */
    private OverWatchBoard board;
    /**
     * Stays null until openConfiguration or a test creates a PluginHost, which is why tearDown
     * checks it before closing.
     */
    private PluginHost host;
    /**
     * The application's default preferences: startBoard writes the board's SSH port here, and the
     * plug-in stores the last address and values read from the board.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Empty properties leave the board on its own defaults; startBoard adds only the port and
        // the TCP alert address list.
        startBoard(new Properties());
    }

    @After
    public void tearDown() throws Exception {
        // The host is closed before the board is stopped; it is null in tests that never start the
        // plug-in, such as the password log test.
        if (host != null) {
            host.close();
        }
        board.stop();
    }

    @Test
    public void connectFillsTheRowsStoresThemAndEnablesTheSettings() throws Exception {
        AlertDialog config = connect();
        TextView status = config.findViewById(R.id.cameraConnectionStatus);
        assertEquals("Connected", status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        // Each row joins its labelled values with newlines; the expected text is the board's
        // default configuration, since setUp gave it no settings.
        assertEquals("Board Name: OverWatch-1\nCam Name: ow1\nPublish ATAK: false\nVideo Port: 8011", text(config, R.id.configValues));
        assertTrue(text(config, R.id.camSettingsValue1).endsWith("Marker: box\nResolution: 480x360"));
        assertEquals("UDP Group: 224.3.4.5\nUDP Port: 23434\nTCP Port: 1775", text(config, R.id.alertValues));
        assertTrue(text(config, R.id.saNetworkValues).endsWith("ATAK TCP Port: 8089"));
        assertTrue(text(config, R.id.networkSettingsValues).contains("Netmask: 255.255.255.0/24\nGateway: 10.151.51.1"));
        assertEquals(Arrays.asList("127.0.0.1", "480", "5000", "30", "10.151.51.1", "400"), Stream.of("ow_lastIpAddress",
                "res_width", "ow_notification_port", "ow_timeout", "ow_gateway", "ow_fov_range").map(key -> prefs.getString(key, null)).collect(Collectors.toList()));
        // The default of true makes a missing key fail, so this proves connect stored false,
        // matching the gateway_off default the network dialog shows.
        assertFalse(prefs.getBoolean("gateway_input_toggled", true));
        // Every action button must be enabled once connected; connect() has already asserted that
        // configsBtn was disabled before.
        for (int button : new int[]{R.id.configsBtn, R.id.camSettingBtn1, R.id.motionAlertsBtn, R.id.saNetworkBtn,
                R.id.networkSettingsBtn, R.id.tcpAddresses, R.id.factoryDefaultsBtn, R.id.reboot,
                R.id.connectToOverWatch, R.id.selectOverWatch}) {
            assertTrue(config.findViewById(button).isEnabled());
        }
    }

    @Test
    public void connectRejectsBadAddressesAndABoardThatDoesNotAnswer() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves that port with no
        // listener, so the later connect attempt cannot reach any board.
        try (ServerSocket socket = new ServerSocket(0)) {
            prefs.edit().putString(SSHUtil.SSH_PORT, String.valueOf(socket.getLocalPort())).commit();
        }
        AlertDialog config = openConfiguration();
        // With the address field empty, the first toast asks for an address.
        click(config, R.id.connectToOverWatch);
        assertEquals("Enter the ip address of the OverWatch System", getTextOfLatestToast());
        // 300 exceeds the 255 maximum of an IPv4 octet, so the address is refused and nothing is
        // stored under ow_lastIpAddress.
        setText(config, R.id.ipAddressTV, "300.1.1.1");
        click(config, R.id.connectToOverWatch);
        assertEquals("Enter a valid IP Address", getTextOfLatestToast());
        assertEquals(null, prefs.getString("ow_lastIpAddress", null));
        setText(config, R.id.ipAddressTV, "127.0.0.1");
        click(config, R.id.connectToOverWatch);
        // This failure comes from the SSH attempt, so the toast is awaited rather than checked
        // right away.
        waitFor(() -> "Could not connect.".equals(getTextOfLatestToast()));
        TextView status = config.findViewById(R.id.cameraConnectionStatus);
        assertEquals("Not Connected", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // Connect stays available for a retry, while the settings buttons stay disabled.
        assertTrue(config.findViewById(R.id.connectToOverWatch).isEnabled());
        assertFalse(config.findViewById(R.id.configsBtn).isEnabled());
    }

    @Test
    public void boardSettingsCommitAndANewCameraNameAsksForAReboot() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.configsBtn);
        assertEquals(Arrays.asList("OverWatch-1", "ow1", "8011"), texts(dialog, R.id.callsignValue, R.id.camValue1, R.id.portValue1));
        assertTrue(checked(dialog, R.id.off_sa));
        // A rejection leaves the dialog open, so the same dialog is reused with a corrected value.
        expectRejected(dialog, R.id.callsignValue, "", "Enter Board Name");
        setText(dialog, R.id.callsignValue, "Roof-2");
        // 70000 lies beyond the 16-bit port range and is refused.
        expectRejected(dialog, R.id.portValue1, "70000", "Enter Valid Port");
        setText(dialog, R.id.portValue1, "8011");
        click(dialog, R.id.on_sa);
        commit(dialog);
        assertFalse(dialog.isShowing());
        waitFor(() -> text(config, R.id.configValues).startsWith("Board Name: Roof-2"));
        // Changing only the name and the publish option commits without a reboot prompt, so the
        // reboot count stays 0.
        assertBoard("overwatchConfigs", "Roof-2", "ow1", "false", "true", "8011");
        assertEquals(0, board.getRebootCount());

        dialog = openSetting(config, R.id.configsBtn);
        assertEquals("Roof-2", text(dialog, R.id.callsignValue));
        // A new camera name brings up the Reboot Required prompt; answering yes reboots the board
        // and closes both the child and the configuration dialogs.
        setText(dialog, R.id.camValue1, "ow2");
        commit(dialog);
        answer("Reboot Required", true);
        waitFor(() -> board.getRebootCount() == 1);
        // Index 1 of overwatchConfigs holds the camera name, as the earlier assertBoard order
        // shows.
        assertEquals("ow2", board.getSettings("overwatchConfigs")[1]);
        assertFalse(dialog.isShowing());
        assertFalse(config.isShowing());
    }

    @Test
    public void cameraSettingsCommitAndReboot() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.camSettingBtn1);
        assertEquals(Arrays.asList("15", "85", "20", "5"), texts(dialog, R.id.framerateValue, R.id.qualityValue, R.id.thresholdValue, R.id.noiseValue));
        // These are the board defaults: detection on, box marker and high resolution.
        assertTrue(checked(dialog, R.id.detectOn) && checked(dialog, R.id.box) && checked(dialog, R.id.high_resolution));
        // A blank noise value trips the all-fields check.
        expectRejected(dialog, R.id.noiseValue, "", "Enter values for all fields");
        setText(dialog, R.id.noiseValue, "7");
        setText(dialog, R.id.framerateValue, "10");
        click(dialog, R.id.detectOff);
        click(dialog, R.id.redCross);
        click(dialog, R.id.medium_resolution);
        commit(dialog);
        answer("Reboot Required", true);
        waitFor(() -> board.getRebootCount() == 1);
        // medium_resolution is recorded as 360 by 240 in the last two camConfigs values, and the
        // redCross choice as redcross.
        assertBoard("camConfigs", "10", "85", "off", "20", "7", "redcross", "360", "240");
        waitFor(() -> text(config, R.id.camSettingsValue1).startsWith("Framerate: 10"));
        assertFalse(config.isShowing());
    }

    @Test
    public void motionAlertsCommitThenNoKeepsTheConfigurationOpen() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.motionAlertsBtn);
        assertEquals(Arrays.asList("224.3.4.5", "23434", "1775"), texts(dialog, R.id.udpGroupValue, R.id.udpPortValue, R.id.tcpPortValue));
        expectRejected(dialog, R.id.udpGroupValue, "10.1.1.1", "Enter Valid UDP Group");
        setText(dialog, R.id.udpGroupValue, "224.3.4.5");
        expectRejected(dialog, R.id.udpPortValue, "99999", "Enter Valid UDP Port");
        setText(dialog, R.id.udpPortValue, "23500");
        commit(dialog);
        // Answering no still commits the values but skips the reboot, so only the child dialog
        // closes.
        answer("Reboot Required", false);
        waitFor(() -> text(config, R.id.alertValues).contains("UDP Port: 23500"));
        assertBoard("motionAlerts", "224.3.4.5", "23500", "1775", "false", "5000");
        assertEquals(0, board.getRebootCount());
        assertFalse(dialog.isShowing());
        assertTrue(config.isShowing());
    }

    @Test
    public void saNetworkWithANewTcpPortMovesTheHostInput() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.saNetworkBtn);
        assertEquals(Arrays.asList("5", "5", "30", "239.2.3.1", "6969", "8089"), texts(dialog, R.id.udpSleepValue,
                R.id.tcpSleepValue, R.id.timeoutValue, R.id.atakGroupValue, R.id.atakUdpPortValue, R.id.atakTcpPortValue));
        expectRejected(dialog, R.id.udpSleepValue, "", "Enter UDP Interval");
        setText(dialog, R.id.udpSleepValue, "5");
        // Moving the ATAK TCP port from 8089 to 8090 leads the board to restart its atak service.
        // The plug-in also swaps its phone-side TCP input and stores the new connect string.
        setText(dialog, R.id.atakTcpPortValue, "8090");
        commit(dialog);
        answer("Reboot Required", true);
        waitFor(() -> board.getRebootCount() == 1);
        assertBoard("saNetwork", "5", "5", "30", "239.2.3.1", "6969", "8090");
        assertEquals(Arrays.asList("atak"), board.getRestartedServices());
        // Input keys take the form address:port:protocol, so the old 8089 input must be gone and
        // the 8090 one present.
        assertTrue(CommsMapComponent.c().getInputs().containsKey("0.0.0.0:8090:tcp"));
        assertFalse(CommsMapComponent.c().getInputs().containsKey("0.0.0.0:8089:tcp"));
        assertEquals("0.0.0.0:8090:tcp", prefs.getString("ow_input_connect_string", null));
        assertFalse(config.isShowing());
    }

    @Test
    public void networkWithTcpAlsoCommitsFramerateAndQuality() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.networkSettingsBtn);
        assertEquals(Arrays.asList("10.151.51.10", "255.255.255.0", "24", "10.151.51.1"),
                texts(dialog, R.id.ipAddressValue, R.id.manualNetmaskET, R.id.cidrET, R.id.gatewayValue));
        assertTrue(checked(dialog, R.id.udp) && checked(dialog, R.id.dhcpOn) && checked(dialog, R.id.gateway_off));
        // An address with only three octets is refused.
        expectRejected(dialog, R.id.ipAddressValue, "10.151.52", "Enter Valid IP Address");
        setText(dialog, R.id.ipAddressValue, "10.151.52.20");
        // Turning the gateway on makes the gateway field required, so an empty one is refused.
        click(dialog, R.id.gateway_on);
        expectRejected(dialog, R.id.gatewayValue, "", "Enter Valid Gateway IP");
        setText(dialog, R.id.gatewayValue, "10.151.52.1");
        // Switching to TCP adds the framerate note to the reboot prompt. It also rewrites
        // camConfigs to framerate 5 and quality 70, while the other camera values keep the
        // defaults 20, 5, box, 480 and 360.
        click(dialog, R.id.tcp);
        commit(dialog);
        AlertDialog prompt = answer("Reboot Required", true);
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Framerate will automatically be set to 5 fps"));
        waitFor(() -> board.getRebootCount() == 1);
        // The remaining addresses recorded all fall within the 10.151.52 subnet of the newly typed
        // address.
        assertBoard("network", "10.151.52.20", "255.255.255.0", "false", "false", "true", "10.151.52.1",
                "10.151.52.0", "10.151.52.255", "10.151.52.50", "10.151.52.75", "true");
        assertBoard("camConfigs", "5", "70", "on", "20", "5", "box", "480", "360");
        assertFalse(config.isShowing());
    }

    @Test
    public void networkChecksTheNetmaskOfTheChosenMode() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.networkSettingsBtn);
        click(dialog, R.id.netmaskManual);
        setText(dialog, R.id.cidrET, "");
        expectRejected(dialog, R.id.manualNetmaskET, "255.255.255.7", "Enter Valid CIDR");
        setText(dialog, R.id.manualNetmaskET, "255.255.0.0");
        commit(dialog);
        answer("Reboot Required", false);
        waitFor(() -> board.getSettings("network")[1].equals("255.255.0.0"));
    }

    @Test
    public void tcpAlertAddressesEditedCommittedOrCancelled() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openTcpAddresses(config);
        // The list starts with the two addresses startBoard gave the board.
        assertEquals(Arrays.asList("10.0.0.5", "10.0.0.6"), rows(dialog));
        click(dialog, R.id.tcpAddBtn);
        // The add button opens its own dialog, which becomes the latest one shown.
        AlertDialog add = latest();
        expectRejected(add, R.id.tcpIpAddressET, "", "Enter a TCP IP address to receive alerts.");
        expectRejected(add, R.id.tcpIpAddressET, "10.0.0", "Enter a valid TCP IP Address");
        setText(add, R.id.tcpIpAddressET, "10.0.0.7");
        commit(add);
        assertFalse(add.isShowing());
        ((ListView) dialog.findViewById(R.id.tcp_address_listview)).getChildAt(0).findViewById(R.id.remove_tcp_btn).performClick();
        assertEquals(Arrays.asList("10.0.0.6", "10.0.0.7"), rows(dialog));
        commit(dialog);
        // Committing the list asks for confirmation before the board receives it.
        answer("Confirm COMMIT", true);
        waitFor(() -> board.getTcpAddresses().equals(Arrays.asList("10.0.0.6", "10.0.0.7")));
        assertFalse(dialog.isShowing());

        dialog = openTcpAddresses(config);
        // Delete all clears only the dialog's list. Cancelling afterwards leaves the board's list
        // unchanged, which reopening the dialog shows.
        click(dialog, R.id.tcpDeleteAllBtn);
        answer("REMOVE All", true);
        assertEquals(Arrays.asList(), rows(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        answer("Confirm CANCEL", true);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("10.0.0.6", "10.0.0.7"), rows(openTcpAddresses(config)));
    }

    @Test
    public void factoryDefaultsRestoreTheBoard() throws Exception {
        // The board from setUp is stopped and replaced by one with non-default motion alerts, so
        // restoring defaults makes a visible change.
        board.stop();
        Properties configured = new Properties();
        configured.setProperty("settings.motionAlerts", "224.9.9.9,30000,1800,true,6000");
        startBoard(configured);
        AlertDialog config = connect();
        assertTrue(text(config, R.id.alertValues).startsWith("UDP Group: 224.9.9.9"));
        AlertDialog dialog = openSetting(config, R.id.factoryDefaultsBtn);
        commit(dialog);
        // The reset runs over SSH, so the first motionAlerts value is awaited before the full row
        // is compared.
        waitFor(() -> board.getSettings("motionAlerts")[0].equals("224.3.4.5"));
        assertBoard("motionAlerts", "224.3.4.5", "23434", "1775", "false", "5000");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rebootFromTheDialogClosesIt() throws Exception {
        AlertDialog config = connect();
        // The reboot button asks for confirmation first and closes the configuration dialog once
        // the board reboots.
        click(config, R.id.reboot);
        answer("Reboot OverWatch Board", true);
        waitFor(() -> board.getRebootCount() == 1);
        assertFalse(config.isShowing());
    }

    @Test
    public void startSetsTheBoardClockFromThePhone() throws Exception {
        // Storing the address before creating the host lets the plug-in reach the board at start,
        // without opening the dialog; the board's clock reads -1 until set.
        prefs.edit().putString("ow_lastIpAddress", "127.0.0.1").commit();
        host = new PluginHost();
        waitFor(() -> board.getClock() != -1);
        // Allows 5 seconds of drift between the board's clock in seconds and the phone's.
        assertTrue(Math.abs(board.getClock() - System.currentTimeMillis() / 1000) <= 5);
    }

    @Test
    public void selectFeedsOpensTheFeedsDialog() throws Exception {
        // No connection is needed; the feeds button is usable straight after opening.
        AlertDialog config = openConfiguration();
        click(config, R.id.selectOverWatch);
        AlertDialog feeds = latest();
        assertTrue(feeds != config && feeds.isShowing());
        assertTrue(feeds.findViewById(R.id.feedsLV) != null);
    }

    @Test
    public void scriptFailureIsShownInRedOnItsRow() throws Exception {
        AlertDialog config = connect();
        AlertDialog dialog = openSetting(config, R.id.configsBtn);
        // The board reads its values comma-separated, so a name with a comma fails its script.
        setText(dialog, R.id.callsignValue, "Roof,2");
        commit(dialog);
        // The script's error text replaces the row and turns it red, and the board keeps its old
        // name at index 0.
        waitFor(() -> text(config, R.id.configValues).contains("takes 5 values"));
        assertEquals(Color.RED, ((TextView) config.findViewById(R.id.configValues)).getCurrentTextColor());
        assertEquals("OverWatch-1", board.getSettings("overwatchConfigs")[0]);
    }

    @Test
    public void passwordLogTellsOfTheChangeWithoutThePassword() throws Exception {
        // The log is read back from password_log.txt under the OverWatch directory, where
        // writePasswordToLog writes it.
        OverWatchUtils.writePasswordToLog("s3cret-pass");
        String log = new String(Files.readAllBytes(new File(OverWatchUtils.getOverWatchDir(), "password_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Password - changed"));
        assertFalse(log.contains("s3cret-pass"));
    }

    private void startBoard(Properties config) throws IOException {
        // With port 0 the board binds a free port, so getSshPort is read only after start and then
        // written to the preferences the plug-in connects with.
        config.setProperty("ssh.port", "0");
        // Two comma-separated alert addresses that tcpAlertAddressesEditedCommittedOrCancelled
        // expects as the initial list.
        config.setProperty("tcp.addresses", "10.0.0.5,10.0.0.6");
        board = new OverWatchBoard(config);
        board.start();
        prefs.edit().putString(SSHUtil.SSH_PORT, String.valueOf(board.getSshPort())).commit();
    }

    /** Starts the plug-in and clicks Board Configuration on its preference page. */
    private AlertDialog openConfiguration() throws Exception {
        host = new PluginHost();
        assertTrue(host.activity.showToolPreferences("OverWatchPreferences"));
        // Runs posted main-thread work so the preference page has its view before its list is
        // searched.
        PluginHost.idle();
        PreferenceFragment page = ToolsPreferenceFragment.getPages().get("OverWatchPreferences").getFragment();
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The item is found by its preference key rather than by position in the list.
            if (item instanceof Preference && "overwatch_board_configuration".equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        PluginHost.idle();
        AlertDialog config = latest();
        // The title check confirms that the click opened the configuration dialog and not some
        // other one.
        assertEquals("OverWatch Board Configuration", shadowOf(config).getTitle().toString());
        return config;
    }

    /** Types the board's address and presses connect; returns once the settings are loaded. */
    private AlertDialog connect() throws Exception {
        AlertDialog config = openConfiguration();
        // Settings stay disabled until a connection succeeds.
        assertFalse(config.findViewById(R.id.configsBtn).isEnabled());
        setText(config, R.id.ipAddressTV, "127.0.0.1");
        click(config, R.id.connectToOverWatch);
        // The reboot button turning enabled marks that the board's settings have loaded.
        waitFor(() -> config.findViewById(R.id.reboot).isEnabled());
        return config;
    }

    private static AlertDialog openSetting(AlertDialog config, int button) {
        click(config, button);
        AlertDialog dialog = latest();
        // The child must be a new dialog; if the click opened nothing, latest() would still return
        // the configuration dialog.
        assertTrue(dialog != config && dialog.isShowing());
        return dialog;
    }

    /** Enters a value the dialog refuses: its toast, and the dialog stays open. */
    private static void expectRejected(AlertDialog dialog, int field, String value, String toast) {
        setText(dialog, field, value);
        commit(dialog);
        assertEquals(toast, getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    private static AlertDialog answer(String title, boolean yes) {
        AlertDialog prompt = latest();
        // Checks the prompt's title before pressing, so a wrong dialog fails the test instead of
        // being answered.
        assertEquals(title, shadowOf(prompt).getTitle().toString());
        prompt.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        PluginHost.idle();
        return prompt;
    }

    private static AlertDialog latest() {
        // Robolectric tracks the most recently shown dialog; this is how each child dialog and
        // prompt is found after a click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertBoard(String id, String... values) {
        assertEquals(Arrays.asList(values), Arrays.asList(board.getSettings(id)));
    }

    private static void commit(AlertDialog dialog) {
        // The positive button acts as commit in every dialog here; idling afterwards runs what its
        // click handler posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PluginHost.idle();
    }

    private static void click(AlertDialog dialog, int id) {
        // Idling after the click runs the dialogs or toasts the handler posted, so callers can
        // inspect them at once.
        dialog.findViewById(id).performClick();
        PluginHost.idle();
    }

    /**
     * Setting text runs no posted work; the next click or commit idles.
     */
    private static void setText(AlertDialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns the texts in the order of the ids given, for comparison against an expected list.
     */
    private static List<String> texts(AlertDialog dialog, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> text(dialog, id)).collect(Collectors.toList());
    }

    /**
     * Works for radio buttons or any other Checkable view.
     */
    private static boolean checked(AlertDialog dialog, int id) {
        return ((Checkable) dialog.findViewById(id)).isChecked();
    }

    /** Opens the TCP alert addresses and waits for the board's list. */
    private static AlertDialog openTcpAddresses(AlertDialog config) throws InterruptedException {
        AlertDialog dialog = openSetting(config, R.id.tcpAddresses);
        // The list's adapter appears only once the board's addresses arrive over SSH.
        waitFor(() -> ((ListView) dialog.findViewById(R.id.tcp_address_listview)).getAdapter() != null);
        return dialog;
    }

    /** The addresses the list shows, after laying it out as a frame would. */
    private static List<String> rows(AlertDialog dialog) {
        ListView list = dialog.findViewById(R.id.tcp_address_listview);
        // A ListView creates its child rows only during layout, so without measure and layout
        // getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tcp_ipAddress_list_entry)).getText().toString();
        }
        return Arrays.asList(rows);
    }

    /** Runs the main thread's posted work until the condition holds (SSH results come on SSHUtil's worker). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested after each idle, so one that already holds returns after a
        // single idle without sleeping.
        long deadline = System.currentTimeMillis() + 30000;
        for (PluginHost.idle(); !condition.getAsBoolean(); PluginHost.idle()) {
            // Fails once 30 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The 20 ms pause gives the SSH worker time before the next idle.
            Thread.sleep(20);
        }
    }
}
