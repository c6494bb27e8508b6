/*
 * Checks how the plug-in turns CoT SA messages into feeds and how the feeds dialog and its
 * sub-dialogs act on them. BoardSa sends messages to the multicast group and port read from the
 * plug-in's own preferences, the SensorMetaDataManager singleton records them by UID, and the
 * dialog opened from the live view's feeds button lists them. Tests act through tap, which refuses
 * disabled views and then idles the main looper, and through row, which lays a list out so its
 * rows exist. restart closes the host and creates a new one, so only what the plug-in stored in
 * preferences survives it. Each test gets a fresh host and a free video port in setUp, and
 * tearDown stops any board still held.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.OverWatchConstants;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.OverWatchPreferenceFragment;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.app.preferences.ToolsPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import board.BoardSa;

/**
 * Feeds and SA: the board stand-in's CoT messages become feeds, and the feeds dialog selects,
 * hand-jams, deletes and subscribes them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * The UID the board's messages carry; the malformed-message test removes uid="ow1spi" from
     * them. Feeds are looked up by it.
     */
    private static final String UID = "ow1spi";

    private PluginHost host;
    private SharedPreferences prefs;
    private BoardSa board;
    private String videoPort;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        // Port 0 lets the system pick a free port. The socket is closed at once and only its
        // number is kept, as the video port the board advertises and the feed rows show.
        try (ServerSocket free = new ServerSocket(0)) {
            videoPort = String.valueOf(free.getLocalPort());
        }
    }

    @After
    public void tearDown() throws Exception {
        // Tests that stop the board themselves set the field to null, so it is not stopped here
        // again.
        if (board != null) {
            board.stop();
        }
        // restart may have replaced host, so this closes the newest one.
        host.close();
    }

    @Test
    public void boardSaBecomesFeedInLiveViewFeedsDialog() throws Exception {
        // The dialog opens before any board runs, and it must switch from the empty message to the
        // list by itself once a message arrives.
        host.openDropDown();
        AlertDialog dialog = openFeeds();
        View content = shadowOf(dialog).getView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.noFeedsTV).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.feedsLV).getVisibility());

        startBoard("30");
        waitFor(() -> content.findViewById(R.id.feedsLV).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, content.findViewById(R.id.noFeedsTV).getVisibility());

        // The fields hold the strings from the message, so "34.5" and "120" match boardConfig.
        SensorMetaData feed = SensorMetaDataManager.getInstance().getSensorMetaData(UID);
        assertEquals("b-m-p-s-p-i", feed.getSensorType());
        assertEquals("34.5", feed.getPointLat());
        assertEquals("120", feed.getAzimuth());
        assertEquals("ow1-video", feed.getConnectionEntryUID());
        View row = row(dialog, 0);
        assertEquals("Feed Callsign: OverWatch-1", text(row, R.id.feedCallsignTV));
        assertEquals("Feed Address: 127.0.0.1:" + videoPort, text(row, R.id.feedAddressTV));
        // Green marks a fresh feed. A feed that came from messages hides the hand-jam marker, and
        // its subscribe icon starts as alert_on.
        assertEquals(host.activity.getColor(R.color.green), color(row.findViewById(R.id.staleIndicator)));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.handjam).getVisibility());
        ImageButton subscribe = row.findViewById(R.id.ip_alert_button);
        assertEquals(R.drawable.alert_on_50_50, shadowOf(subscribe.getDrawable()).getCreatedFromResId());
        assertTrue(subscribe.isEnabled());
    }

    @Test
    public void tapFeedFromLiveViewStoresItClosesDialogAndSwitchesLiveView() throws Exception {
        startBoard("30");
        waitForBoardFeed();
        host.openDropDown();
        AlertDialog dialog = openFeeds();
        // Before any selection the row's background is transparent.
        assertEquals(Color.TRANSPARENT, color(row(dialog, 0).findViewById(R.id.feedContainer)));

        // Selecting from the live view stores URL, port, name and UID in preferences and updates
        // the live view's labels.
        tap(row(dialog, 0));
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1", prefs.getString("ow_camera_url", null));
        assertEquals(videoPort, prefs.getString("ow_camera_port", null));
        assertEquals("OverWatch-1", prefs.getString("ow_camera_name", null));
        assertEquals(UID, prefs.getString("overwatch_last_selected_uid", null));
        assertEquals("OverWatch-1", ((TextView) host.activity.findViewById(R.id.cameraName)).getText().toString());
        assertEquals("Feed: OverWatch-1 (127.0.0.1:" + videoPort + ")",
                ((TextView) host.activity.findViewById(R.id.selectedFeedTV)).getText().toString());

        // A newly opened dialog gives the selected row its own background colour.
        assertEquals(Color.parseColor("#000080"), color(row(openFeeds(), 0).findViewById(R.id.feedContainer)));
    }

    @Test
    public void boardConfigurationSelectListsFeedsAndTapFillsBoardAddress() throws Exception {
        startBoard("30");
        waitForBoardFeed();
        host.activity.showToolPreferences("OverWatchPreferences");
        OverWatchPreferenceFragment page = (OverWatchPreferenceFragment)
                ToolsPreferenceFragment.getPages().get("OverWatchPreferences").getFragment();
        Preference entry = page.findPreference("overwatch_board_configuration");
        // The entry is opened through its click listener, as the preference page dispatches it.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        PluginHost.idle();
        AlertDialog configuration = ShadowAlertDialog.getLatestAlertDialog();
        tap(configuration.findViewById(R.id.selectOverWatch));
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        View row = row(feeds, 0);
        assertEquals("Feed Callsign: OverWatch-1", text(row, R.id.feedCallsignTV));
        // In this dialog the subscribe button is disabled. Tapping a row fills the board address
        // into the configuration dialog, which stays open.
        assertFalse(row.findViewById(R.id.ip_alert_button).isEnabled());

        tap(row);
        assertFalse(feeds.isShowing());
        assertTrue(configuration.isShowing());
        assertEquals("127.0.0.1", text(configuration.getWindow().getDecorView(), R.id.ipAddressTV));
        assertEquals(UID, prefs.getString("overwatch_last_selected_uid", null));
        assertEquals(videoPort, prefs.getString("ow_camera_port", null));
    }

    @Test
    public void handJamChecksItsFieldsThenListsAndKeepsTheFeed() throws Exception {
        host.openDropDown();
        // The feeds dialog's negative button opens the hand-jam dialog.
        tap(openFeeds().getButton(DialogInterface.BUTTON_NEGATIVE));
        AlertDialog handJam = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = handJam.findViewById(R.id.camera1NameET);
        EditText address = handJam.findViewById(R.id.url);
        EditText port = handJam.findViewById(R.id.port);
        // Each row holds a name, an address, a port and the expected toast. An empty name, an
        // address octet of 300 and port 70000 (above 65535) are each refused, and the dialog stays
        // open.
        String[][] refused = {
                {"", "127.0.0.1", "8000", "Enter the name of the camera."},
                {"Gate", "300.1.1.1", "8000", "Enter a valid IP Address."},
                {"Gate", "127.0.0.1", "70000", "Enter a valid Port."}};
        for (String[] entry : refused) {
            name.setText(entry[0]);
            address.setText(entry[1]);
            port.setText(entry[2]);
            tap(handJam.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
            assertTrue(handJam.isShowing());
        }
        // None of the refused entries added a feed.
        assertTrue(SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty());

        port.setText("8000");
        tap(handJam.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(handJam.isShowing());
        View row = row(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("Feed Callsign: Gate", text(row, R.id.feedCallsignTV));
        assertEquals("Feed Address: 127.0.0.1:8000", text(row, R.id.feedAddressTV));
        assertEquals(View.VISIBLE, row.findViewById(R.id.handjam).getVisibility());

        // After restart the feed and its hand-jam flag are still there, so both were stored.
        restart();
        SensorMetaData kept = SensorMetaDataManager.getInstance().getCurrentSensors().get(0);
        assertEquals("Gate", kept.getContactCallsign());
        assertTrue(kept.isHandJam());
    }

    @Test
    public void deleteAsksThenRemovesFeedForGood() throws Exception {
        startBoard("30");
        waitForBoardFeed();
        // With no board running, no new message can add the feed back before the checks.
        board.stop();
        board = null;
        host.openDropDown();
        AlertDialog feeds = openFeeds();
        tap(row(feeds, 0).findViewById(R.id.trashBtn));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete: OverWatch-1 (127.0.0.1)?", shadowOf(confirm).getMessage().toString());
        // On this confirmation the positive button leaves the feed in place. The negative button
        // below deletes it, and the dialog then shows its empty message.
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(SensorMetaDataManager.getInstance().getSensorMetaData(UID));

        tap(row(feeds, 0).findViewById(R.id.trashBtn));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(SensorMetaDataManager.getInstance().getSensorMetaData(UID));
        assertEquals(View.VISIBLE, shadowOf(feeds).getView().findViewById(R.id.noFeedsTV).getVisibility());

        // No feed returns after restart, so the deletion was stored.
        restart();
        assertTrue(SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty());
    }

    @Test
    public void subscribeChoosesMp3SoundAndUnsubscribeTurnsOffBothKept() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The shadow player reports 500 ms of media for any source, and each created player is
        // recorded so the preview can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // notes.txt is not an mp3 and must not be listed. broken.mp3 is listed, but its player
        // throws on setDataSource.
        assertTrue(new File(OverWatchUtils.getAudioAlertFilesDir(), "notes.txt").createNewFile());
        File broken = new File(OverWatchUtils.getAudioAlertFilesDir(), "broken.mp3");
        assertTrue(broken.createNewFile());
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("not an mp3"));
        startBoard("30");
        waitForBoardFeed();
        board.stop();
        board = null;
        host.openDropDown();

        ImageButton icon = row(openFeeds(), 0).findViewById(R.id.ip_alert_button);
        // The feed starts subscribed, so the icon asks to unsubscribe. The positive button turns
        // the alert off, and that survives restart.
        tap(icon);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(R.drawable.alert_off_50_50, shadowOf(icon.getDrawable()).getCreatedFromResId());
        restart();
        assertFalse(SensorMetaDataManager.getInstance().getSensorMetaData(UID).isSubscribed());

        host.openDropDown();
        icon = row(openFeeds(), 0).findViewById(R.id.ip_alert_button);
        assertEquals(R.drawable.alert_off_50_50, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(icon);
        // While the alert is off, the icon opens a list of sounds. The names are compared sorted
        // because the list's order is not checked.
        ListView sounds = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sounds.getAdapter().getCount(); i++) {
            names.add(text(row(sounds, i), R.id.audioFileNameTV));
        }
        assertEquals(List.of("answeringMachineBeep.mp3", "broken.mp3", "electronicChime.mp3", "klaxon.mp3"), names.stream().sorted().toList());
        // A file that can't be played gives no preview.
        tap(row(sounds, names.indexOf("broken.mp3")).findViewById(R.id.playButton));
        // The failed preview leaves the list open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cleared so that index 0 is the chime's player.
        players.clear();
        View chime = row(sounds, names.indexOf("electronicChime.mp3"));
        tap(chime.findViewById(R.id.playButton));
        assertTrue(players.get(0).isPlaying());
        String chimePath = new File(OverWatchUtils.getAudioAlertFilesDir(), "electronicChime.mp3").getPath();
        assertEquals(DataSource.toDataSource(chimePath), shadowOf(players.get(0)).getDataSource());
        // Tapping the row itself, not its play button, chooses the sound, closes the list and
        // subscribes again.
        tap(chime);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(R.drawable.alert_on_50_50, shadowOf(icon.getDrawable()).getCreatedFromResId());

        restart();
        SensorMetaData feed = SensorMetaDataManager.getInstance().getSensorMetaData(UID);
        assertTrue(feed.isSubscribed());
        assertEquals("electronicChime.mp3", feed.getAlertAudioFileName());
    }

    @Test
    public void feedTurnsStaleWhenMessagesStopAndFreshOnTheNext() throws Exception {
        // The stale time is one second.
        startBoard("1");
        waitForBoardFeed();
        host.openDropDown();
        AlertDialog dialog = openFeeds();
        int green = host.activity.getColor(R.color.green);
        int grey = host.activity.getColor(R.color.dark_grey);
        assertEquals(green, color(row(dialog, 0).findViewById(R.id.staleIndicator)));

        board.stop();
        // After the board stops, the row turns grey and the feed reports stale; a new message
        // after the board starts again turns it green.
        waitFor(() -> color(row(dialog, 0).findViewById(R.id.staleIndicator)) == grey);
        assertTrue(SensorMetaDataManager.getInstance().getSensorMetaData(UID).isStale());

        board.start();
        waitFor(() -> color(row(dialog, 0).findViewById(R.id.staleIndicator)) == green);
    }

    @Test
    public void parseSkipsForeignAndMalformedMessagesAndUpdateKeepsSubscription() throws Exception {
        SensorMetaDataManager manager = SensorMetaDataManager.getInstance();
        Properties config = boardConfig("30");
        String message = new BoardSa(config).message();

        // Three rejected inputs: the element name replaced, the uid attribute removed, and a bare
        // element. None is recorded, and nothing is stored in preferences.
        manager.parseOverWatchCoTMessage(message.replace("overwatch", "camera"));
        manager.parseOverWatchCoTMessage(message.replace("uid=\"ow1spi\"", ""));
        manager.parseOverWatchCoTMessage("<overwatch/>");
        assertTrue(manager.getCurrentSensors().isEmpty());
        assertNull(prefs.getString(SensorMetaDataManager.STORED_SENSORS, null));

        manager.parseOverWatchCoTMessage(message);
        SensorMetaData feed = manager.getSensorMetaData(UID);
        // Unsubscribes and sets a sound, then stores the feed, so the test can check that an
        // update keeps both.
        feed.setSubscribed(false);
        feed.setAlertAudioFileName("electronicChime.mp3");
        manager.addSensorToPreferences(feed);
        String stored = prefs.getString(SensorMetaDataManager.STORED_SENSORS, null);
        config.setProperty("board.callsign", "Gate-2");
        config.setProperty("video.port", "9000");
        String update = new BoardSa(config).message();

        // An update missing </detail> is ignored: the stored preferences and the callsign stay
        // unchanged.
        manager.parseOverWatchCoTMessage(update.replace("</detail>", ""));
        assertEquals(stored, prefs.getString(SensorMetaDataManager.STORED_SENSORS, null));
        assertEquals("OverWatch-1", feed.getContactCallsign());

        // A full update with the same UID changes the existing object in place. There is still one
        // sensor, the held reference sees Gate-2 and 9000, and the subscription settings are kept.
        manager.parseOverWatchCoTMessage(update);
        assertEquals(1, manager.getCurrentSensors().size());
        assertEquals("Gate-2", feed.getContactCallsign());
        assertEquals("9000", feed.getVideoPort());
        assertFalse(feed.isSubscribed());
        assertEquals("electronicChime.mp3", feed.getAlertAudioFileName());
    }

    /**
     * The board's SA settings: the plug-in's CoT group and port, a short period and stale time.
     */
    private Properties boardConfig(String staleSeconds) {
        Properties config = new Properties();
        // Group and port come from the plug-in's preferences, falling back to its defaults, so the
        // board sends where the plug-in listens.
        config.setProperty("sa.group", prefs.getString(OverWatchConstants.COT_MULTICAST_GROUP, OverWatchConstants.COT_MULTICAST_GROUP_DEFAULT));
        config.setProperty("sa.port", prefs.getString(OverWatchConstants.COT_MULTICAST_PORT, OverWatchConstants.COT_MULTICAST_PORT_DEFAULT));
        config.setProperty("sa.period", "200");
        config.setProperty("sa.stale", staleSeconds);
        config.setProperty("sa.lat", "34.5");
        config.setProperty("sa.azimuth", "120");
        config.setProperty("video.address", "127.0.0.1");
        config.setProperty("video.port", videoPort);
        return config;
    }

    /**
     * Starts the board's SA; the plug-in's CoT watchdog opens its listener 3 s after its start.
     */
    private void startBoard(String staleSeconds) throws Exception {
        board = new BoardSa(boardConfig(staleSeconds));
        board.start();
        // idleFor advances only the looper's clock; the messages themselves arrive in real time,
        // which waitForBoardFeed waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void waitForBoardFeed() throws InterruptedException {
        // Waits up to ten seconds for the first message to be recorded.
        waitFor(() -> SensorMetaDataManager.getInstance().getSensorMetaData(UID) != null);
    }

    /**
     * Unloads and loads the plug-in again.
     */
    private void restart() throws Exception {
        host.close();
        host = new PluginHost();
        // prefs is read again from the new host's activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
    }

    /**
     * Opens the feeds dialog with the live view's feeds button.
     */
    private AlertDialog openFeeds() {
        tap(host.activity.findViewById(R.id.feeds_button));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(AlertDialog dialog, int position) {
        // The dialog's content view holds feedsLV.
        return row((ListView) shadowOf(dialog).getView().findViewById(R.id.feedsLV), position);
    }

    /**
     * A row of a list as it shows it once laid out.
     */
    private static View row(ListView list, int position) {
        // Without a measure and layout pass the ListView has no child views, and an exact 800 ×
        // 800 gives it room for the rows these tests read. Children are indexed from the first
        // visible position, so a row outside the laid-out area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A user's tap: only on a view that is enabled; then what it posted runs.
     */
    private static void tap(View view) {
        // Fails the test on a disabled view instead of clicking it.
        assertTrue(view.isEnabled());
        view.performClick();
        PluginHost.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int color(View view) {
        // Works only on a ColorDrawable background; any other background fails with
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Runs the main thread's posts until the condition holds, for at most ten seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to ten seconds of wall-clock time and checks every 50 ms; idling first lets the
        // condition see results posted from other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            PluginHost.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
