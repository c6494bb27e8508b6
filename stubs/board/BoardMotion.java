// Stands in for the OverWatch board's motion-alert sender: the text lines it sends when its camera
// sees motion, to the UDP motion multicast group and to each address of its TCP alert list.
package board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sends the board's motion alerts: the line {@code uid,callsign,ow,EVENT,blocks,DURATION}, where
 * DURATION is the milliseconds since the current event started (0 for its start), once to the UDP
 * motion group and once over TCP to each address of the TCP alert list (one connection per line).
 *
 * Properties (all optional):
 * <pre>
 *   board.uid, board.callsign   the sensor's alert uid (its SA uid without "spi") and callsign (ow1, OverWatch-1)
 *   motion.udp.group            the UDP motion multicast group (224.3.4.5), the plug-in's ow_udp_motion_group
 *   motion.udp.port             its port (23434), the plug-in's ow_udp_motion_port
 *   motion.tcp.port             the port alerts go to on each TCP address (1775), the plug-in's ow_tcp_motion_port
 *   motion.interface            the address of the interface multicast goes out on (127.0.0.1)
 *   tcp.addresses               comma-separated TCP alert addresses, used when no SSH board is given
 * </pre>
 */
public class BoardMotion {

    private static final int TCP_CONNECT_TIMEOUT = 2000;

    private final Properties config;
    private final OverWatchBoard board;
    private MulticastSocket udpSocket;
    private long eventStart;

    /**
     * A sender whose TCP alert list is the tcp.addresses property.
     */
    public BoardMotion(Properties config) {
        this(config, null);
    }

    /**
     * A sender whose TCP alert list is the SSH board's current list (as the plug-in commits it),
     * or the tcp.addresses property when board is null.
     */
    public BoardMotion(Properties config, OverWatchBoard board) {
        this.config = config;
        this.board = board;
    }

    /**
     * Opens the UDP socket, its multicast going out on motion.interface.
     */
    public synchronized void start() throws IOException {
        udpSocket = new MulticastSocket();
        InetAddress local = InetAddress.getByName(config.getProperty("motion.interface", "127.0.0.1"));
        udpSocket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(local));
        udpSocket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
    }

    public synchronized void stop() {
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /**
     * The alert line for an event (event_start, motion_detected or event_end); event_start starts
     * the duration count.
     */
    public synchronized String line(String event) {
        long now = System.currentTimeMillis();
        if (event.equals("event_start")) {
            eventStart = now;
        }
        long duration = eventStart == 0 ? 0 : now - eventStart;
        return config.getProperty("board.uid", "ow1") + "," + config.getProperty("board.callsign", "OverWatch-1")
                + ",ow," + event + ",blocks," + duration;
    }

    /**
     * Sends the event's alert line over UDP and over TCP to each alert address.
     */
    public void alert(String event) throws IOException {
        String line = line(event);
        sendUdp(line);
        sendTcp(line);
    }

    /**
     * Sends a line as one datagram to the UDP motion group.
     */
    public synchronized void sendUdp(String line) throws IOException {
        if (udpSocket == null) {
            throw new IOException("motion sender not started");
        }
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        InetAddress group = InetAddress.getByName(config.getProperty("motion.udp.group", "224.3.4.5"));
        int port = Integer.parseInt(config.getProperty("motion.udp.port", "23434"));
        udpSocket.send(new DatagramPacket(data, data.length, group, port));
    }

    /**
     * Sends a line, newline-terminated, on its own connection to each TCP alert address; an
     * address that cannot be reached is reported and skipped. Returns how many addresses got it.
     */
    public int sendTcp(String line) {
        int port = Integer.parseInt(config.getProperty("motion.tcp.port", "1775"));
        int sent = 0;
        for (String address : tcpAddresses()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), TCP_CONNECT_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                sent++;
            } catch (IOException e) {
                System.err.println("motion alert to " + address + ":" + port + " failed: " + e);
            }
        }
        return sent;
    }

    private List<String> tcpAddresses() {
        if (board != null) {
            return board.getTcpAddresses();
        }
        List<String> addresses = new ArrayList<>();
        for (String address : config.getProperty("tcp.addresses", "").split(",")) {
            if (!address.trim().isEmpty()) {
                addresses.add(address.trim());
            }
        }
        return addresses;
    }

    /**
     * Reads events typed on the console until its end: each line is an event sent as an alert over
     * both paths; "udp EVENT" or "tcp EVENT" sends it over one only.
     */
    public void readConsole(InputStream in) throws IOException {
        System.out.println("Type an event (event_start, motion_detected, event_end), or udp/tcp EVENT:");
        BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String typed;
        while ((typed = console.readLine()) != null) {
            String[] words = typed.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words.length == 2 && words[0].equals("udp")) {
                sendUdp(line(words[1]));
            } else if (words.length == 2 && words[0].equals("tcp")) {
                sendTcp(line(words[1]));
            } else {
                alert(words[0]);
            }
            System.out.println("sent " + typed.trim());
        }
    }
}
