package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.overwatchplugin.managers.NetworkManager;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.network.MjpegAutoRecordThread;
import com.galdetix.android.overwatchplugin.network.MjpegManualRecordThread;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegViewThread;
import com.galdetix.android.overwatchplugin.ui.ViewStreamFragment;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import board.BoardCamera;

/**
 * Live view of the selected feed, its snapshot and its manual recording, against the board's
 * camera stand-in. The host's window supplies the video surface (CanvasSurfaceView).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewTest.CanvasSurfaceView.class)
public class LiveViewTest {

    /** The host's part of a SurfaceView: a holder whose canvas draws into a bitmap. */
    @Implements(SurfaceView.class)
    public static class CanvasSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed SurfaceView. surface() reaches it through Shadow.extract, so the
         * test can create the surface and read what was posted.
         */
        final CanvasHolder holder = new CanvasHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Always the same holder, so the callbacks the view registers are the ones create()
            // calls.
            return holder;
        }
    }

    /** Keeps a copy of every picture posted. */
    public static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Null until create() runs, so lockCanvas returns null before then. It is volatile so a
         * drawing thread sees the bitmap the test thread made.
         */
        private volatile Bitmap surface;
        /**
         * Copy-on-write, so the test thread can read the list while the drawing thread appends to
         * it.
         */
        final List<Bitmap> posted = new CopyOnWriteArrayList<>();

        /** The surface comes up (400x200), as the window makes it. */
        void create() {
            surface = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            // Iterates over a copy, so a callback that adds or removes callbacks does not disturb
            // the loop.
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, 400, 200);
            }
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock wraps the same bitmap, so whatever a draw leaves untouched stays from the
            // previous frame.
            return surface == null ? null : new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Stores a copy because the bitmap is drawn over again. Without it, every entry would
            // show the latest picture.
            posted.add(surface.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    private PluginHost host;
    private SharedPreferences prefs;
    /**
     * Every camera started here is stopped in tearDown. assertServedFrame compares against as many
     * frames as the busiest one has sent.
     */
    private final List<BoardCamera> cameras = new ArrayList<>();
    /**
     * Decoded camera frames by index, filled on first use by servedFrame.
     */
    private final Map<Integer, Bitmap> servedFrames = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        // The plug-in keeps its folders for the process: files of earlier tests are there.
        for (File dir : new File[]{OverWatchUtils.getSnapShotDir(), OverWatchUtils.getVideoRecordingsDir(),
                OverWatchUtils.getCrashDir()}) {
            // Only the files directly in each folder are deleted.
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Closes the host and stops the cameras before waiting. The test then fails if the viewing or
     * manual recording threads outlive 15 s, or if any crash report was written.
     */
    @After
    public void tearDown() throws Exception {
        host.close();
        for (BoardCamera camera : cameras) {
            camera.stop();
        }
        waitFor("the video threads to end", () -> videoThreadsEnded(true));
        assertEquals("crash reports", 0, OverWatchUtils.getCrashDir().listFiles().length);
    }

    @Test
    public void liveViewConnectsAndDrawsFramesScaledToFit() throws Exception {
        BoardCamera camera = startCamera();
        feed("Cam One", camera.getPort(), true);
        CanvasHolder surface = openLiveView();

        // The connection state is read from the plug-in's log under the tag "State : ".
        assertTrue(ShadowLog.getLogsForTag("State : ").stream().anyMatch(log -> log.msg.equals("CONNECTED")));
        assertPicture(R.drawable.snapshot, R.id.snapShot);
        assertPicture(R.drawable.video_record, R.id.recordStopRecord);
        assertEquals("Cam One", text(R.id.cameraName));
        // Only the format is checked, since the percentage depends on the process.
        assertTrue(text(R.id.memoryUsage), text(R.id.memoryUsage).matches("Memory Usage: \\d+%"));
        assertEquals(1, camera.getClientCount());

        // Three posts make sure drawing has gone past the first frame before one is examined.
        waitFor("frames drawn", () -> surface.posted.size() >= 3);
        Bitmap third = surface.posted.get(2);
        assertFalse("each post draws a new frame", surface.posted.get(0).sameAs(third));
        // 320x240 fitted into 400x200 is 266x200 at x 67, between black bars.
        assertEquals(Color.BLACK, third.getPixel(66, 100));
        assertEquals(Color.BLACK, third.getPixel(333, 100));
        assertNotEquals(Color.BLACK, third.getPixel(67, 0));
        assertNotEquals(Color.BLACK, third.getPixel(332, 199));
        // Bars at x 66 and 333 and picture at 67 and 332 mean the image spans 266 columns from x
        // 67, leaving (400 - 266) / 2 = 67 on each side. That part is cut out and scaled back to
        // the camera's size for comparison.
        Bitmap shown = Bitmap.createBitmap(third, 67, 0, 266, 200);
        assertServedFrame(Bitmap.createScaledBitmap(shown, BoardCamera.WIDTH, BoardCamera.HEIGHT, true), 12);
    }

    @Test
    public void fillModeDrawsTheMiddleOfTheFrameOverTheWholeSurface() throws Exception {
        BoardCamera camera = startCamera();
        feed("Cam One", camera.getPort(), true);
        CanvasHolder surface = openLiveView();

        // The display mode is a static field read while drawing, so the change affects the next
        // frames. Scaling 320 wide to 400 is a factor of 1.25, so 200 rows of surface show 160
        // rows of frame, centred at (240 - 160) / 2 = 40.
        MjpegViewThread.displayMode = ViewStreamFragment.SIZE_FULL;
        // Counted after the change, so only pictures drawn in fill mode are waited for.
        int drawn = surface.posted.size();
        waitFor("frames drawn", () -> surface.posted.size() >= drawn + 3);
        // 320x240 filling 400x200: its middle 320x160, from y 40, with no bars.
        assertServedFrame(surface.posted.get(surface.posted.size() - 1), 12, new Rect(0, 40, 320, 200));
    }

    @Test
    public void snapshotSavesTheFrameWithQualityAndFormatFromSettings() throws Exception {
        BoardCamera camera = startCamera();
        feed("Cam One", camera.getPort(), true);
        // Compression is stored as a string. The assertions below check that the JPEG received the
        // matching quality.
        prefs.edit().putString("snap_shot_compression_amount", "60").commit();
        openLiveView();

        // The name is M-, the feed name, then date and time to the millisecond. The JPEG gets a
        // looser tolerance (6) than the lossless PNG (3).
        byte[] jpg = snapshot("M-Cam One-\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_\\d{3}\\.jpg");
        assertServedFrame(BitmapFactory.decodeByteArray(jpg, 0, jpg.length), 6);
        // Compression 60 is JPEG quality 40: the file has that quality's quantization tables.
        ByteArrayOutputStream quality40 = new ByteArrayOutputStream();
        servedFrame(0).compress(Bitmap.CompressFormat.JPEG, 40, quality40);
        // Quantization tables depend on the quality setting, not the picture. Encoding any served
        // frame at 40 therefore gives the tables the snapshot must carry.
        assertArrayEquals(quantizationTables(quality40.toByteArray()), quantizationTables(jpg));

        prefs.edit().putString("snap_shot_format", "png").commit();
        byte[] png = snapshot("M-Cam One-.*\\.png");
        // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 name the
        // format.
        assertEquals("PNG", new String(png, 1, 3));
        assertServedFrame(BitmapFactory.decodeByteArray(png, 0, png.length), 3);
    }

    @Test
    public void recordThenStopSavesManualRecordingOfTheStream() throws Exception {
        BoardCamera camera = startCamera();
        feed("Cam One", camera.getPort(), true);
        openLiveView();

        // The first click starts the manual recording, which opens a second connection to the
        // camera. The second click ends it, and the picture returns once the file is saved.
        ImageButton record = button(R.id.recordStopRecord);
        record.performClick();
        PluginHost.idle();
        assertTrue(NetworkManager.getInstance().isCamera1ManuallyRecording());
        assertPicture(R.drawable.video_record_stop, R.id.recordStopRecord);
        waitFor("the recording's own stream", () -> camera.getClientCount() == 2);
        waitForRecordedFrames(3);

        record.performClick();
        waitForToast("Video saved");
        assertFalse(NetworkManager.getInstance().isCamera1ManuallyRecording());
        assertTrue(record.isEnabled());
        assertPicture(R.drawable.video_record, R.id.recordStopRecord);
        waitFor("the recording's stream closed", () -> camera.getClientCount() == 1);

        File video = onlyFile(OverWatchUtils.getVideoRecordingsDir(), "M-Cam One-.*\\.mp4");
        // Reads the saved MP4 back frame by frame until getNativeFrame returns null.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        List<Bitmap> frames = new ArrayList<>();
        for (Picture frame = grab.getNativeFrame(); frame != null; frame = grab.getNativeFrame()) {
            frames.add(toBitmap(frame));
        }
        assertTrue("frames: " + frames.size(), frames.size() >= 3);
        // The first frame must match a served frame and differ from the last, so the file holds a
        // moving stream rather than one frame repeated.
        assertServedFrame(frames.get(0), 12);
        assertFalse(frames.get(0).sameAs(frames.get(frames.size() - 1)));
    }

    @Test
    public void recordingWithNoFeedOrFromAStreamThatDoesNotAnswerGivesTheButtonBack() throws Exception {
        BoardCamera camera = startCamera();
        // The live view shows the camera, but no feed is selected to record from.
        prefs.edit().putString("ow_camera_url", "127.0.0.1").putString("ow_camera_port", String.valueOf(camera.getPort())).commit();
        openLiveView();
        button(R.id.recordStopRecord).performClick();
        waitForToast("Could not record video");
        assertPicture(R.drawable.video_record, R.id.recordStopRecord);
        ShadowToast.reset();

        // A listening socket that never accepts lets a connection open but sends nothing.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Now a feed is selected, but its own stream never answers.
            feed("Cam One", silent.getLocalPort(), true);
            // feed() stored the silent port, and it is put back to the camera's here. The live
            // view keeps its camera, and only the recording goes to the silent stream.
            prefs.edit().putString("ow_camera_port", String.valueOf(camera.getPort())).commit();

            long clicked = System.nanoTime();
            button(R.id.recordStopRecord).performClick();
            // The click must return within 2 s, so opening the recording's stream must not happen
            // on the click's thread.
            assertTrue("the click waited for the stream", System.nanoTime() - clicked < 2_000_000_000L);
            PluginHost.idle();
            // Until the attempt fails the button shows stop. Afterwards the toast appears, the
            // recording flag is clear and the button is back and enabled.
            assertPicture(R.drawable.video_record_stop, R.id.recordStopRecord);
            waitForToast("Could not record video");
            assertFalse(NetworkManager.getInstance().isCamera1ManuallyRecording());
            assertTrue(button(R.id.recordStopRecord).isEnabled());
            assertPicture(R.drawable.video_record, R.id.recordStopRecord);
        }
    }

    /**
     * Drives a manual and an automatic record thread directly against the camera, with no screen,
     * through two start-and-finish rounds. Both report through one callback, so each round adds 2
     * to done. The error callback does nothing, so a failed round shows up as a timeout.
     */
    @Test
    public void recordThreadsRecordAgainAfterAFinishedRecording() throws Exception {
        BoardCamera camera = startCamera();
        prefs.edit().putString("ow_camera_name", "Again").commit();
        AtomicInteger done = new AtomicInteger();
        IVideoRecordCallback recorded = new IVideoRecordCallback() {
            public void onVideoRecordingDone() {
                done.incrementAndGet();
            }

            public void onVideoRecordingError() {
            }
        };
        URL video = new URL("http://127.0.0.1:" + camera.getPort());
        MjpegManualRecordThread manual = new MjpegManualRecordThread(NetworkManager.getInstance(), recorded, prefs);
        manual.setInputStream(new MjpegInputStream(video.openStream()), "127.0.0.1", "Again");
        MjpegAutoRecordThread auto = new MjpegAutoRecordThread(NetworkManager.getInstance(), recorded, prefs);
        auto.setInputStream(new MjpegInputStream(video.openStream()), "127.0.0.1", "Again");
        manual.start();
        auto.start();
        for (int recording = 1; recording <= 2; recording++) {
            manual.startRecording();
            auto.startRecording();
            // Each recording runs about a second before both threads are told to finish.
            Thread.sleep(1000);
            manual.timeToFinishRecording();
            auto.timeToFinishRecording();
            // Computed outside the lambda, which needs an effectively final value: 2 after the
            // first round, 4 after the second.
            int finished = 2 * recording;
            waitFor("recording " + recording, () -> done.get() == finished);
        }
        // stopRunning ends each thread's loop, and join waits for both to end before the files are
        // listed.
        manual.stopRunning();
        auto.stopRunning();
        manual.join();
        auto.join();

        File[] videos = OverWatchUtils.getVideoRecordingsDir().listFiles();
        // Two rounds times two threads give four files in the folder setUp emptied.
        assertEquals(4, videos.length);
        for (File recording : videos) {
            FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(recording));
            int frames = 0;
            while (grab.getNativeFrame() != null) {
                frames++;
            }
            assertTrue(recording.getName() + ": " + frames + " frames", frames >= 3);
        }
    }

    @Test
    public void unreachableStreamIsConnectionErrorWithButtonsDisabled() throws Exception {
        // The port comes from a socket that is closed again at once, so the feed points at a port
        // with no listener unless something else takes it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        feed("Nobody", closedPort, true);
        host.openDropDown();
        CanvasHolder surface = surface();
        // The surface is created directly instead of through openLiveView, which would wait for
        // buttons that never turn on.
        surface.create();

        waitFor("the connection error", () -> ShadowLog.getLogsForTag("State : ").stream()
                .anyMatch(log -> log.msg.equals("CONNECTION_ERROR")));
        // Idling after the log entry lets the button updates posted with the error run.
        PluginHost.idle();
        assertFalse(button(R.id.snapShot).isEnabled());
        assertFalse(button(R.id.recordStopRecord).isEnabled());
        assertPicture(R.drawable.snapshot_disabled, R.id.snapShot);
        assertPicture(R.drawable.video_record_disabled, R.id.recordStopRecord);
        assertTrue(surface.posted.isEmpty());
    }

    @Test
    public void changingTheFeedRestartsTheLiveViewOnTheNewFeed() throws Exception {
        BoardCamera first = startCamera();
        BoardCamera second = startCamera();
        feed("Cam One", first.getPort(), true);
        feed("Cam Two", second.getPort(), false);
        openLiveView();

        // Opens the feeds dialog, builds the Cam Two row from its adapter and clicks it. Choosing
        // a feed closes the dialog.
        button(R.id.feeds_button).performClick();
        PluginHost.idle();
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = feeds.findViewById(R.id.feedsLV);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by callsign, since the adapter's order is not assumed.
            if (((SensorMetaData) adapter.getItem(i)).getContactCallsign().equals("Cam Two")) {
                adapter.getView(i, null, list).performClick();
            }
        }
        PluginHost.idle();
        assertFalse(feeds.isShowing());

        // The drop-down is still open, so this only brings the surface up again and waits for the
        // buttons.
        CanvasHolder surface = openLiveView();
        assertEquals("Cam Two", text(R.id.cameraName));
        // The first camera loses its client once the live view moves to the second.
        waitFor("the old stream closed", () -> first.getClientCount() == 0);
        assertEquals(1, second.getClientCount());
        waitFor("frames drawn", () -> !surface.posted.isEmpty());
    }

    @Test
    public void closingOrPausingStopsTheThreadsAndClosesTheStreams() throws Exception {
        BoardCamera camera = startCamera();
        feed("Cam One", camera.getPort(), true);
        openLiveView();

        // CLOSE_PLUGIN sent through the plug-in's broadcast channel closes the drop-down. The
        // viewing thread must then end and its connection close.
        AtakBroadcast.getInstance().sendBroadcast(new Intent(OverWatchPluginDropDownReceiver.CLOSE_PLUGIN));
        PluginHost.idle();
        assertFalse(host.activity.getDropDown().isOpen());
        // videoThreadsEnded(false) checks only viewing threads, as no recording was started yet.
        waitFor("the stream closed", () -> camera.getClientCount() == 0 && videoThreadsEnded(false));

        // Paused while recording: the recording is finished and both streams close.
        openLiveView();
        button(R.id.recordStopRecord).performClick();
        PluginHost.idle();
        waitForRecordedFrames(1);
        // Pausing while recording must save the file and close both connections. The resume
        // afterwards returns the host to a running state for tearDown.
        host.controller.pause();
        waitForToast("Video saved");
        assertFalse(NetworkManager.getInstance().isCamera1ManuallyRecording());
        assertTrue(onlyFile(OverWatchUtils.getVideoRecordingsDir(), ".*\\.mp4").length() > 0);
        waitFor("both streams closed", () -> camera.getClientCount() == 0 && videoThreadsEnded(true));
        host.controller.resume();
    }

    /**
     * Port 0 lets the system pick a free port, which getPort reports. Each camera is kept for
     * tearDown.
     */
    private BoardCamera startCamera() throws Exception {
        Properties config = new Properties();
        config.setProperty("camera.port", "0");
        BoardCamera camera = new BoardCamera(config);
        camera.start();
        cameras.add(camera);
        return camera;
    }

    /** Adds a hand-jammed feed; a selected one is stored as the feeds list stores a tapped one. */
    private void feed(String name, int port, boolean selected) {
        // The feed points at this machine; its UID, address and port are read back from the
        // SensorMetaData.
        SensorMetaData feed = new SensorMetaData(name, "127.0.0.1", String.valueOf(port), System.currentTimeMillis());
        SensorMetaDataManager.getInstance().addHandJam(feed);
        if (selected) {
            // Only a selected feed is written to the settings, under four keys: address, port,
            // name and UID.
            prefs.edit().putString("ow_camera_url", feed.getVideoAddress()).putString("ow_camera_port", feed.getVideoPort())
                    .putString("ow_camera_name", name).putString("overwatch_last_selected_uid", feed.getSensorUID()).commit();
        }
    }

    /** Opens the drop-down if needed, brings up the surface, waits for record and snapshot. */
    private CanvasHolder openLiveView() {
        // Skips opening when already open, so it can be called again after the feed changes.
        if (!host.activity.getDropDown().isOpen()) {
            host.openDropDown();
        }
        CanvasHolder surface = surface();
        surface.create();
        // Both buttons being enabled is taken as the live view being connected.
        waitFor("the live view", () -> button(R.id.snapShot).isEnabled() && button(R.id.recordStopRecord).isEnabled());
        return surface;
    }

    private CanvasHolder surface() {
        return ((CanvasSurfaceView) Shadow.extract(host.activity.findViewById(R.id.surfaceView))).holder;
    }

    /** Presses snapshot, waits for its toast and the button back; returns the new file's bytes. */
    private byte[] snapshot(String name) throws Exception {
        // Clears earlier toasts so a previous "Snapshot saved" can't satisfy the wait.
        ShadowToast.reset();
        button(R.id.snapShot).performClick();
        // The button is off straight after the click, while the snapshot is being saved.
        assertFalse(button(R.id.snapShot).isEnabled());
        waitForToast("Snapshot saved");
        assertTrue(button(R.id.snapShot).isEnabled());
        assertPicture(R.drawable.snapshot, R.id.snapShot);
        // onlyFile demands exactly one match, so the PNG pattern does not pick up the earlier
        // JPEG.
        return Files.readAllBytes(onlyFile(OverWatchUtils.getSnapShotDir(), name).toPath());
    }

    private ImageButton button(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private void assertPicture(int drawableId, int buttonId) {
        ImageButton button = button(buttonId);
        // Decodes the expected drawable and compares it with the button's picture pixel by pixel.
        Bitmap expected = BitmapFactory.decodeResource(button.getResources(), drawableId);
        assertTrue(button.getResources().getResourceEntryName(drawableId),
                ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected));
    }

    private static boolean videoThreadsEnded(boolean recorders) {
        // Checks every live thread by class. With recorders false, manual recording threads may
        // still run. Automatic record threads are never checked.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t instanceof MjpegViewThread || (recorders && t instanceof MjpegManualRecordThread));
    }

    /** Waits for this many frames in the recording: after its header its file grows a frame at a time. */
    private static void waitForRecordedFrames(int count) {
        // One-element arrays let the lambda keep counts between polls.
        long[] lastSize = {-1};
        int[] growths = {-1};
        // Each poll that finds the first file larger than before counts once. The first sighting
        // only takes growths from -1 to 0, so count 3 needs four later increases. Growth between
        // two polls counts once, so this waits for at least that many frames.
        waitFor(count + " frames recorded", () -> {
            File[] videos = OverWatchUtils.getVideoRecordingsDir().listFiles();
            if (videos.length > 0 && videos[0].length() > lastSize[0]) {
                lastSize[0] = videos[0].length();
                growths[0]++;
            }
            return growths[0] >= count + 1;
        });
    }

    private static File onlyFile(File dir, String pattern) {
        File[] files = dir.listFiles((d, name) -> name.matches(pattern));
        assertEquals(1, files.length);
        return files[0];
    }

    private Bitmap servedFrame(int n) {
        // Decodes each camera frame once per index and keeps it for later comparisons.
        return servedFrames.computeIfAbsent(n, k -> {
            byte[] jpeg = BoardCamera.jpegFrame(k);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        });
    }

    /** The picture is one of the frames served, within this mean difference per colour sample. */
    private void assertServedFrame(Bitmap picture, double tolerance) {
        assertServedFrame(picture, tolerance, new Rect(0, 0, BoardCamera.WIDTH, BoardCamera.HEIGHT));
    }

    /** The picture is the part of a served frame in crop, drawn over the whole picture. */
    private void assertServedFrame(Bitmap picture, double tolerance, Rect crop) {
        int width = picture.getWidth(), height = picture.getHeight();
        int[] a = new int[width * height], b = new int[a.length];
        picture.getPixels(a, 0, width, 0, 0, width, height);
        Bitmap expected = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        double best = Double.MAX_VALUE;
        // The bound is read again on each pass from the camera that has sent the most frames, so
        // frames served during the comparison are included.
        for (int n = 0; n < cameras.stream().mapToInt(BoardCamera::getFramesSent).max().getAsInt(); n++) {
            // Draws the crop of frame n stretched over the picture's full size, so expected and
            // actual line up pixel for pixel.
            new Canvas(expected).drawBitmap(servedFrame(n), crop, new Rect(0, 0, width, height), null);
            expected.getPixels(b, 0, width, 0, 0, width, height);
            long sum = 0;
            for (int i = 0; i < a.length; i++) {
                // Shifts 0, 8 and 16 take blue, green and red. Alpha is left out.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((a[i] >> shift) & 0xFF) - ((b[i] >> shift) & 0xFF));
                }
            }
            // Mean absolute difference per sample. A tolerance of 12 allows an average error under
            // 12 out of 255.
            best = Math.min(best, sum / (a.length * 3.0));
        }
        assertTrue("closest frame differs by " + best, best < tolerance);
    }

    /** The payloads of a JPEG's quantization table segments (FF DB), in order. */
    private static byte[] quantizationTables(byte[] jpeg) {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        // Starts after the two-byte start-of-image marker and steps segment by segment. The
        // big-endian length at i+2 counts its own two bytes, so the next marker is at i + 2 +
        // length. It stops at start-of-scan (DA). Example: FF DB 00 43 has length 67; its 65-byte
        // payload starts at i+4 and the next marker is at i+69. Segments must follow each other
        // without fill bytes.
        for (int i = 2; (jpeg[i + 1] & 0xFF) != 0xDA; i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF)) {
            if ((jpeg[i + 1] & 0xFF) == 0xDB) {
                tables.write(jpeg, i + 4, ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF) - 2);
            }
        }
        return tables.toByteArray();
    }

    /** A decoded video frame as a Bitmap (jcodec keeps RGB samples as signed bytes). */
    private static Bitmap toBitmap(Picture frame) {
        // Converts to packed RGB, three bytes per pixel, then shifts each signed sample up by 128,
        // so -128 becomes 0 and 127 becomes 255.
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        byte[] samples = rgb.getPlaneData(0);
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(samples[3 * i] + 128, samples[3 * i + 1] + 128, samples[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static void waitForToast(String text) {
        // String.valueOf turns a missing toast into "null", so the check stays false instead of
        // throwing. startsWith allows text after the expected start.
        waitFor(text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    /** Runs the main thread's posted work until the condition holds (15 s at most). */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds in nanoseconds. The condition is checked first, so one that already
        // holds returns without running queued work.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // Polls every 20 ms. Between polls, idle runs the main thread's queued work, which
                // toasts and button states depend on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            PluginHost.idle();
        }
    }
}
