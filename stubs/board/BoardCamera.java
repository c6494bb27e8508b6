// Stands in for the OverWatch board's camera: its HTTP MJPEG video server, serving frames it draws
// itself (a moving bar and a frame counter on a colour that changes from frame to frame).
package board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The board's camera. Every GET gets an endless multipart/x-mixed-replace response, one
 * image/jpeg part with its Content-Length per frame, until the client goes away or the camera
 * stops. Frames are numbered across all clients; frame n always has the same picture.
 *
 * Properties (all optional):
 * <pre>
 *   camera.host     where the video server listens (127.0.0.1)
 *   camera.port     its port (8011, the board's factory video port; 0 picks a free one)
 *   camera.fps      frames per second sent to each client (10)
 * </pre>
 */
public class BoardCamera {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    private static final String BOUNDARY = "overwatchframe";

    /**
     * Seven-segment patterns of the digits 0-9, bit 0 = top, then top right, bottom right,
     * bottom, bottom left, top left, middle.
     */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final String host;
    private final int port;
    private final long frameInterval;
    private final AtomicInteger framesSent = new AtomicInteger();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final List<Thread> threads = new ArrayList<>();
    private ServerSocket serverSocket;
    private volatile boolean running;

    public BoardCamera(Properties config) {
        host = config.getProperty("camera.host", "127.0.0.1");
        port = Integer.parseInt(config.getProperty("camera.port", "8011"));
        frameInterval = 1000 / Integer.parseInt(config.getProperty("camera.fps", "10"));
    }

    /**
     * Starts listening; clients are served on their own threads.
     */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(host, port));
        running = true;
        final ServerSocket listening = serverSocket;
        Thread acceptThread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    clients.add(client);
                    Thread clientThread = new Thread(() -> serve(client), "BoardCamera client");
                    clientThread.setDaemon(true);
                    synchronized (this) {
                        threads.add(clientThread);
                    }
                    clientThread.start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "BoardCamera accept");
        acceptThread.setDaemon(true);
        threads.add(acceptThread);
        acceptThread.start();
    }

    /**
     * Stops listening, drops every client and waits for their threads to end.
     */
    public void stop() throws IOException {
        List<Thread> started;
        synchronized (this) {
            running = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            started = new ArrayList<>(threads);
            threads.clear();
        }
        for (Socket client : clients) {
            client.close();
        }
        for (Thread thread : started) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The port the video server listens on (the one picked when camera.port is 0).
     */
    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * How many clients are being sent the stream now.
     */
    public int getClientCount() {
        return clients.size();
    }

    /**
     * How many frames have been sent so far, to all clients; they are numbered from 0.
     */
    public int getFramesSent() {
        return framesSent.get();
    }

    /**
     * Reads the request, then sends frames until the client closes or the camera stops.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            String requestLine = readRequest(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (requestLine == null || !requestLine.startsWith("GET ")) {
                out.write(ascii("HTTP/1.0 405 Method Not Allowed\r\nConnection: close\r\n\r\n"));
                return;
            }
            out.write(ascii("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n"));
            out.flush();
            while (running) {
                byte[] jpeg = jpegFrame(framesSent.getAndIncrement());
                out.write(ascii("--" + BOUNDARY + "\r\n"
                        + "Content-Type: image/jpeg\r\n"
                        + "Content-Length: " + jpeg.length + "\r\n\r\n"));
                out.write(jpeg);
                out.write(ascii("\r\n"));
                out.flush();
                Thread.sleep(frameInterval);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the camera stopped.
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Reads the request line and headers up to the blank line; returns the request line, or
     * null when the client closed first.
     */
    private static String readRequest(InputStream in) throws IOException {
        StringBuilder request = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            request.append((char) b);
            if (request.length() >= 4 && request.lastIndexOf("\r\n\r\n") == request.length() - 4) {
                return request.substring(0, request.indexOf("\r\n"));
            }
        }
        return null;
    }

    /**
     * Frame n as JPEG bytes: the background hue steps on with n, a white bar moves across, and
     * n is drawn in seven-segment digits in the middle.
     */
    public static byte[] jpegFrame(int n) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n * 0.13f) % 1f, 0.7f, 0.9f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillRect((n * 16) % WIDTH, 0, 8, HEIGHT);
        String digits = String.format("%04d", n % 10000);
        int digitWidth = 40, digitHeight = 80, thickness = 8, gap = 16;
        int x = (WIDTH - digits.length() * (digitWidth + gap) + gap) / 2;
        int y = (HEIGHT - digitHeight) / 2;
        for (char c : digits.toCharArray()) {
            drawDigit(g, SEGMENTS[c - '0'], x, y, digitWidth, digitHeight, thickness);
            x += digitWidth + gap;
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void drawDigit(Graphics2D g, int segments, int x, int y, int w, int h, int t) {
        int half = h / 2;
        int[][] rects = {
                {x, y, w, t},                       // top
                {x + w - t, y, t, half},            // top right
                {x + w - t, y + half, t, half},     // bottom right
                {x, y + h - t, w, t},               // bottom
                {x, y + half, t, half},             // bottom left
                {x, y, t, half},                    // top left
                {x, y + half - t / 2, w, t},        // middle
        };
        for (int i = 0; i < rects.length; i++) {
            if ((segments & (1 << i)) != 0) {
                g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
            }
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
