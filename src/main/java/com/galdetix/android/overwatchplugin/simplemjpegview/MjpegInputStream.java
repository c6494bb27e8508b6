package com.galdetix.android.overwatchplugin.simplemjpegview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the body of an HTTP MJPEG (multipart/x-mixed-replace) stream one JPEG part at a time.
 * Everything before a part's JPEG start marker is taken as that part's headers; when they hold a
 * Content-Length (any case, any position) exactly that many bytes are read, otherwise the JPEG's
 * own markers are followed to its end marker. The end of the stream throws an EOFException.
 */
public class MjpegInputStream extends DataInputStream {
    private static final int MARKER = 0xFF;
    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    private static final int SOS = 0xDA;

    /**
     * Only this many bytes before a JPEG start are kept as its headers.
     */
    private static final int HEADER_MAX_LENGTH = 4096;
    /**
     * A part larger than this is taken as a broken stream.
     */
    private static final int FRAME_MAX_LENGTH = 16 * 1024 * 1024;

    private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Blocks until the next whole part has arrived and returns it decoded; null when the part's
     * bytes are not an image BitmapFactory can decode.
     */
    public Bitmap readMjpegFrame() throws IOException {
        byte[] headers = readHeaders();
        int contentLength = parseContentLength(headers);

        byte[] frame;
        if (contentLength >= 2 && contentLength <= FRAME_MAX_LENGTH) {
            // The start marker is already consumed and counts in the part's length.
            frame = new byte[contentLength];
            frame[0] = (byte) MARKER;
            frame[1] = (byte) SOI;
            readFully(frame, 2, contentLength - 2);
        } else {
            frame = readJpegBody();
        }

        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    /**
     * Reads up to and including the next JPEG start marker (FF D8) and returns the bytes before it
     * (the boundary line and the part headers).
     */
    private byte[] readHeaders() throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int b = readStreamByte();
            if (previous == MARKER && b == SOI) {
                byte[] bytes = headers.toByteArray();
                // Drop the FF already written.
                byte[] result = new byte[bytes.length - 1];
                System.arraycopy(bytes, 0, result, 0, result.length);
                return result;
            }
            if (headers.size() >= HEADER_MAX_LENGTH) {
                // Keep only the bytes nearest the JPEG start, where the part's headers are.
                headers.reset();
            }
            headers.write(b);
            previous = b;
        }
    }

    /**
     * The last Content-Length in the part headers, or -1.
     */
    private static int parseContentLength(byte[] headers) {
        Matcher matcher = CONTENT_LENGTH.matcher(new String(headers, StandardCharsets.ISO_8859_1));
        int contentLength = -1;
        while (matcher.find()) {
            try {
                contentLength = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                contentLength = -1;
            }
        }
        return contentLength;
    }

    /**
     * Reads a JPEG whose start marker was just consumed, segment by segment, through its end marker
     * (FF D9). Segment lengths are followed, so markers inside headers or an embedded thumbnail do
     * not end the frame early; in entropy-coded data FF 00 and restart markers are data.
     */
    private byte[] readJpegBody() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
        frame.write(MARKER);
        frame.write(SOI);

        int marker = readMarker();
        while (true) {
            checkSize(frame);
            frame.write(MARKER);
            frame.write(marker);
            if (marker == EOI) {
                return frame.toByteArray();
            }
            // Standalone markers carry no length.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                marker = readMarker();
                continue;
            }

            int high = readStreamByte();
            int low = readStreamByte();
            int length = (high << 8) | low;
            frame.write(high);
            frame.write(low);
            if (length < 2) {
                throw new IOException("Bad JPEG segment length: " + length);
            }
            byte[] segment = new byte[length - 2];
            readFully(segment);
            frame.write(segment, 0, segment.length);

            if (marker != SOS) {
                marker = readMarker();
                continue;
            }

            // Entropy-coded data runs until a marker that is not FF 00 or a restart marker.
            while (true) {
                int b = readStreamByte();
                if (b != MARKER) {
                    frame.write(b);
                    if ((frame.size() & 0xFFFF) == 0) {
                        checkSize(frame);
                    }
                    continue;
                }
                int next = readStreamByte();
                while (next == MARKER) {
                    next = readStreamByte();
                }
                if (next == 0x00 || (next >= 0xD0 && next <= 0xD7)) {
                    frame.write(MARKER);
                    frame.write(next);
                    continue;
                }
                marker = next;
                break;
            }
        }
    }

    /**
     * Skips fill bytes up to the next marker and returns its code.
     */
    private int readMarker() throws IOException {
        int b = readStreamByte();
        if (b != MARKER) {
            throw new IOException("JPEG marker expected, found: " + b);
        }
        while (b == MARKER) {
            b = readStreamByte();
        }
        return b;
    }

    private int readStreamByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException("End of MJPEG stream");
        }
        return b;
    }

    private static void checkSize(ByteArrayOutputStream frame) throws IOException {
        if (frame.size() > FRAME_MAX_LENGTH) {
            throw new IOException("MJPEG frame larger than " + FRAME_MAX_LENGTH + " bytes");
        }
    }
}
