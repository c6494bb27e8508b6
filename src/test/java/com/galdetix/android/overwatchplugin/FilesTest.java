/*
 * Tests the Files screen under Robolectric against real files. setUp empties the recordings,
 * snapshot and packages folders and writes three jcodec MP4s: two finished and the last one left
 * without its index. It also writes a JPEG and a PNG snapshot and a stray text file in each
 * folder, then opens the drop-down and presses Files. Each test drives the screen through click,
 * clickRow, answer and confirmRename, each followed by PluginHost.idle. Tests read state back
 * through buttons, rowNames, row and thumbnail. The DeviceMediaMetadataRetriever shadow makes
 * every duration and thumbnail the screen asks for come from the file contents, and it fails on
 * the unfinished recording.
 */
package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Files screen, opened from the drop-down's main screen, over real MP4 recordings
 * (two finished, one still being written) and real JPEG/PNG snapshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = FilesTest.DeviceMediaMetadataRetriever.class)
public class FilesTest {

    /**
     * The two list ids. rowNames compares against RECS to pick the name view, so any other id is
     * read as the snapshots list.
     */
    private static final int RECS = R.id.overWatchRecordings;
    private static final int SNAPS = R.id.overWatchSnapShots;

    /**
     * The device's media framework, which Robolectric leaves out: reads the recording itself
     * (jcodec). A file whose MP4 index is not written yet fails as on a device.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceMediaMetadataRetriever {
        /**
         * Set by setDataSource and read by getFrameAtTime, so frames can only be taken after a
         * source is set. It is assigned before the index check, so a failed call still leaves the
         * new file here.
         */
        private File file;
        /**
         * Length of the video track in seconds, as a fraction. extractMetadata rounds it to
         * milliseconds.
         */
        private double seconds;

