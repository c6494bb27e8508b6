/*
 * Drives the plug-in's Camera Setup form end to end under Robolectric. Each test starts an
 * OverWatchBoard from key/value settings, points the plug-in's preferences at its SSH port, opens
 * the drop-down through PluginHost and then clicks, types and taps as a user would. Board replies
 * arrive on another thread, so checks that depend on them go through waitFor, which keeps running
 * main-looper tasks until a condition holds. Results are read from the form's views, from the map
 * (the marker, its "-fov" companion, and the camera's centre and scale) and from the board's
 * stored camSA settings. The shared fields are set in start and released in tearDown, so any test
 * that uses view, map or prefs must first call start, directly or through openCameraSetup; the
 * last test uses none of them.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import atak.core.ud;
import board.OverWatchBoard;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.bd;
import com.galdetix.android.overwatchplugin.objects.LocationManager;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;
import com.galdetix.android.video.b_2;
import com.galdetix.coremap.maps.coords.GeoPoint;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The Camera Setup screen, opened from the drop-down's main screen, against the board
 * stand-in's SSH interface.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest {

    /**
     * The board is configured with this radio address. A commit in TW mode writes it back as the
     * ninth camSA value.
     */
    private static final String RADIO_IP = "10.1.2.3";

    /**
     * Set by start and stopped in tearDown; it stays null in a test that never calls start, which
     * tearDown checks for.
     */
    private OverWatchBoard board;
    private PluginHost host;
    private SharedPreferences prefs;

    @After
    public void tearDown() throws Exception {
        // The screen's location callback outlives it in the singleton: leave it clean.
        LocationManager.getInstance().unregisterLocationCallback((lat, lon) -> { });
        if (host != null)
            host.close();
        if (board != null)
            board.stop();
    }

    /**
     * Starts the board with these settings, the host with the plug-in pointed at it, and opens
     * the drop-down's main screen.
     */
    private void start(String... boardSettings) throws Exception {
        // The SSH port starts at 0 and the radio address is fixed; the caller's settings are then
        // laid over these.
        Properties config = new Properties();
        config.setProperty("ssh.port", "0");
        config.setProperty("radio.ip", RADIO_IP);
        // boardSettings is read as key, value pairs, so ("settings.camSA", "...") sets one
        // property. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < boardSettings.length; i += 2)
            config.setProperty(boardSettings[i], boardSettings[i + 1]);
        board = new OverWatchBoard(config);
        board.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("ow_ssh_port", String.valueOf(board.getSshPort()))
                .putString("ow_camera_url", "127.0.0.1")
                .putString("ow_camera_port", "8123")
                .putString("ow_camera_name", "gate").commit();
        host = new PluginHost();
        host.openDropDown();
    }

    /**
     * Presses Camera Setup and waits for the form the board's SA settings fill.
     */
    private void openCameraSetup(String... boardSettings) throws Exception {
        start(boardSettings);
        openForm();
    }

    private void openForm() throws InterruptedException {
        // click idles only once, but the form appears only after the board's SSH reply, hence the
        // wait. Once the form shows, the progress bar must be GONE.
        click(R.id.cameraSetupBtn);
        waitFor(() -> view(R.id.scrollViewContainer).isShown());
        assertEquals(View.GONE, view(R.id.cameraSetupProgressBar).getVisibility());
    }

    /**
     * Looked up on the activity on every call, so it returns null once the form's views are
     * removed; assertMainScreen relies on that.
     */
    private <T extends View> T view(int id) {
        return host.activity.findViewById(id);
    }

    private void click(int id) {
        // performClick runs the handler directly, and idle then runs anything the handler posted
        // to the main thread.
        view(id).performClick();
        PluginHost.idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Types into a field one character at a time, as a user does.
     */
    private void type(int id, String text) {
        // Appending one character at a time fires the field's text watchers once per keystroke, so
        // partial values such as "-." reach the form just as they do during typing.
        EditText field = view(id);
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            PluginHost.idle();
        }
    }

    private void clear(int id) {
        ((EditText) view(id)).setText("");
        PluginHost.idle();
    }

    /**
     * Runs the main thread's tasks until the condition holds (SSH replies come from another
     * thread).
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 s of wall-clock time and checks every 20 ms. Idling first lets the
        // condition see whatever the SSH thread's results posted; past the deadline, the
        // assertTrue fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            PluginHost.idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private MapView map() {
        return host.activity.getMapView();
    }

    /**
     * The camera id the plug-in stored in preferences. The marker key, the "-fov" key and the
     * video UID (id + "ow") all derive from it.
     */
    private String cameraId() {
        return prefs.getString("overwatch_camera_id", null);
    }

    private ar marker() {
        // A null result passes through the cast, and tests use that to assert that no marker
        // exists.
        return (ar) map().a(cameraId());
    }

    /**
     * The map's camera is centred on the point at GSD 0.1 m per pixel.
     */
    private void assertMapCentredOn(double lat, double lon) {
        // The projected point must lie within 0.01 of half the map's width and height, and
        // pixels(1.0) must be 10 within 1e-6.
        PointF centre = map().getRenderer3().forward(new GeoPoint(lat, lon));
        assertEquals(map().getWidth() / 2.0, centre.x, 0.01);
        assertEquals(map().getHeight() / 2.0, centre.y, 0.01);
        assertEquals(10.0, map().getRenderer3().pixels(1.0), 1e-6);
    }

    private void assertMainScreen() {
        assertTrue(view(R.id.cameraSetupBtn).isShown());
        assertNull(view(R.id.scrollViewContainer));
    }

    /**
     * The video connections registered with the host under the camera marker's video UID.
     */
    private List<b_2> connections() {
        // Keeps only the entries whose e() equals the camera id plus "ow", the same string the
        // marker stores as videoUID. Counting them lets tests catch a second connection.
        List<b_2> found = new ArrayList<>();
        for (b_2 connection : ud.a().c())
            if (connection.e().equals(cameraId() + "ow"))
                found.add(connection);
        return found;
    }

    /**
     * A user's tap on a seek bar: it moves there and reports a drag that started and ended.
     */
    private static void tap(SeekBar seekBar, float fraction) {
        // x lies on the track between the paddings. For a 200-pixel bar with 10 of padding on each
        // side, fraction 0.25 gives 10 + 0.25 × 180 = 55. The events are sent at y = 1.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long time = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 1, 0));
        // UP comes 50 ms after DOWN at the same x, and idle then runs what the seek bar's
        // listeners posted.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 1, 0));
        PluginHost.idle();
    }

    @Test
    public void withoutCameraUrlToastAndBackToMainScreen() throws Exception {
        start();
        // With no camera URL the click raises its toast at once, so no wait is needed, and the
        // form never opens.
        prefs.edit().remove("ow_camera_url").commit();
        click(R.id.cameraSetupBtn);
        assertEquals("Camera URL is not set up yet", ShadowToast.getTextOfLatestToast());
        assertMainScreen();
    }

    @Test
    public void boardThatDoesNotAnswerToastAndBackToMainScreen() throws Exception {
        start();
        // Stopping the board after start leaves the plug-in pointed at a port nothing answers on.
        // The toast and the removal of the form both follow the failed connection, so each is
        // awaited.
        board.stop();
        click(R.id.cameraSetupBtn);
        waitFor(() -> "Could Not Connect to Board.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> view(R.id.scrollViewContainer) == null);
        assertMainScreen();
    }

    @Test
    public void formShowsTheBoardsSaSettings() throws Exception {
        // The asserts trace the value order: 45, 300 and 60 go to the bearing, range and angle
        // bars, "cyan" and "tw" go to the colour and mode groups, the radio address goes to its
        // field and 5 goes to the alpha bar. The coordinates show as compact MGRS, and TW mode
        // hides the latitude field.
        openCameraSetup("settings.camSA", "-33.8688,151.2093,45,300,60,cyan,0.5,tw," + RADIO_IP + ",5");
        assertEquals(45, ((SeekBar) view(R.id.bearingSeekBar)).getProgress());
        assertEquals(300, ((SeekBar) view(R.id.rangeSeekBar)).getProgress());
        assertEquals(60, ((SeekBar) view(R.id.angleSeekBar)).getProgress());
        assertEquals(5, ((SeekBar) view(R.id.alphaSeekBar)).getProgress());
        assertEquals(R.id.cyan, ((RadioGroup) view(R.id.color_options)).getCheckedRadioButtonId());
        assertEquals(R.id.twMode, ((RadioGroup) view(R.id.locationMode_options)).getCheckedRadioButtonId());
        assertFalse(view(R.id.latET).isShown());
        assertEquals(RADIO_IP, text(R.id.radioIPValue));
        assertEquals("MGRS: 56HLH3436850948", text(R.id.saMGRSValue));
    }

    @Test
    public void userModeConvertsLatLonAndMgrsAndPans() throws Exception {
        // With no camSA settings given, the form opens in user mode, and commit stays disabled
        // until a location is entered.
        openCameraSetup();
        assertTrue(view(R.id.latET).isShown());
        assertFalse(view(R.id.commitCamera1).isEnabled());

        type(R.id.latET, "38.8977");
        type(R.id.lonET, "-77.0365");
        // The MGRS field follows the typed latitude and longitude in the spaced form that
        // OverWatchUtils.getMGRS also returns.
        assertEquals("18S UJ 23394 07395", text(R.id.mgrsET));
        assertTrue(view(R.id.commitCamera1).isEnabled());
        click(R.id.pan_btn);
        assertMapCentredOn(38.8977, -77.0365);

        // Going the other way, a lower-case, zero-padded grid is reformatted and converted. The
        // expected values are the library's point for the same grid without the leading zero,
        // printed to eight decimals with Locale.US.
        clear(R.id.mgrsET);
        type(R.id.mgrsET, "04qfj1841756542");
        Point corner = MGRS.parse("4QFJ1841756542").toPoint();
        assertEquals("04Q FJ 18417 56542", text(R.id.mgrsET));
        assertEquals(String.format(Locale.US, "%.8f", corner.getLatitude()), text(R.id.latET));
        assertEquals(String.format(Locale.US, "%.8f", corner.getLongitude()), text(R.id.lonET));
        click(R.id.pan_btn);
        // Pans to the values parsed back from the fields, since those are what the form now holds.
        assertMapCentredOn(Double.parseDouble(text(R.id.latET)), Double.parseDouble(text(R.id.lonET)));
    }

    @Test
    public void manualPlacementDrawsCameraAndFieldOfView() throws Exception {
        // Here the mode is user and the radio is none. Azimuth 90, range 500, fov 40 and alpha 0.4
        // come from the third, fourth, fifth and seventh values.
        openCameraSetup("settings.camSA", "0.0,0.0,90,500,40,green,0.4,user,none,5");
        click(R.id.manually_place_cam_btn);
        assertTrue(view(R.id.manually_place_cam_btn).isSelected());
        // The expected point is read from the map for the same screen position before the tap. The
        // zero tolerances below require the marker to sit at exactly that point.
        GeoPoint tapped = map().a(60, 80).get();
        host.activity.tapMap(60, 80);
        PluginHost.idle();

        ar marker = marker();
        assertNotNull(marker);
        assertEquals(tapped.getLatitude(), marker.getPoint().getLatitude(), 0);
        assertEquals(tapped.getLongitude(), marker.getPoint().getLongitude(), 0);
        assertEquals("gate", marker.getTitle());
        assertEquals(500, marker.getMeta("range"));
        assertEquals(90, marker.getMeta("azimuth"));
        assertEquals(40, marker.getMeta("fov"));
        assertEquals(0.4, (double) marker.getMeta("fovAlpha"), 1e-9);
        assertEquals(255 / 256.0, (double) marker.getMeta("fovGreen"), 1e-6);
        assertEquals(0.0, (double) marker.getMeta("fovRed"), 0);
        // Held so that, after the range changes, the test can require a different "-fov" object
        // rather than the same one.
        am fov = map().a(cameraId() + "-fov");
        assertTrue(fov instanceof bd);
        assertEquals(cameraId() + "ow", marker.getMeta("videoUID"));
        assertEquals(1, connections().size());
        assertTrue(connections().get(0).toString().startsWith("OverWatchStream gate (f 127.0.0.1:8123"));

        // After placement the fields show the full String.valueOf of each double, not eight
        // decimals. They are locked against editing, the placement button is deselected, and the
        // field-of-view controls appear.
        assertEquals(String.valueOf(tapped.getLatitude()), text(R.id.latET));
        assertEquals(String.valueOf(tapped.getLongitude()), text(R.id.lonET));
        assertFalse(view(R.id.latET).isFocusable());
        assertFalse(view(R.id.mgrsET).isFocusable());
        assertFalse(view(R.id.manually_place_cam_btn).isSelected());
        assertTrue(view(R.id.fovContainer).isShown());

        // A second tap on the map no longer moves it.
        host.activity.tapMap(10, 10);
        PluginHost.idle();
        assertEquals(tapped.getLatitude(), marker().getPoint().getLatitude(), 0);

        SeekBar range = view(R.id.rangeSeekBar);
        // The new progress is not computed here. The test only requires that it differ from 500
        // and then appear in the marker meta, in the label and in a fresh "-fov" object.
        tap(range, 0.25f);
        int newRange = range.getProgress();
        assertTrue(newRange != 500);
        assertEquals(newRange, marker().getMeta("range"));
        assertEquals(String.valueOf(newRange), text(R.id.rangeSeekBarValue));
        assertNotSame(fov, map().a(cameraId() + "-fov"));
        // Tapping 0.8 along the alpha bar must give fovAlpha 0.8 within 1e-9.
        tap(view(R.id.alphaSeekBar), 0.8f);
        assertEquals(0.8, (double) marker().getMeta("fovAlpha"), 1e-9);

        // Changing the colour keeps a "-fov" entry but must not add a second video connection.
        click(R.id.yellow);
        assertEquals(255 / 256.0, (double) marker().getMeta("fovRed"), 1e-6);
        assertEquals(0.0, (double) marker().getMeta("fovBlue"), 0);
        assertTrue(map().a(cameraId() + "-fov") instanceof bd);
        assertEquals(1, connections().size());

        click(R.id.commitCamera1);
        // The commit reaches the board over SSH asynchronously, so the test waits until index 3
        // holds the new range. Index 0, 5 and 6 then hold the tapped latitude, the colour name and
        // the alpha.
        waitFor(() -> board.getSettings("camSA")[3].equals(String.valueOf(newRange)));
        String[] stored = board.getSettings("camSA");
        assertEquals(String.valueOf(tapped.getLatitude()), stored[0]);
        assertEquals("0.8", stored[6]);
        assertEquals("yellow", stored[5]);
    }

    @Test
    public void placeAtSelfFollowsTheSelfMarker() throws Exception {
        start();
        // Let LocationManager's first poll pass (and read) with no screen listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(500);
        openForm();
        // With no self position yet the screen shows NO GPS, and placing at self only toasts,
        // leaving the marker at latitude 0.
        pollLocationUntil(() -> text(R.id.has_gps_tv).equals("NO GPS"));
        click(R.id.auto_place_cam_btn);
        assertEquals("Please enter a valid location", ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, marker().getPoint().getLatitude(), 0);

        // Once the self marker moves, a later poll fills the device labels with eight-decimal
        // values and clears NO GPS.
        map().getSelfMarker().setPoint(new GeoPoint(21.3069, -157.8583));
        pollLocationUntil(() -> text(R.id.eud_lat_tv).equals("Latitude: 21.30690000"));
        assertEquals("", text(R.id.has_gps_tv));
        assertEquals("Longitude: -157.85830000", text(R.id.eud_lon_tv));
        assertEquals("MGRS: 04Q FJ 18417 56542", text(R.id.eud_mgrsTV));

        // Placing at self copies the self point exactly, enables commit, shows the field-of-view
        // controls and centres the map on the point.
        click(R.id.auto_place_cam_btn);
        assertEquals(21.3069, marker().getPoint().getLatitude(), 0);
        assertEquals(-157.8583, marker().getPoint().getLongitude(), 0);
        assertEquals("-157.8583", text(R.id.lonET));
        assertTrue(view(R.id.commitCamera1).isEnabled());
        assertTrue(view(R.id.fovContainer).isShown());
        assertMapCentredOn(21.3069, -157.8583);
    }

    /**
     * Lets LocationManager poll the self marker (every 500 ms) until the condition holds.
     */
    private static void pollLocationUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 500 ms so the poller fires, while waitFor
        // adds idling, a real sleep and the 20 s limit.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void radioModeCheckPlacesCameraAtTheRadiosFix() throws Exception {
        // The board's radio reports this position.
        openCameraSetup("radio.position", "38.8977,-77.0365");
        click(R.id.twMode);
        assertTrue(view(R.id.radioIPValue).isShown());

        // The last octet, 300, is out of range, and the check button refuses it with a toast.
        type(R.id.radioIPValue, "10.1.2.300");
        click(R.id.checkRadioBtn);
        assertEquals("Enter a valid IP for the Radio", ShadowToast.getTextOfLatestToast());

        clear(R.id.radioIPValue);
        type(R.id.radioIPValue, RADIO_IP);
        click(R.id.checkRadioBtn);
        // An ACTIVE radio's position, shown as compact MGRS, puts the marker exactly on the
        // reported point and hides manual placement.
        waitFor(() -> text(R.id.radioInfoValue).equals("Radio Status: ACTIVE"));
        assertEquals("MGRS: 18SUJ2339407395", text(R.id.saMGRSValue));
        assertEquals(38.8977, marker().getPoint().getLatitude(), 0);
        assertEquals(-77.0365, marker().getPoint().getLongitude(), 0);
        assertTrue(view(R.id.commitCamera1).isEnabled());
        assertFalse(view(R.id.manually_place_cam_btn).isShown());

        click(R.id.commitCamera1);
        waitFor(() -> board.getSettings("camSA")[7].equals("tw"));
        // The ten values are the radio's position, the defaults 0, 400, 70, green and 0.3 of the
        // untouched controls, mode tw, the checked address and 5.
        assertArrayEquals(new String[]{"38.8977", "-77.0365", "0", "400", "70", "green", "0.3", "tw", RADIO_IP, "5"},
                board.getSettings("camSA"));
    }

    @Test
    public void radioWithoutFixOffersManualPlacement() throws Exception {
        // "nofix" makes the board's radio report no position.
        openCameraSetup("radio.position", "nofix");
        click(R.id.twMode);
        // An address other than the configured radio reads INACTIVE, with no radio source.
        type(R.id.radioIPValue, "10.1.2.4");
        click(R.id.checkRadioBtn);
        waitFor(() -> text(R.id.radioInfoValue).equals("Radio Status: INACTIVE"));
        assertEquals("MGRS: No Radio Source", text(R.id.saMGRSValue));
        assertTrue(view(R.id.manually_place_cam_btn).isShown());

        // The configured radio answers ACTIVE, but it gives no location. Manual placement stays
        // offered, no marker exists and commit stays disabled.
        clear(R.id.radioIPValue);
        type(R.id.radioIPValue, RADIO_IP);
        click(R.id.checkRadioBtn);
        waitFor(() -> text(R.id.saMGRSValue).equals("MGRS: No GPS Source"));
        assertEquals("Radio Status: ACTIVE", text(R.id.radioInfoValue));
        assertTrue(view(R.id.manually_place_cam_btn).isShown());
        assertNull(marker());
        assertFalse(view(R.id.commitCamera1).isEnabled());
    }

    @Test
    public void commitSendsTheTenValuesPansAndReturns() throws Exception {
        openCameraSetup();
        type(R.id.latET, "-33.8688");
        type(R.id.lonET, "151.2093");
        // The form closes at once, before the board's write lands, hence the wait after
        // assertMainScreen.
        click(R.id.commitCamera1);
        assertMainScreen();
        waitFor(() -> board.getSettings("camSA")[0].equals("-33.8688"));
        // The untouched controls supply the defaults, with mode user and radio none.
        assertArrayEquals(new String[]{"-33.8688", "151.2093", "0", "400", "70", "green", "0.3", "user", "none", "5"},
                board.getSettings("camSA"));
        assertMapCentredOn(-33.8688, 151.2093);
    }

    @Test
    public void commitRejectsInvalidLocationAndRadioIp() throws Exception {
        openCameraSetup();
        // A snapshot of the stored settings; none of the refused commits below may change them.
        String[] before = board.getSettings("camSA");
        // Part of a number, as it is typed, is no location.
        type(R.id.lonET, "10");
        type(R.id.latET, "-.");
        click(R.id.commitCamera1);
        assertEquals("Please enter a valid location", ShadowToast.getTextOfLatestToast());
        clear(R.id.latET);
        clear(R.id.lonET);
        // 95 parses as a number but lies outside the latitude range of -90 to 90.
        type(R.id.latET, "95");
        type(R.id.lonET, "10");
        click(R.id.commitCamera1);
        assertEquals("Please enter a valid location", ShadowToast.getTextOfLatestToast());

        // In TW mode the radio address is checked first, and the message differs from the check
        // button's message.
        click(R.id.twMode);
        type(R.id.radioIPValue, "10.1.2");
        click(R.id.commitCamera1);
        assertEquals("Enter a valid Radio IP", ShadowToast.getTextOfLatestToast());
        // A radio that was never checked has given no location.
        clear(R.id.radioIPValue);
        type(R.id.radioIPValue, RADIO_IP);
        click(R.id.commitCamera1);
        assertEquals("Please enter a valid location", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.scrollViewContainer).isShown());
        // Gives any stray SSH write half a second to arrive before the comparison with the
        // snapshot.
        Thread.sleep(500);
        assertArrayEquals(before, board.getSettings("camSA"));
    }

    @Test
    public void refusedCommitKeepsThePlacedMarkerForTheSliders() throws Exception {
        // The radio check places a marker; switching to user mode with an invalid latitude then
        // makes commit refuse.
        openCameraSetup("radio.position", "38.8977,-77.0365");
        click(R.id.twMode);
        type(R.id.radioIPValue, RADIO_IP);
        click(R.id.checkRadioBtn);
        waitFor(() -> marker() != null);
        click(R.id.userMode);
        type(R.id.latET, "95");
        type(R.id.lonET, "10");
        click(R.id.commitCamera1);
        assertEquals("Please enter a valid location", ShadowToast.getTextOfLatestToast());
        // The refused commit leaves the marker in place, and the range bar still updates its meta.
        assertNotNull(marker());

        SeekBar range = view(R.id.rangeSeekBar);
        tap(range, 0.25f);
        assertEquals(range.getProgress(), marker().getMeta("range"));
    }

    @Test
    public void backRemovesTheUncommittedMarker() throws Exception {
        openCameraSetup();
        // A marker placed by hand but not committed is removed by back, together with its "-fov"
        // entry.
        click(R.id.manually_place_cam_btn);
        host.activity.tapMap(50, 50);
        PluginHost.idle();
        assertNotNull(marker());
        click(R.id.back);
        assertMainScreen();
        assertNull(marker());
        assertNull(map().a(cameraId() + "-fov"));
        // The main screen it returns to leads to Camera Setup again.
        openForm();
    }

    @Test
    public void mgrsConversionsThroughTheHostsMgrsPoint() throws Exception {
        // Spaced MGRS from decimal strings, for three points that other tests in this class also
        // use.
        assertEquals("18S UJ 23394 07395", OverWatchUtils.getMGRS("38.8977", "-77.0365"));
        assertEquals("04Q FJ 18417 56542", OverWatchUtils.getMGRS("21.3069", "-157.8583"));
        assertEquals("56H LH 34368 50948", OverWatchUtils.getMGRS("-33.8688", "151.2093"));
        // Compact grids, two with a zero-padded zone. The library parse gets the grid with the
        // leading zero stripped, and getLatLonFromMGRS must agree with it within 1e-9.
        for (String mgrs : new String[]{"18SUJ2339407395", "04QFJ1841756542", "56HLH3436850948"}) {
            double[] latLon = OverWatchUtils.getLatLonFromMGRS(mgrs);
            Point corner = MGRS.parse(mgrs.replaceFirst("^0", "")).toPoint();
            assertEquals(corner.getLatitude(), latLon[0], 1e-9);
            assertEquals(corner.getLongitude(), latLon[1], 1e-9);
        }
    }
}
