// Stands in for the OverWatch board's SA sender: the cursor-on-target message describing its
// sensor and video feed that it sends to the CoT multicast group every few seconds.
package board;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the board's SA: one CoT event per period to the CoT multicast group, for the sensor
 * {@code board.uid + "spi"}, with its position, callsign, azimuth and its video connection (the
 * board's MJPEG server). Each message is stamped when sent and goes stale sa.stale seconds later.
 *
 * Properties (all optional):
 * <pre>
 *   board.uid, board.callsign   the sensor's alert uid (its SA uid without "spi") and callsign (ow1, OverWatch-1)
 *   sa.group, sa.port           the CoT multicast group and port (239.2.3.1, 6969), the plug-in's
 *                               cot_multicast_group / cot_multicast_port
 *   sa.interface                the address of the interface multicast goes out on (127.0.0.1)
 *   sa.period                   milliseconds between messages (5000)
 *   sa.stale                    seconds from a message's time to its stale time (30)
 *   sa.type                     the CoT type (b-m-p-s-p-i, a sensor point of interest)
 *   sa.lat, sa.lon, sa.hae      the sensor's position (0.0, 0.0, 0.0)
 *   sa.azimuth                  the camera's bearing in degrees (0)
 *   video.address, video.port   where the board's MJPEG server is (127.0.0.1, 8011)
 * </pre>
 */
public class BoardSa {

    private final Properties config;
    private MulticastSocket socket;
    private ScheduledExecutorService sender;

    public BoardSa(Properties config) {
        this.config = config;
    }

    /**
     * Opens the socket, its multicast going out on sa.interface, and sends a message now and then
     * once per sa.period.
     */
    public synchronized void start() throws IOException {
        socket = new MulticastSocket();
        InetAddress local = InetAddress.getByName(config.getProperty("sa.interface", "127.0.0.1"));
        socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(local));
        socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        long period = Long.parseLong(config.getProperty("sa.period", "5000"));
        sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BoardSa");
            thread.setDaemon(true);
            return thread;
        });
        sender.scheduleAtFixedRate(() -> {
            try {
                send();
            } catch (IOException e) {
                System.err.println("SA message not sent: " + e);
            }
        }, 0, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops sending; the messages already sent go stale at their stale time.
     */
    public void stop() throws InterruptedException {
        ScheduledExecutorService running;
        synchronized (this) {
            running = sender;
            sender = null;
        }
        if (running != null) {
            running.shutdownNow();
            running.awaitTermination(5, TimeUnit.SECONDS);
        }
        synchronized (this) {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    /**
     * The SA message of this moment.
     */
    public String message() {
        long now = System.currentTimeMillis();
        String time = cotTime(now);
        String stale = cotTime(now + 1000L * Long.parseLong(config.getProperty("sa.stale", "30")));
        String uid = config.getProperty("board.uid", "ow1");
        String callsign = config.getProperty("board.callsign", "OverWatch-1");
        String videoUid = uid + "-video";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<event version=\"2.0\" uid=\"" + uid + "spi\" type=\"" + config.getProperty("sa.type", "b-m-p-s-p-i")
                + "\" how=\"m-g\" time=\"" + time + "\" start=\"" + time + "\" stale=\"" + stale + "\">"
                + "<point lat=\"" + config.getProperty("sa.lat", "0.0") + "\" lon=\"" + config.getProperty("sa.lon", "0.0")
                + "\" hae=\"" + config.getProperty("sa.hae", "0.0") + "\" ce=\"9999999.0\" le=\"9999999.0\"/>"
                + "<detail>"
                + "<contact callsign=\"" + callsign + "\"/>"
                + "<sensor azimuth=\"" + config.getProperty("sa.azimuth", "0") + "\"/>"
                + "<__video uid=\"" + videoUid + "\">"
                + "<ConnectionEntry uid=\"" + videoUid + "\" protocol=\"http\" alias=\"" + callsign
                + "\" address=\"" + config.getProperty("video.address", "127.0.0.1")
                + "\" port=\"" + config.getProperty("video.port", "8011") + "\" path=\"\"/>"
                + "</__video>"
                + "<remarks>overwatch board SA</remarks>"
                + "</detail>"
                + "</event>";
    }

    private synchronized void send() throws IOException {
        if (socket == null) {
            return;
        }
        byte[] data = message().getBytes(StandardCharsets.UTF_8);
        InetAddress group = InetAddress.getByName(config.getProperty("sa.group", "239.2.3.1"));
        int port = Integer.parseInt(config.getProperty("sa.port", "6969"));
        socket.send(new DatagramPacket(data, data.length, group, port));
    }

    private static String cotTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