        /**
         * Walks the top-level MP4 boxes, jumping from each box's offset past its size, until one
         * is "moov". Running off the end (no atom) or meeting a box of size 0 means there is no
         * index, and the method throws. Stopping on size 0 also keeps the loop from jumping back
         * to the same offset forever.
         */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            file = new File(path);
            try (FileChannelWrapper in = NIOUtils.readableChannel(file)) {
                MP4Util.Atom atom = MP4Util.atom(in);
                // Top-level boxes up to the index (moov), which a recorder writes when it finishes.
                while (atom != null && atom.getHeader().getSize() > 0 && !"moov".equals(atom.getHeader().getFourcc())) {
                    in.setPosition(atom.getOffset() + atom.getHeader().getSize());
                    atom = MP4Util.atom(in);
                }
                if (atom == null || atom.getHeader().getSize() == 0) {
                    throw new IllegalArgumentException("setDataSource failed: no index");
                }
                // The scan left the channel past the boxes it skipped. Rewinding lets the demuxer
                // parse the file from its first box.
                in.setPosition(0);
                // Example: the first recording holds 10 frames at 5 fps, so this is 2.0 s,
                // reported as "2000" ms and shown as 00h:00m:02s. Fifteen frames give 3.0 s.
                seconds = MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalDuration();
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            // Only the duration is answered, as whole milliseconds in decimal. Every other key
            // gets null.
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(Math.round(seconds * 1000)) : null;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) throws Exception {
            // Converts the requested time from microseconds to seconds, decodes the frame jcodec
            // finds there, then converts it from its own colour space to packed RGB.
            Picture frame = FrameGrab.getFrameAtSec(file, timeUs / 1e6);
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            byte[] data = rgb.getPlaneData(0);
            // Plane 0 of an RGB picture holds three bytes per pixel (red, green, blue), so the
            // pixel count is a third of its length.
            int[] pixels = new int[data.length / 3];
            for (int i = 0; i < pixels.length; i++) {
                // jcodec keeps each sample as a signed byte shifted down by 128. Adding 128 brings
                // it back to 0..255: -128 becomes 0 and 127 becomes 255.
                pixels[i] = Color.rgb(data[3 * i] + 128, data[3 * i + 1] + 128, data[3 * i + 2] + 128);
            }
            return Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    private PluginHost host;
    /** In the order the directory lists them, as the Files screen does: the last is still being written. */
    private File[] recordings;
    private File jpg;
    private File png;

    /**
     * Gives every test the same start: emptied folders, three recordings, two snapshots and a
     * stray text file in each folder, with the Files screen open on the recordings tab.
     */
    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        File videos = OverWatchUtils.getVideoRecordingsDir();
        // The plug-in's folders outlive a test, so each is wiped and recreated. Clearing the
        // packages folder lets the send test expect exactly one package.
        for (File dir : new File[] {videos, OverWatchUtils.getSnapShotDir(), packagesDir()}) {
            OverWatchUtils.recursiveDelete(dir);
            dir.mkdirs();
        }
        // The files are created empty first, so their directory order is fixed before any content
        // is written. notes.txt checks that the screen lists only .mp4 files.
        for (String name : new String[] {"M-cam-1.mp4", "M-cam-2.mp4", "M-cam-3.mp4", "notes.txt"}) {
            assertTrue(new File(videos, name).createNewFile());
        }
        // listFiles promises no order, so the roles below go by position in this array, not by
        // name.
        recordings = videos.listFiles(f -> f.getName().endsWith(".mp4"));
        // Ten frames at 5 fps make 2 s and fifteen make 3 s. The third gets five frames but no
        // index, so the retriever shadow rejects it.
        record(recordings[0], Color.RED, 10, true);
        record(recordings[1], Color.BLUE, 15, true);
        record(recordings[2], Color.GREEN, 5, false);
        jpg = snapShot("S-cam.jpg", Color.YELLOW, Bitmap.CompressFormat.JPEG);
        png = snapShot("S-cam.png", Color.MAGENTA, Bitmap.CompressFormat.PNG);
        // This file must be skipped too: the snapshots tab is expected to show just two rows.
        assertTrue(new File(OverWatchUtils.getSnapShotDir(), "notes.txt").createNewFile());
        host.openDropDown();
        click(R.id.filesBtn);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * On opening, the recordings tab is current, so its own button is off. Nothing is selected, so
     * every file action is off and view is hidden.
     */
    @Test
    public void tabsListRecordingsAndSnapshotsAndSwitchingSetsTheButtons() {
        assertEquals(names(recordings), rowNames(RECS));
        View first = row(RECS, recordings[0]);
        assertColor(Color.RED, thumbnail(first));
        assertEquals("00h:00m:02s", text(first, R.id.videoLength));
        assertEquals(Color.GREEN, ((TextView) first.findViewById(R.id.videoLength)).getCurrentTextColor());
        // The expected size comes from the plug-in's own formatter, so the test follows whatever
        // format that uses.
        assertEquals(OverWatchUtils.getSizeString(recordings[0].length(), false), text(first, R.id.filesize));
        assertEquals("00h:00m:03s", text(row(RECS, recordings[1]), R.id.videoLength));
        View writing = row(RECS, recordings[2]);
        // The retriever shadow throws for this file. The row shows this text instead of a length
        // and hides the size.
        assertEquals("Recording in Progress", text(writing, R.id.videoLength));
        assertEquals(View.GONE, writing.findViewById(R.id.filesize).getVisibility());
        // Buttons: recordings tab, snapshots tab, play, view, rename, send, delete ('-' not shown).
        assertEquals("010-000", buttons());

        // A recording is selected before switching, to check that the selection enables nothing on
        // the snapshots tab. There, play is hidden and the rest stay off.
        clickRow(RECS, recordings[0]);
        click(R.id.snapShotBtn);
        assertEquals(View.GONE, find(RECS).getVisibility());
        assertEquals("10-0000", buttons());
        assertEquals(2, rowNames(SNAPS).size());
        View pngRow = row(SNAPS, png);
        // The snapshot was saved 96 pixels wide, so the row's thumbnail is a scaled-down copy 64
        // wide.
        assertEquals(64, thumbnail(pngRow).getWidth());
        assertColor(Color.MAGENTA, thumbnail(pngRow));
        assertColor(Color.YELLOW, thumbnail(row(SNAPS, jpg)));
        assertEquals(OverWatchUtils.getSizeString(png.length(), false), text(pngRow, R.id.filesize));

        click(R.id.videoRecordingsBtn);
        assertEquals(View.GONE, find(SNAPS).getVisibility());
        // Coming back, the earlier selection of the first recording is gone and the file actions
        // are off again.
        assertEquals("010-000", buttons());
    }

    /**
     * Clicking the unfinished recording changes nothing. A finished one turns navy (#000080) while
     * the others stay transparent, and play, rename, send and delete turn on. On the snapshots
     * tab, view takes play's place.
     */
    @Test
    public void selectingARowHighlightsItAndEnablesItsButtons() {
        clickRow(RECS, recordings[2]);
        assertEquals("010-000", buttons());

        clickRow(RECS, recordings[1]);
        assertEquals(Color.parseColor("#000080"), ((ColorDrawable) row(RECS, recordings[1]).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(RECS, recordings[0]).getBackground()).getColor());
        assertEquals("011-111", buttons());

        click(R.id.snapShotBtn);
        clickRow(SNAPS, png);
        assertEquals(Color.parseColor("#000080"), ((ColorDrawable) row(SNAPS, png).getBackground()).getColor());
        assertEquals("10-1111", buttons());
    }

    /**
     * Only the base name is edited: the extension is shown apart and added back. Each refused name
     * gets its own toast and leaves the dialog open and the file in place.
     */
    @Test
    public void renameKeepsTheExtensionAndRefusesAnEmptyOrTakenName() {
        clickRow(RECS, recordings[1]);
        click(R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(".mp4", ((TextView) dialog.findViewById(R.id.extension)).getText().toString());
        String taken = recordings[0].getName().replace(".mp4", "");
        for (String[] refused : new String[][] {{"", "Enter a new file name"}, {taken, "Recording already exists with this name"}}) {
            confirmRename(dialog, refused[0]);
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing() && recordings[1].exists());
        }
        // A name the file system refuses leaves the file and its row as they were.
        confirmRename(dialog, "no/such/harbour");
        assertEquals("Could not rename the file", ShadowToast.getTextOfLatestToast());
        assertEquals(names(recordings[0], recordings[1], recordings[2]), rowNames(RECS));
        // The selection survives the failed attempt, so rename can be pressed again at once.
        click(R.id.rename);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        confirmRename(dialog, "harbour");
        File renamed = new File(recordings[1].getParentFile(), "harbour.mp4");
        assertFalse(dialog.isShowing() || recordings[1].exists());
        assertTrue(renamed.exists());
        // The renamed row comes after the others. Its length and size are read again from the
        // renamed file.
        assertEquals(names(recordings[0], recordings[2], renamed), rowNames(RECS));
        assertEquals("00h:00m:03s", text(row(RECS, renamed), R.id.videoLength));
        assertEquals(View.VISIBLE, row(RECS, renamed).findViewById(R.id.filesize).getVisibility());
        // After a rename nothing is selected.
        assertEquals("010-000", buttons());
        // The recording still being written took the renamed one's row: it is not selectable.
        clickRow(RECS, recordings[2]);
        assertEquals("010-000", buttons());

        click(R.id.snapShotBtn);
        clickRow(SNAPS, png);
        click(R.id.rename);
        // The snapshot keeps its .png extension under the new name.
        confirmRename(ShadowAlertDialog.getLatestAlertDialog(), "dock");
        assertFalse(png.exists());
        assertTrue(new File(png.getParentFile(), "dock.png").exists());
        assertTrue(rowNames(SNAPS).contains("dock.png"));
    }

    @Test
    public void deleteAsksThenRemovesTheFileFromDiskAndList() {
        clickRow(RECS, recordings[1]);
        click(R.id.delete);
        assertEquals("Are you sure you want to delete: " + recordings[1].getName() + "?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling keeps both the file and the selection, so delete can be pressed again without
        // reselecting.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(recordings[1].exists());

        click(R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(recordings[1].exists());
        // The remaining rows keep their order, and nothing stays selected.
        assertEquals(names(recordings[0], recordings[2]), rowNames(RECS));
        assertEquals("010-000", buttons());
        // The recording still being written took the deleted one's row: no thumbnail, not selectable.
        assertNull(thumbnail(row(RECS, recordings[2])));
        clickRow(RECS, recordings[2]);
        assertEquals("010-000", buttons());

        click(R.id.snapShotBtn);
        clickRow(SNAPS, jpg);
        click(R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(jpg.exists());
        assertEquals(names(png), rowNames(SNAPS));
    }

    /**
     * A recording is handed to the host's contact list as a path. A snapshot is instead written as
     * a zip under packagesDir holding the image and a manifest, and it adds nothing to that list.
     */
    @Test
    public void sendGivesARecordingToTheContactListAndASnapshotAsAMissionPackage() throws IOException {
        clickRow(RECS, recordings[0]);
        click(R.id.send);
        assertEquals(Arrays.asList(recordings[0].getAbsolutePath()), host.activity.getContactListFiles());

        click(R.id.snapShotBtn);
        clickRow(SNAPS, png);
        click(R.id.send);
        File[] packages = packagesDir().listFiles();
        // setUp emptied the folder, so one file here means one package for the one send.
        assertEquals(1, packages.length);
        assertTrue(packages[0].getName().startsWith("OverWatchFileTransfer "));
        try (ZipFile zip = new ZipFile(packages[0])) {
            // The image entry sits inside a folder in the zip, so it is matched by its name
            // ending. Its bytes must equal the saved file's.
            ZipEntry file = zip.stream().filter(e -> e.getName().endsWith("/" + png.getName())).findFirst().get();
            assertArrayEquals(Files.readAllBytes(png.toPath()), zip.getInputStream(file).readAllBytes());
            String manifest = new String(zip.getInputStream(zip.getEntry("MANIFEST/manifest.xml")).readAllBytes());
            assertTrue(manifest.contains("com.galdetix.android.overwatchplugin.PICTURE_TRANSFER"));
        }
        assertEquals(1, host.activity.getContactListFiles().size());
    }

    @Test
    public void playShowsTheRecordingAtTheStoredSpeedStepsThroughTheListAndGoesBack() {
        // The speed setting is stored as text and is applied when the player is prepared.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("overwatch_playback_speed", "2.0").commit();
        clickRow(RECS, recordings[1]);
        click(R.id.play);
        ShadowVideoView video = shadowOf((VideoView) find(R.id.videoView));
        assertEquals(recordings[1].getAbsolutePath(), video.getVideoPath());
        // The position counts every row, including the recording still being written, hence 2 of
        // 3.
        assertEquals(recordings[1].getName() + " (2 of 3)", shownText(R.id.fileName));
        // A one-element array, so the anonymous MediaPlayer can hand back the speed the screen
        // sets.
        final float[] speed = {0};
        // The test fires the screen's prepared listener itself. Its player returns fresh params
        // and records whatever speed the screen passes back.
        video.getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public PlaybackParams getPlaybackParams() {
                return new PlaybackParams();
            }

            @Override
            public void setPlaybackParams(PlaybackParams params) {
                speed[0] = params.getSpeed();
            }
        });
        assertEquals(2.0f, speed[0], 0);
        // Once prepared, the screen starts playback.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Previous goes from the second recording to the first and turns itself off there. Next
        // twice reaches the third and last, where next turns off.
        click(R.id.previous);
        assertEquals(recordings[0].getAbsolutePath(), video.getVideoPath());
        assertFalse(find(R.id.previous).isEnabled());
        click(R.id.next);
        click(R.id.next);
        // The recording still being written can be reached in the player, though its row cannot be
        // selected.
        assertEquals(recordings[2].getAbsolutePath(), video.getVideoPath());
        assertFalse(find(R.id.next).isEnabled());

        // Back removes the player and returns to the recordings tab with nothing selected.
        click(R.id.back);
        assertNull(find(R.id.videoView));
        assertEquals(View.VISIBLE, find(RECS).getVisibility());
        assertEquals("010-000", buttons());
    }

    /**
     * The order is taken from the screen rather than assumed. The File made from a shown name only
     * carries that name to row, which matches on getName.
     */
    @Test
    public void viewShowsTheSnapshotStepsThroughTheListAndGoesBackToTheSnapshotsTab() {
        click(R.id.snapShotBtn);
        List<String> shown = rowNames(SNAPS);
        clickRow(SNAPS, new File(shown.get(0)));
        click(R.id.view);
        // The first pass checks the snapshot view opened, the second the one reached with next.
        // Each must show its own colour and its position out of two.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                click(R.id.next);
            }
            assertEquals(shown.get(i) + " (" + (i + 1) + " of 2)", shownText(R.id.fileName));
            ImageView image = find(R.id.snapShotImage);
            assertColor(shown.get(i).equals(png.getName()) ? Color.MAGENTA : Color.YELLOW, ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertFalse(find(R.id.next).isEnabled());

        click(R.id.back);
        assertNull(find(R.id.snapShotImage));
        assertEquals(View.VISIBLE, find(SNAPS).getVisibility());
        // Back returns to the snapshots tab, with its tab button off and nothing selected.
        assertEquals("10-0000", buttons());
    }

    /**
     * Back from the Files screen removes it and shows the main screen's Files button and stream
     * area again.
     */
    @Test
    public void backShowsTheMainScreenAgain() {
        click(R.id.back);
        assertNull(find(RECS));
        assertTrue(find(R.id.filesBtn).isShown());
        assertTrue(find(R.id.viewStreamContainer).isShown());
    }

    /** Where the host's mission-package API writes the packages it sends. */
    private static File packagesDir() {
        // Relative to external storage. setUp clears it before each test.
        return new File(Environment.getExternalStorageDirectory(), "atak/tools/datapackage");
    }

    /** An MP4 as the recorders write it, frames of one colour at 5 fps; unfinished it has no index yet. */
    private static void record(File file, int color, int frames, boolean finish) throws IOException {
        // Every frame is the same 64x48 picture. The channel is closed whether or not finish ran,
        // so an unfinished file keeps the frames already written.
        FileChannelWrapper out = NIOUtils.writableChannel(file);
        AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(5, 1));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        for (int i = 0; i < frames; i++) {
            encoder.encodeImage(frame);
        }
        if (finish) {
            encoder.finish();
        }
        NIOUtils.closeQuietly(out);
    }

    private static File snapShot(String name, int color, Bitmap.CompressFormat format) throws IOException {
        // 96x72 and one colour. Quality 90 matters for JPEG only; PNG is lossless.
        File file = new File(OverWatchUtils.getSnapShotDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /**
     * Generic, so callers get the view type they assign to without a cast. Returns null when the
     * current screen lacks the view, which the back tests rely on.
     */
    private <T extends View> T find(int id) {
        return host.activity.findViewById(id);
    }

    /** Clicks a shown, enabled view as a user would, and lets the screen update. */
    private void click(int id) {
        View view = find(id);
        // Fails the test instead of clicking a hidden or disabled button, so a button the screen
        // should have turned off can't be pressed by mistake.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        // Idling after each action lets the screen's posted work run before the next assertion.
        PluginHost.idle();
    }

    /**
     * Unlike click, rows are not checked for enabled, so tests can click the recording still being
     * written and see that nothing changes.
     */
    private void clickRow(int listId, File file) {
        row(listId, file).performClick();
        PluginHost.idle();
    }

    private void answer(int button) {
        // Presses a button of whichever dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        PluginHost.idle();
    }

    /**
     * The name field is looked up inside the dialog, where it shares an id with the screen's
     * rename button. The positive button then tries the rename.
     */
    private void confirmRename(AlertDialog dialog, String name) {
        ((TextView) dialog.findViewById(R.id.rename)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PluginHost.idle();
    }

    /** Enabled (1), disabled (0) or not shown (-): the two tabs, play, view, rename, send, delete. */
    private String buttons() {
        // Example: "010-000" means recordings tab off, snapshots tab on, play off, view hidden,
        // and rename, send and delete off.
        StringBuilder states = new StringBuilder();
        for (int id : new int[] {R.id.videoRecordingsBtn, R.id.snapShotBtn, R.id.play, R.id.view, R.id.rename, R.id.send, R.id.delete}) {
            View button = find(id);
            states.append(button.getVisibility() != View.VISIBLE ? "-" : button.isEnabled() ? "1" : "0");
        }
        return states.toString();
    }

    /**
     * Reads the name view of each row the ListView holds as a child, in screen order.
     */
    private List<String> rowNames(int listId) {
        ListView list = find(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), listId == RECS ? R.id.videoName : R.id.snapShotName));
        }
        return names;
    }

    private View row(int listId, File file) {
        // The row is found by file name. A name not on screen gives index -1, for which getChildAt
        // returns null.
        return ((ListView) find(listId)).getChildAt(rowNames(listId).indexOf(file.getName()));
    }

    private static List<String> names(File... files) {
        return Arrays.stream(files).map(File::getName).collect(Collectors.toList());
    }

    private String shownText(int id) {
        // Searches the whole window, so views outside the lists, such as the viewer's file name,
        // are found.
        return text(host.activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap thumbnail(View row) {
        ImageView thumbnail = row.findViewById(R.id.thumbnail);
        // Null when the row shows no drawable, as for the recording still being written.
        return thumbnail.getDrawable() == null ? null : ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
    }

    /** The picture's middle is the colour, give or take what lossy coding changes. */
    private static void assertColor(int expected, Bitmap bitmap) {
        // Checks only the middle pixel, channel by channel: blue, green and red at shifts 0, 8 and
        // 16, each within 39. Alpha is not compared. Example: yellow coming back from JPEG as red
        // 245, green 250, blue 12 passes.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 40);
        }
    }
}
