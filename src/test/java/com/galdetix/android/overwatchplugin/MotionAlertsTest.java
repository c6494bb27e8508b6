/*
 * Runs end-to-end motion-alert tests against a real board over loopback sockets. setUp starts a
 * BoardCamera and a BoardMotion on free ports and copies those ports into the plug-in's shared
 * preferences. It also makes Robolectric collect every MediaPlayer shadow and registers a listener
 * on the AlertManager singleton that counts event starts and ends. Each test calls start() with
 * the camera-1 toggles, then sends board lines with udp() or tcp(). The tests then read the
 * drop-down's status texts, the vibrator shadow, the collected players and the A-Gate- files.
 * tearDown deregisters the listener before closing the host and stopping board and camera.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galdetix.android.overwatchplugin.managers.AlertManager;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.network.IMotionAlerts;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import board.BoardCamera;
import board.BoardMotion;
import board.BoardSa;
import board.OverWatchBoard;

/**
 * The board's motion alerts, sent over the plug-in's real UDP multicast and TCP sockets,
 * with the board's feed known from its SA and the drop-down open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionAlertsTest {

    /**
     * The board.uid "ow7" set in setUp with "spi" appended. It is the key the SA registers the
     * feed under, and it is also stored as overwatch_last_selected_uid so the feed counts as the
     * selected one.
     */
    private static final String FEED_UID = "ow7spi";

    private PluginHost host;
    private BoardMotion board;
    private final Properties config = new Properties();
    private BoardCamera camera;
    private int udpPort;
    /**
     * Bumped by the listener and read by the test thread after await; AtomicInteger keeps those
     * reads consistent whichever thread AlertManager calls back on.
     */
    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger ended = new AtomicInteger();
    /**
     * Filled by the create listener in setUp and guarded by synchronizing on the list itself;
     * tests read it only through players(), which returns a copy.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final IMotionAlerts listener = new IMotionAlerts() {
        // Left empty: only starts and ends are counted, so motion_detected handling is checked
        // through the status text and the player count instead.
        public void onMotionDetected() {
        }

        public void onEventStarted() {
            started.incrementAndGet();
        }

        public void onEventEnded() {
            ended.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        config.setProperty("board.uid", "ow7");
        config.setProperty("board.callsign", "Gate");
        // The port the camera really got is read back with getPort() after start and used from
        // then on.
        config.setProperty("camera.port", "0");
        config.setProperty("sa.stale", "3600");
        camera = new BoardCamera(config);
        camera.start();
        // Must follow camera.start(), since only then does getPort() return the camera's port for
        // the SA and board to advertise.
        config.setProperty("video.port", String.valueOf(camera.getPort()));
        // Both sockets bind port 0 so the system picks free ports, and both close when the try
        // ends so the board and the plug-in can bind them.
        try (DatagramSocket freeUdp = new DatagramSocket(0); ServerSocket freeTcp = new ServerSocket(0)) {
            udpPort = freeUdp.getLocalPort();
            config.setProperty("motion.udp.group", "224.3.4.9");
            config.setProperty("motion.udp.port", String.valueOf(udpPort));
            config.setProperty("motion.tcp.port", String.valueOf(freeTcp.getLocalPort()));
        }
        // the TCP alert list is the SSH board's, whose factory list holds this phone
        config.setProperty("tcp.addresses", "127.0.0.1");
        // Built after all motion and video properties are set, so the board sends to the same
        // group and ports the plug-in is told about below.
        board = new BoardMotion(config, new OverWatchBoard(config));
        board.start();
        // The plug-in's side mirrors the board config: same group, UDP and TCP ports, and the
        // camera's address and port under the name Gate, the name the A-Gate- file filter matches.
        prefs().edit().putString("ow_udp_motion_group", "224.3.4.9")
                .putString("ow_udp_motion_port", String.valueOf(udpPort))
                .putString("ow_tcp_motion_port", config.getProperty("motion.tcp.port"))
                // the board's feed selected in the feeds dialog, as FeedAdapter stores it
                .putString("ow_camera_url", "127.0.0.1")
                .putString("ow_camera_port", String.valueOf(camera.getPort()))
                .putString("ow_camera_name", "Gate")
                .putString("overwatch_last_selected_uid", FEED_UID).commit();
        // Every data source reports 1000 ms with no preparation delay, so an alert sound can be
        // prepared and reach STARTED under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
        // Registered before any plug-in is loaded, so the very first alert of a test is counted.
        AlertManager.getInstance().registerMotionAlertsListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // AlertManager is a singleton kept across tests, so the listener is removed first;
        // otherwise a later test's alerts would also bump this instance's counters.
        AlertManager.getInstance().deregisterMotionAlertsListener(listener);
        // host stays null when a test fails before start() built it.
        if (host != null) {
            host.close();
        }
        board.stop();
        camera.stop();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Loads the plug-in with these camera-1 settings, makes the board's feed known from its SA
     * message, opens the drop-down and waits for the motion sockets.
     */
    private SensorMetaData start(String autoRecord, String autoSnapshot, String audio, String vibrate) throws Exception {
        // Written before the PluginHost is built, so the plug-in loads with these camera-1 toggles
        // in place. The argument order is record, snapshot, audio, vibrate.
        prefs().edit().putString("overwatch_auto_record_camera_1", autoRecord)
                .putString("overwatch_auto_snapshot_camera_1", autoSnapshot)
                .putString("overwatch_audio_alert_camera_1", audio)
                .putString("overwatch_auto_vibrate_camera_1", vibrate).commit();
        host = new PluginHost();
        // This SA is what registers the feed under FEED_UID; the lookup at the end of start()
        // asserts it is there.
        SensorMetaDataManager.getInstance().parseOverWatchCoTMessage(new BoardSa(config).message());
        // An empty suffix matches every A-Gate- file, so leftovers from earlier tests are removed
        // and later counts start at zero; a failed delete fails the test.
        for (File old : files(OverWatchUtils.getVideoRecordingsDir(), "")) {
            assertTrue(old.delete());
        }
        for (File old : files(OverWatchUtils.getSnapShotDir(), "")) {
            assertTrue(old.delete());
        }
        host.openDropDown();
        // Binding the port succeeds (and the probe closes again) while nothing holds it. It throws
        // BindException once the plug-in's UDP listener has it. Any other IOException counts as
        // not ready yet.
        await("UDP motion listener", () -> {
            try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(udpPort))) {
                return false;
            } catch (IOException e) {
                return e instanceof BindException;
            }
        });
        Thread.sleep(300);
        SensorMetaData feed = SensorMetaDataManager.getInstance().getSensorMetaData(FEED_UID);
        assertNotNull(feed);
        return feed;
    }

    /**
     * One packet with no retry: a line sent before the listener binds is lost, which is why
     * start() waits for the bind.
     */
    private void udp(String event) throws IOException {
        board.sendUdp(board.line(event));
    }

    /**
     * The line is sent again on every poll until sendTcp returns 1, so an attempt before the
     * plug-in's TCP listener is up is simply retried.
     */
    private void tcp(String event) {
        String line = board.line(event);
        await("TCP motion listener", () -> board.sendTcp(line) == 1);
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls every 30 ms for up to 30 s, running the main looper between checks so UI updates
     * posted by socket threads reach the text views. The last idle flushes whatever was posted
     * after the final check.
     */
    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            PluginHost.idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        PluginHost.idle();
    }

    /**
     * Waits a while for anything a dropped line could have set off, then runs the posted updates.
     */
    private static void settle() throws InterruptedException {
        // Used before negative assertions: 700 ms is the time a dropped line gets to show any
        // effect before counters and texts are checked.
        Thread.sleep(700);
        PluginHost.idle();
    }

    private static File[] files(File dir, String suffix) {
        // Only files named for the Gate feed count; listFiles gives null for a missing directory,
        // which becomes an empty array.
        File[] found = dir.listFiles((d, name) -> name.startsWith("A-Gate-") && name.endsWith(suffix));
        return found == null ? new File[0] : found;
    }

    private long vibration() {
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow reports the duration of the last vibrate call, so 1000 means one alert
        // vibration and 0 means none in this test.
        return shadowOf(vibrator).getMilliseconds();
    }

    private DataSource alertSound(String name) {
        // Builds the data source a player is expected to hold: the named file inside the audio
        // alert directory.
        return DataSource.toDataSource(host.activity, Uri.parse(new File(OverWatchUtils.getAudioAlertFilesDir(), name).getPath()));
    }

    private List<ShadowMediaPlayer> players() {
        synchronized (players) {
            return new ArrayList<>(players);
        }
    }

    @Test
    public void subscribedStartOverUdpVibratesPlaysDefaultSoundAndShowsMotionUntilEnd() throws Exception {
        // Audio and vibrate on, record and snapshot off.
        SensorMetaData feed = start("off", "off", "on", "on");
        assertEquals("No Motion", text(R.id.eventStatus1));

        udp("event_start");
        await("motion shown", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        assertEquals(1000, vibration());
        List<ShadowMediaPlayer> played = players();
        assertEquals(1, played.size());
        // The test gives the feed no sound of its own, so klaxon.mp3 is expected here, unlike
        // ElectronicChime.mp3 when a sound is set.
        assertEquals(alertSound("klaxon.mp3"), played.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        assertEquals("Not Recording", text(R.id.autoRecordStatus1));

        udp("event_end");
        await("motion cleared", () -> text(R.id.eventStatus1).equals("No Motion"));
        assertFalse(feed.isAlerting());
        assertEquals(1, ended.get());
        // Auto-record was off, so the end must not leave a recording behind.
        assertEquals(0, files(OverWatchUtils.getVideoRecordingsDir(), ".mp4").length);
    }

    @Test
    public void autoRecordOverTcpRecordsFeedUntilEventEndWithSnapshot() throws Exception {
        // Record and snapshot on, audio and vibrate off, with alerts sent over TCP.
        start("on", "on", "off", "off");

        tcp("event_start");
        await("recording shown", () -> text(R.id.autoRecordStatus1).equals("Recording"));
        assertEquals("Motion Detected", text(R.id.eventStatus1));
        await("recording file", () -> files(OverWatchUtils.getVideoRecordingsDir(), ".mp4").length == 1);
        await("snapshot file", () -> files(OverWatchUtils.getSnapShotDir(), ".jpg").length == 1);
        File video = files(OverWatchUtils.getVideoRecordingsDir(), ".mp4")[0];
        long[] length = {0};
        int[] growths = {0};
        // Counts each poll at which the file length changed; three changes show frames still being
        // appended while the event lasts, not only a header.
        await("frames recorded", () -> {
            if (video.length() != length[0]) {
                length[0] = video.length();
                growths[0]++;
            }
            return growths[0] >= 3;
        });

        tcp("event_end");
        await("recording stopped", () -> text(R.id.autoRecordStatus1).equals("Not Recording"));
        assertEquals("No Motion", text(R.id.eventStatus1));
        assertEquals(0, vibration());
        assertTrue(players().isEmpty());

        // Decoding with jcodec after the end checks that the MP4 was finished properly and holds
        // at least three frames.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        int frames = 0;
        while (grab.getNativeFrame() != null) {
            frames++;
        }
        assertTrue("frames: " + frames, frames >= 3);
        Bitmap snapshot;
        try (InputStream in = new FileInputStream(files(OverWatchUtils.getSnapShotDir(), ".jpg")[0])) {
            snapshot = BitmapFactory.decodeStream(in);
        }
        // A width equal to the camera's frame width shows the snapshot came from the feed itself.
        assertEquals(BoardCamera.WIDTH, snapshot.getWidth());
    }

    @Test
    public void autoSnapshotWithoutAutoRecordTakesOnlyASnapshot() throws Exception {
        start("off", "on", "off", "off");

        udp("event_start");
        await("snapshot file", () -> files(OverWatchUtils.getSnapShotDir(), ".jpg").length == 1);
        await("motion shown", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        assertEquals("Not Recording", text(R.id.autoRecordStatus1));
        udp("event_end");
        await("motion cleared", () -> text(R.id.eventStatus1).equals("No Motion"));
        assertEquals(0, files(OverWatchUtils.getVideoRecordingsDir(), ".mp4").length);
    }

    @Test
    public void motionDetectedStartsRepeatsWaitForEndAndEndOnQuietFeedDoesNothing() throws Exception {
        SensorMetaData feed = start("off", "off", "on", "off");

        // An end for a feed that is not alerting must not reach the listeners: ended stays 0.
        udp("event_end");
        settle();
        assertEquals(0, ended.get());

        // The sequence motion_detected, event_start, motion_detected must yield exactly one start
        // and one player. Once the event ends, the next start yields a second of each.
        udp("motion_detected");
        await("motion shown", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        udp("event_start");
        udp("motion_detected");
        settle();
        assertEquals(1, started.get());
        assertEquals(1, players().size());

        udp("event_end");
        await("event ended", () -> ended.get() == 1);
        udp("event_start");
        await("next event", () -> started.get() == 2);
        assertTrue(feed.isAlerting());
        assertEquals(2, players().size());
    }

    @Test
    public void unsubscribedFeedOnlyTellsTheListeners() throws Exception {
        // Everything on, then the feed is unsubscribed and stored, so only listeners and the
        // status text may react.
        SensorMetaData feed = start("on", "on", "on", "on");
        feed.setSubscribed(false);
        SensorMetaDataManager.getInstance().addSensorToPreferences(feed);

        tcp("event_start");
        await("motion shown", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        settle();
        assertEquals(1, started.get());
        assertEquals(0, vibration());
        assertTrue(players().isEmpty());
        assertEquals("Not Recording", text(R.id.autoRecordStatus1));
        assertEquals(0, files(OverWatchUtils.getVideoRecordingsDir(), ".mp4").length);
        assertEquals(0, files(OverWatchUtils.getSnapShotDir(), ".jpg").length);

        tcp("event_end");
        await("event ended", () -> ended.get() == 1);
    }

    @Test
    public void noVibratorMeansNoVibrationAndTheFeedsOwnSoundPlays() throws Exception {
        // Set on the application's vibrator before the plug-in loads, so even with vibrate on
        // nothing vibrates.
        shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        SensorMetaData feed = start("off", "off", "on", "on");
        // Stored through the manager so the plug-in uses this sound instead of the default.
        feed.setAlertAudioFileName("ElectronicChime.mp3");
        SensorMetaDataManager.getInstance().addSensorToPreferences(feed);

        udp("event_start");
        await("motion shown", () -> started.get() == 1);
        assertEquals(0, vibration());
        assertEquals(alertSound("ElectronicChime.mp3"), players().get(0).getDataSource());
    }

    @Test
    public void sameLinesOverUdpAndTcpGiveTheSameResult() throws Exception {
        SensorMetaData feed = start("off", "off", "on", "off");

        udp("event_start");
        await("UDP start", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        assertEquals(1, players().size());
        udp("event_end");
        await("UDP end", () -> text(R.id.eventStatus1).equals("No Motion"));

        tcp("event_start");
        await("TCP start", () -> text(R.id.eventStatus1).equals("Motion Detected"));
        assertEquals(2, players().size());
        assertEquals(2, started.get());
        tcp("event_end");
        await("TCP end", () -> text(R.id.eventStatus1).equals("No Motion"));
        assertEquals(2, ended.get());
        assertFalse(feed.isAlerting());
    }

    @Test
    public void endArrivingWhileTheStartStillConnectsEndsThatRecording() throws Exception {
        // The feed's video comes through a relay that answers only after a second and a half.
        ServerSocket relay = new ServerSocket(0);
        // Changed before start() builds the SA from config, so the feed's video goes through the
        // relay.
        config.setProperty("video.port", String.valueOf(relay.getLocalPort()));
        new Thread(() -> {
            // Accepts one client, connects to the camera, then waits 1.5 s before copying. A
            // second thread copies client to camera while this one copies camera to client; errors
            // from closed sockets end the copy quietly.
            try (ServerSocket server = relay; Socket client = server.accept(); Socket video = new Socket("127.0.0.1", camera.getPort())) {
                Thread.sleep(1500);
                new Thread(() -> {
                    try {
                        client.getInputStream().transferTo(video.getOutputStream());
                    } catch (IOException closed) {
                    }
                }).start();
                video.getInputStream().transferTo(client.getOutputStream());
            } catch (Exception closed) {
            }
        }).start();
        SensorMetaData feed = start("on", "off", "off", "off");

        // The end follows 300 ms after the start, well inside the relay's delay, so it arrives
        // while the recording is still connecting. It must still stop recording and leave exactly
        // one file.
        udp("event_start");
        Thread.sleep(300);
        udp("event_end");
        await("event ended", () -> ended.get() == 1);
        assertFalse(feed.isRecording());
        assertEquals(1, files(OverWatchUtils.getVideoRecordingsDir(), ".mp4").length);
    }

    @Test
    public void eachTcpAlertConnectionIsClosedAfterItsLineAndOneWithoutALineIsIgnored() throws Exception {
        start("off", "off", "on", "off");
        // Crash reports are counted before, so a report caused by the empty connection shows up as
        // a larger count.
        File[] crashes = OverWatchUtils.getCrashDir().listFiles();
        int port = Integer.parseInt(config.getProperty("motion.tcp.port"));

        // A connection that closes without sending any line.
        new Socket("127.0.0.1", port).close();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write((board.line("event_start") + "\n").getBytes(StandardCharsets.UTF_8));
            socket.setSoTimeout(5000);
            // read() returning -1 within 5 s means the plug-in closed its side after the one line.
            assertEquals("the plug-in closes the connection", -1, socket.getInputStream().read());
        }
        await("event started", () -> started.get() == 1);
        settle();
        assertEquals(crashes.length, OverWatchUtils.getCrashDir().listFiles().length);
    }

    @Test
    public void malformedLinesAreDropped() throws Exception {
        SensorMetaData feed = start("off", "off", "on", "on");

        // Compared with the well-formed form uid,callsign,ow,event,blocks,number, each line is
        // wrong in one way. They have five fields, an empty sixth, seven fields, source xx, an
        // unknown event, another board's uid, or the feed's uid in place of the board's.
        String[] lines = {
                "ow7,Gate,ow,event_start,blocks",
                "ow7,Gate,ow,event_start,blocks,",
                "ow7,Gate,ow,event_start,blocks,0,1",
                "ow7,Gate,xx,event_start,blocks,0",
                "ow7,Gate,ow,event_begin,blocks,0",
                "ow8,Gate,ow,event_start,blocks,0",
                FEED_UID + ",Gate,ow,event_start,blocks,0",
        };
        for (String line : lines) {
            board.sendUdp(line);
        }
        // The xx line also goes over TCP, retried until sendTcp returns 1, which also makes sure
        // the TCP path is up before the checks.
        await("TCP motion listener", () -> board.sendTcp(lines[3]) == 1);
        settle();
        assertEquals(0, started.get());
        assertFalse(feed.isAlerting());
        assertEquals(0, vibration());
        assertTrue(players().isEmpty());
        assertEquals("No Motion", text(R.id.eventStatus1));

        // A good line afterwards still starts an event, so the dropped lines did not stop either
        // listener.
        udp("event_start");
        await("a well-formed line still acts", () -> started.get() == 1);
    }
}
