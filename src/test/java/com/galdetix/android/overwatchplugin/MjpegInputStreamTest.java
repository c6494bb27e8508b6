package com.galdetix.android.overwatchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MjpegInputStream on multipart streams as cameras send them: one Bitmap per part whatever the
 * order and case of the part headers, with or without Content-Length, and an IOException when
 * the stream ends, also in the middle of a part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

    private final byte[] red = jpeg(Color.RED), blue = jpeg(Color.BLUE);
    private final byte[] green = withMarkersInComment(jpeg(Color.GREEN));

    @Test
    public void readsOnePicturePerPartWhateverTheHeaderOrder() throws IOException {
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(concat(
                part("Content-Length: " + red.length + "\r\nX-Timestamp: 1.5\r\nContent-Type: image/jpeg", red),
                // Padding after the JPEG, inside the part's length, with a start marker in it.
                part("content-type: image/jpeg\r\nCONTENT-LENGTH:" + (blue.length + 4),
                        concat(blue, new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0})),
                // No length: the JPEG is followed to its end, past the FF D9 in its comment.
                part("Content-Type: image/jpeg", green),
                part("Content-Type: image/jpeg\r\ncontent-length: 4", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}),
                ascii("\r\n"))));
        assertColor(Color.RED, in.readMjpegFrame());
        assertColor(Color.BLUE, in.readMjpegFrame());
        assertColor(Color.GREEN, in.readMjpegFrame());
        assertNull("a part that is no picture", in.readMjpegFrame());
        assertEnd(in);
    }

    @Test
    public void streamEndingInsideAPartEndsWithIOException() throws IOException {
        byte[][] cutParts = {
                part("Content-Type: image/jpeg\r\nContent-Length: " + blue.length,
                        Arrays.copyOf(blue, blue.length / 2)),
                part("Content-Type: image/jpeg", Arrays.copyOf(green, green.length / 2)),
                ascii("\r\n--frame\r\nContent-Type: ima"),
        };
        for (byte[] cut : cutParts) {
            MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(concat(
                    part("Content-Type: image/jpeg\r\nContent-Length: " + red.length, red), cut)));
            assertColor(Color.RED, in.readMjpegFrame());
            assertEnd(in);
            in.close();
        }
    }

    /** A part as cameras send it: boundary, headers, blank line, body. */
    private static byte[] part(String headers, byte[] body) {
        return concat(ascii("\r\n--frame\r\n" + headers + "\r\n\r\n"), body);
    }

    private static void assertEnd(MjpegInputStream in) {
        try {
            in.readMjpegFrame();
            fail("read past the end of the stream");
        } catch (IOException expected) {
        }
    }

    private static void assertColor(int expected, Bitmap bitmap) {
        assertEquals(32, bitmap.getWidth());
        assertEquals(24, bitmap.getHeight());
        int pixel = bitmap.getPixel(16, 12);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 8
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 8);
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The JPEG with a comment holding an end and a start marker right after its start. */
    private static byte[] withMarkersInComment(byte[] jpeg) {
        byte[] comment = {(byte) 0xFF, (byte) 0xFE, 0, 6, (byte) 0xFF, (byte) 0xD9, (byte) 0xFF, (byte) 0xD8};
        return concat(Arrays.copyOf(jpeg, 2), comment, Arrays.copyOfRange(jpeg, 2, jpeg.length));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
