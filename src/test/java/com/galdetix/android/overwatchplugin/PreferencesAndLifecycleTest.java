/*
 * Tests the plug-in's preference page and its lifecycle inside a PluginHost built in setUp, after
 * free TCP and UDP alert ports are written to the preferences. Page tests open the page with
 * showToolPreferences and drive it as a user would through clickRow, choose and type. They then
 * check the setting in the code that reads it: MjpegViewThread snapshots, PlayBackFragment speed,
 * AlertManager alerts, and the CoT listener after a reload. setUp installs a collecting default
 * exception handler before the plug-in loads. tearDown closes the host, restores the handler and
 * fails if anything was collected, so a crash on any plug-in thread fails the test that caused it.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.VideoView;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.overwatchplugin.managers.AlertManager;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.LocationManager;
import com.galdetix.android.overwatchplugin.objects.OverWatchFileTransferResolver;
import com.galdetix.android.overwatchplugin.objects.SelectableFile;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegViewThread;
import com.galdetix.android.overwatchplugin.ui.FilesFragment;
import com.galdetix.android.overwatchplugin.ui.PlayBackFragment;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.app.preferences.ToolsPreferenceFragment;

import board.BoardCamera;
import board.OverWatchBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The preference page (from the host's tool preferences and the drop-down's Settings), its
 * settings reaching the code that reads them, crash reports, unloading and loading again, and
 * closing the drop-down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesAndLifecycleTest {

    /**
     * The key the page is registered under; showToolPreferences and page() both look it up by this
     * name.
     */
    private static final String PAGE = "OverWatchPreferences";

    /**
     * Filled on whichever thread died and read by the test thread, hence a CopyOnWriteArrayList.
     */
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler originalHandler;
    private PluginHost host;
    private SharedPreferences prefs;
    private int tcpPort;
    private int udpPort;

    @Before
    public void setUp() throws Exception {
        // The handler the plug-in finds when it starts: its crash reporter must pass crashes on.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A Camera Setup screen of an earlier test is still told about the self position.
        LocationManager.getInstance().unregisterLocationCallback((lat, lon) -> { });
        // Installed before the host loads the plug-in; the crash test expects one entry here per
        // thrown exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        // A TCP alert port of its own: a listener an earlier test left open can't answer for it.
        try (ServerSocket free = new ServerSocket(0)) {
            tcpPort = free.getLocalPort();
        }
        // Same free-port step for UDP, so each test's alert sockets don't collide with ones an
        // earlier test left.
        try (DatagramSocket free = new DatagramSocket(0)) {
            udpPort = free.getLocalPort();
        }
        // Written before PluginHost is built, because its constructor waits for a TCP listener on
        // ow_tcp_motion_port.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ow_tcp_motion_port", String.valueOf(tcpPort))
                .putString("ow_udp_motion_port", String.valueOf(udpPort)).commit();
        host = new PluginHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
    }

    @After
    public void tearDown() throws Exception {
        // close() waits for the TCP listener before unloading, then closes the host; the handler
        // is restored only afterwards, so crashes during the unload are still collected.
        host.close();
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        // No thread of the plug-in died on the way.
        assertEquals("[]", passedOn.toString());
    }

    @Test
    public void pageOpensFromToolPreferencesAndSettingsWithBoardConfigurationAndFeeds() {
        SensorMetaData feed = new SensorMetaData("Gate", "127.0.0.1", "8011", 1L);
        SensorMetaDataManager.getInstance().addHandJam(feed);

        assertTrue(host.activity.showToolPreferences(PAGE));
        PreferenceFragment page = page();
        assertEquals("OverWatch Preferences", host.activity.getTitle().toString());
        assertEquals("No feed selected", page.findPreference("overwatch_feeds").getSummary().toString());

        clickRow("overwatch_board_configuration");
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OverWatch Board Configuration", shadowOf(board).getTitle().toString());
        // activityOf unwraps the dialog's context; the dialog must belong to the host activity.
        assertSame(host.activity, activityOf(board.getContext()));
        assertTrue(board.findViewById(R.id.connectToOverWatch).isEnabled());
        board.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PluginHost.idle();
        assertFalse(board.isShowing());

        clickRow("overwatch_feeds");
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(host.activity, activityOf(feeds.getContext()));
        ListView list = feeds.findViewById(R.id.feedsLV);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only row selects that feed: the dialog closes, its port is stored, and the
        // summary is built as name (address:port).
        list.getAdapter().getView(0, null, list).performClick();
        PluginHost.idle();
        assertFalse(feeds.isShowing());
        assertEquals("8011", prefs.getString("ow_camera_port", null));
        assertEquals("Selected: Gate (127.0.0.1:8011)", page.findPreference("overwatch_feeds").getSummary().toString());

        // Back closes the page; it is then reopened the way the drop-down's Settings does, using
        // the drop-down's association key.
        host.activity.onBackPressed();
        assertFalse(page.isAdded());
        host.openDropDown();
        // What the host's Settings button does (the live view hides the stand-in's action bar).
        host.activity.showToolPreferences(host.activity.getDropDown().getAssociationKey());
        assertTrue(page().isVisible());
    }

    @Test
    public void snapshotAndPlaybackSettingsChosenOnThePageAreTheOnesTheirCodeUses() throws Exception {
        // One JPEG frame from the board camera, fed to the live view's thread in each snapshot.
        byte[] jpeg = BoardCamera.jpegFrame(7);
        host.activity.showToolPreferences(PAGE);

        choose("snap_shot_format", "png");
        File png = snapShot(jpeg);
        assertTrue(png.getName().endsWith(".png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] written = Files.readAllBytes(png.toPath());
        // Decoding with these options fills outMimeType, so the check shows the file's real
        // format, not only its name.
        BitmapFactory.decodeByteArray(written, 0, written.length, options);
        assertEquals("image/png", options.outMimeType);

        // JPEG quality is 100 minus the compression chosen.
        choose("snap_shot_format", "jpg");
        choose("snap_shot_compression_amount", "75");
        File jpg = snapShot(jpeg);
        assertTrue(jpg.getName().endsWith(".jpg"));
        ByteArrayOutputStream quality25 = new ByteArrayOutputStream();
        // With 75 chosen, the expected file is the same frame re-encoded at quality 25 (100 − 75).
        // Byte equality holds only if the snapshot code used exactly that quality.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).compress(Bitmap.CompressFormat.JPEG, 25, quality25);
        assertArrayEquals(quality25.toByteArray(), Files.readAllBytes(jpg.toPath()));

        choose("overwatch_playback_speed", "2.0");
        host.activity.onBackPressed();
        PlaybackParams[] applied = new PlaybackParams[1];
        File recording = new File(OverWatchUtils.getVideoRecordingsDir(), "M-Gate-1.mp4");
        ArrayList<SelectableFile> recordings = new ArrayList<>();
        recordings.add(new SelectableFile(recording));
        // Only the prepared listener is needed: it is called with a MediaPlayer that records the
        // params it is given, so the speed read from the preferences can be checked without
        // playing media.
        PlayBackFragment playBack = new PlayBackFragment();
        playBack.initialize(host.activity, host.activity.getMapView(), host.activity.getLayoutInflater(),
                host.activity.getResources(), prefs, recording, recordings, 0, FilesFragment.TabState.RECORDINGS1);
        host.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, playBack).commitNow();
        VideoView video = playBack.getView().findViewById(R.id.videoView);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public PlaybackParams getPlaybackParams() {
                return new PlaybackParams();
            }

            @Override
            public void setPlaybackParams(PlaybackParams params) {
                applied[0] = params;
            }
        });
        // Chosen as "2.0" on the page, expected as exactly 2.0f (delta 0).
        assertEquals(2.0f, applied[0].getSpeed(), 0f);
    }

    @Test
    public void alertSettingsChosenOnThePageActAtTheNextAlert() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // 1000 ms of media with no delay, so alert sounds can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = host.activity.getSystemService(Vibrator.class);
        Properties config = new Properties();
        config.setProperty("camera.port", "0");
        BoardCamera camera = new BoardCamera(config);
        camera.start();
        try {
            SensorMetaData feed = subscribedFeed("gate", String.valueOf(camera.getPort()));
            // The feed itself is named "gate", while the expected files start with A-Gate-,
            // capitalized as in this preference.
            prefs.edit().putString("ow_camera_name", "Gate").commit();

            // The defaults (all off): the alert is shown, nothing else happens.
            alert("gate,Gate,ow,event_start,blocks,1000");
            await(feed::isAlerting);
            assertFalse(feed.isRecording());
            assertFalse(shadowOf(vibrator).isVibrating());
            assertTrue(players.isEmpty());
            alert("gate,Gate,ow,event_end,blocks,1000");
            await(() -> !feed.isAlerting());

            host.activity.showToolPreferences(PAGE);
            // All four camera-1 toggles are turned on through their list dialogs. The next alert
            // must then record, vibrate for 1000 ms, play klaxon.mp3 and save a snapshot.
            for (String key : new String[]{"overwatch_auto_record_camera_1", "overwatch_auto_snapshot_camera_1",
                    "overwatch_audio_alert_camera_1", "overwatch_auto_vibrate_camera_1"}) {
                choose(key, "on");
            }
            alert("gate,Gate,ow,event_start,blocks,1000");
            await(feed::isRecording);
            assertEquals(1000, shadowOf(vibrator).getMilliseconds());
            assertEquals(1, players.size());
            String klaxon = new File(OverWatchUtils.getAudioAlertFilesDir(), "klaxon.mp3").getPath();
            assertEquals(DataSource.toDataSource(host.activity, Uri.parse(klaxon)), players.get(0).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            await(() -> listNames(OverWatchUtils.getSnapShotDir()).stream().anyMatch(n -> n.startsWith("A-Gate-") && n.endsWith(".jpg")));
            alert("gate,Gate,ow,event_end,blocks,1000");
            await(() -> !feed.isRecording());
            assertTrue(listNames(OverWatchUtils.getVideoRecordingsDir()).stream().anyMatch(n -> n.startsWith("A-Gate-") && n.endsWith(".mp4")));
        } finally {
            // Cleared so later tests don't add players to this list, and the camera is stopped
            // even when an assertion fails.
            ShadowMediaPlayer.setCreateListener(null);
            camera.stop();
        }
    }

    @Test
    public void cotGroupAndPortTypedOnThePageAreListenedOnAtTheNextStart() throws Exception {
        // The watchdog starts the listener 3 s after the start; it hears the default group first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The uid "before" becomes the sensor uid "beforespi", proving the default group and port
        // are heard.
        awaitFeed("239.2.3.1", 6969, "before");

        host.activity.showToolPreferences(PAGE);
        type("cot_multicast_group", "192.168.1.1");
        assertEquals("Enter a valid multicast address", ShadowToast.getTextOfLatestToast());
        type("cot_multicast_port", "70000");
        assertEquals("Enter a valid port", ShadowToast.getTextOfLatestToast());
        assertEquals("239.2.3.1", prefs.getString("cot_multicast_group", null));
        assertEquals("6969", prefs.getString("cot_multicast_port", null));

        int port;
        // A port the system reports free, for the listener the next start opens.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        type("cot_multicast_group", "239.7.7.7");
        type("cot_multicast_port", String.valueOf(port));
        assertEquals("239.7.7.7", page().findPreference("cot_multicast_group").getSummary().toString());
        assertEquals(String.valueOf(port), prefs.getString("cot_multicast_port", null));
        host.activity.onBackPressed();

        // An unload and a load make the next start read the new group and port. Looper time is
        // moved 4 s, past the 3 s watchdog delay.
        host.activity.unloadPlugins();
        host.activity.loadPlugin(PluginHost.LIFECYCLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitFeed("239.7.7.7", port, "after");

        // An unload closes the listener, and its watchdog opens none again.
        host.activity.unloadPlugins();
        // 11 s of main-looper time lets any still-posted watchdog run before the bind is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(PluginHost.isUdpBound(port));
        // Loaded again so tearDown's close() finds a TCP listener to wait for and a plug-in to
        // unload.
        host.activity.loadPlugin(PluginHost.LIFECYCLE);
    }

    @Test
    public void uncaughtExceptionsOnAnyThreadAreWrittenToCrashLogsAndPassedOn() throws Exception {
        // Reports an earlier test class left (storage is kept for the whole run) don't count.
        for (File earlier : OverWatchUtils.getCrashDir().listFiles()) {
            earlier.delete();
        }
        for (String name : new String[]{"first", "second"}) {
            // Each thread only throws, and join returns only after the uncaught handler has run on
            // it, so the counts below are complete.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("board gone on " + name);
            }, name);
            thread.start();
            thread.join();
        }
        // Both crashes reached the handler set in setUp. The list is cleared so tearDown's empty
        // check passes.
        assertEquals(2, passedOn.size());
        passedOn.clear();
        File[] logs = OverWatchUtils.getCrashDir().listFiles();
        // One crash log per thrown exception. The text must hold the thread name, the exception
        // line and a stack frame from this test class.
        assertEquals(2, logs.length);
        StringBuilder text = new StringBuilder();
        for (File log : logs) {
            text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(text.toString().contains("Thread: first"));
        assertTrue(text.toString().contains("java.lang.IllegalStateException: board gone on second"));
        assertTrue(text.toString().contains("at " + getClass().getName()));
    }

    @Test
    public void unloadShutsThePluginDownKeepingFeedsAndLoadingAgainWorks() throws Exception {
        WifiManager wifi = host.activity.getApplicationContext().getSystemService(WifiManager.class);
        subscribedFeed("mast", "8011");
        host.openDropDown();
        // One Wi-Fi lock is held while the drop-down is open; after the unload none may remain.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        await(() -> PluginHost.isUdpBound(udpPort));

        host.activity.unloadPlugins();
        PluginHost.idle();
        assertFalse(host.activity.getDropDown().isOpen());
        Intent show = new Intent(OverWatchPluginDropDownReceiver.SHOW_PLUGIN).setPackage(host.activity.getPackageName());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(show));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(OverWatchFileTransferResolver.PICTURE_TRANSFER)));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse("the TCP alert port still listens", PluginHost.isListening(tcpPort));
        assertFalse("the UDP alert port is still bound", PluginHost.isUdpBound(udpPort));
        // Current sensors are emptied, but the stored list still holds mastspi, which is how the
        // feed returns subscribed after the reload.
        assertTrue(SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty());
        assertTrue(prefs.getString(SensorMetaDataManager.STORED_SENSORS, "").contains("mastspi"));

        host.activity.loadPlugin(PluginHost.LIFECYCLE);
        host.openDropDown();
        assertTrue(host.activity.getDropDown().isOpen());
        SensorMetaData feed = SensorMetaDataManager.getInstance().getSensorMetaData("mastspi");
        assertTrue(feed.isSubscribed());
        // Retried until connecting succeeds, since the reloaded plug-in opens its TCP listener on
        // its own thread.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", tcpPort); OutputStream out = socket.getOutputStream()) {
                out.write("mast,Mast,ow,event_start,blocks,1000\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException notYet) {
                return false;
            }
            return true;
        });
        await(feed::isAlerting);
        byte[] end = "mast,Mast,ow,event_end,blocks,1000".getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket sender = new MulticastSocket()) {
            sender.setInterface(InetAddress.getByName("127.0.0.1"));
            sender.send(new DatagramPacket(end, end.length, InetAddress.getByName("224.3.4.5"), udpPort));
        }
        await(() -> !feed.isAlerting());
    }

    @Test
    public void closePluginClosesTheDropDownAndBackReturnsFromScreensThenCloses() throws Exception {
        host.openDropDown();
        // The close broadcast must shut the drop-down without any back press.
        AtakBroadcast.getInstance().sendBroadcast(new Intent(OverWatchPluginDropDownReceiver.CLOSE_PLUGIN));
        PluginHost.idle();
        assertFalse(host.activity.getDropDown().isOpen());

        Properties config = new Properties();
        config.setProperty("ssh.port", "0");
        // A board whose SSH port the plug-in is pointed at, so the Camera Setup screen can be
        // filled from it.
        OverWatchBoard board = new OverWatchBoard(config);
        board.start();
        try {
            prefs.edit().putString("ow_ssh_port", String.valueOf(board.getSshPort()))
                    .putString("ow_camera_url", "127.0.0.1").commit();
            host.openDropDown();
            host.activity.findViewById(R.id.filesBtn).performClick();
            PluginHost.idle();
            assertTrue(host.activity.findViewById(R.id.filesFragmentContainer).isShown());
            backToMainScreen();

            // Camera Setup, once the board's SA settings have filled it.
            host.activity.findViewById(R.id.cameraSetupBtn).performClick();
            // Idles on each poll because the screen shows only after work posted to the main
            // thread.
            await(() -> {
                PluginHost.idle();
                return host.activity.findViewById(R.id.scrollViewContainer).isShown();
            });
            backToMainScreen();
        } finally {
            board.stop();
        }
        // One back from the main screen closes the drop-down itself.
        host.activity.onBackPressed();
        PluginHost.idle();
        assertFalse(host.activity.getDropDown().isOpen());
    }

    /**
     * After one back, the main screen must be showing: drop-down open, Files button shown, and no
     * back view present.
     */
    private void backToMainScreen() {
        host.activity.onBackPressed();
        PluginHost.idle();
        assertTrue(host.activity.getDropDown().isOpen());
        assertTrue(host.activity.findViewById(R.id.filesBtn).isShown());
        assertNull(host.activity.findViewById(R.id.back));
    }

    // ---------------------------------------------------------------------------------------

    private static PreferenceFragment page() {
        // Read from the static page registry each time, so it always returns the fragment now
        // attached for the page.
        return ToolsPreferenceFragment.getPages().get(PAGE).getFragment();
    }

    /**
     * Taps the page's row for the key, as a user does.
     */
    private static void clickRow(String key) {
        // Idled first so the page's list is built before its rows are searched; the test fails
        // when no row has the key.
        PluginHost.idle();
        ListView list = page().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                PluginHost.idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    /**
     * Picks the list entry whose stored value is given.
     */
    private static void choose(String key, String value) {
        clickRow(key);
        // The entry's index is found from its stored value, and that index is clicked in the list
        // dialog the row opened.
        int index = ((ListPreference) page().findPreference(key)).findIndexOfValue(value);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        PluginHost.idle();
    }

    /**
     * Types the text into the entry's dialog and presses OK.
     */
    private static void type(String key, String text) {
        clickRow(key);
        ((EditTextPreference) page().findPreference(key)).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PluginHost.idle();
    }

    private static Activity activityOf(Context context) {
        // Walks the ContextWrapper chain until an Activity is reached.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * The live view's snapshot: one frame through MjpegViewThread with a snapshot asked for.
     */
    private File snapShot(byte[] jpeg) throws Exception {
        // A before-and-after name diff identifies the single file this snapshot wrote.
        List<String> before = listNames(OverWatchUtils.getSnapShotDir());
        String[] done = new String[1];
        ISnapShotCallback snapShots = new ISnapShotCallback() {
            public void onSnapShotDone(String timeStamp) {
                done[0] = timeStamp;
            }

            public void onSnapShotError(String timeStamp) {
                done[0] = "error";
            }
        };
        SurfaceView surface = new SurfaceView(host.activity);
        // The snapshot is requested before the thread starts, so the one frame in the stream is
        // saved. join returns once the thread has used up the stream and stopped.
        MjpegViewThread thread = new MjpegViewThread(surface.getHolder(), surface, snapShots, null, prefs, 1);
        thread.setInputStream(new MjpegInputStream(new ByteArrayInputStream(part(jpeg))));
        thread.startSnapShot();
        thread.start();
        thread.join();
        // The callback may come after the thread ends; "error" also stops the wait, and the file
        // count then fails.
        await(() -> done[0] != null);
        List<String> after = listNames(OverWatchUtils.getSnapShotDir());
        after.removeAll(before);
        assertEquals(1, after.size());
        return new File(OverWatchUtils.getSnapShotDir(), after.get(0));
    }

    /**
     * One multipart part with no closing boundary. For a 1234-byte frame the header is --frame,
     * Content-Type: image/jpeg, Content-Length: 1234, then a blank line, then the bytes.
     */
    private static byte[] part(byte[] jpeg) {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.writeBytes(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        part.writeBytes(jpeg);
        return part.toByteArray();
    }

    /**
     * A subscribed feed with the default alert sound whose video is at 127.0.0.1:port; its alert
     * uid is the given one.
     */
    private static SensorMetaData subscribedFeed(String alertUid, String port) {
        SensorMetaData feed = new SensorMetaData(alertUid, "127.0.0.1", port, 1L);
        // The sensor uid is the alert uid plus "spi", e.g. "mast" gives "mastspi", the uid the
        // unload test looks up.
        feed.setSensorUID(alertUid + "spi");
        feed.setSubscribed(true);
        feed.setAlertAudioFileName("default");
        SensorMetaDataManager.getInstance().addHandJam(feed);
        return feed;
    }

    private static void alert(String line) {
        // Parses the line directly, bypassing both sockets.
        AlertManager.getInstance().parseMessage(line);
    }

    /**
     * Sends a board SA message for the uid to the group and port until the feed is known.
     */
    private static void awaitFeed(String group, int port, String uid) throws Exception {
        // A minimal SA event whose uid is the given one plus "spi", e.g. "before" gives
        // "beforespi".
        String xml = "<event version=\"2.0\" uid=\"" + uid + "spi\" type=\"b-m-p-s-p-loc\" how=\"m-g\">"
                + "<point lat=\"1\" lon=\"2\" hae=\"0\" ce=\"9\" le=\"9\"/>"
                + "<detail><contact callsign=\"overwatch " + uid + "\"/></detail></event>";
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket sender = new MulticastSocket()) {
            sender.setInterface(InetAddress.getByName("127.0.0.1"));
            // Resent every 50 ms, since packets sent before the listener binds are lost.
            await(() -> {
                sender.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
                Thread.sleep(50);
                return SensorMetaDataManager.getInstance().getSensorMetaData(uid + "spi") != null;
            });
        }
    }

    private static List<String> listNames(File dir) {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
        // removeAll.
        return new ArrayList<>(Arrays.asList(dir.list()));
    }

    /**
     * Polls every 50 ms for 10 s without idling the main looper. A condition that needs
     * main-thread work idles itself, as the Camera Setup wait does.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }
}
