// Stands in for the OverWatch camera board: its SSH configuration interface (the commands the
// plug-in's SSHUtil sends), with the board's settings kept in memory.
package board;

import mil.nga.mgrs.MGRS;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The OverWatch board. Settings come in groups, each a fixed number of text values in the order
 * the plug-in reads them; the groups start at the factory defaults.
 *
 * Properties (all optional):
 * <pre>
 *   ssh.host, ssh.port          where the SSH server listens (127.0.0.1, 22; port 0 picks one)
 *   ssh.user, ssh.password      the configuration account (overwatch / overwatch)
 *   default.GROUP               comma-separated factory values replacing the built-in ones
 *   settings.GROUP              comma-separated values the board holds at start (as set before)
 *   tcp.addresses               comma-separated factory TCP alert addresses (none)
 *   radio.ip                    the attached radio's address (empty: answers on any address)
 *   radio.type                  the attached radio's type (tw)
 *   radio.position              none (no radio), nofix (radio without GPS) or LAT,LON
 * </pre>
 */
public class OverWatchBoard {

    /**
     * Group ids with their built-in factory values. The field orders are the plug-in's:
     * overwatchConfigs: board name, camera label, publish mch, publish atak, video port;
     * camConfigs: framerate, quality, detection, threshold, noise, marker, width, height;
     * camSA: latitude, longitude, bearing, range, angle, colour, alpha, location mode, radio IP,
     * GPS update rate; motionAlerts: UDP group, UDP port, TCP port, LTE notification, notification
     * port; saNetwork: UDP interval, TCP interval, timeout, ATAK UDP group, UDP port, TCP port;
     * network: IP, netmask, authoritative DHCP, multicast, unicast, gateway, network, broadcast,
     * DHCP start, DHCP end, gateway enabled.
     */
    private static final String[][] FACTORY_SETTINGS = {
            {"overwatchConfigs", "OverWatch-1", "ow1", "false", "false", "8011"},
            {"camConfigs", "15", "85", "on", "20", "5", "box", "480", "360"},
            {"camSA", "0.0", "0.0", "0", "400", "70", "green", "0.3", "user", "none", "5"},
            {"motionAlerts", "224.3.4.5", "23434", "1775", "false", "5000"},
            {"saNetwork", "5", "5", "30", "239.2.3.1", "6969", "8089"},
            {"network", "10.151.51.10", "255.255.255.0", "true", "true", "false", "10.151.51.1",
                    "10.151.51.0", "10.151.51.255", "10.151.51.50", "10.151.51.75", "false"},
    };

    private final Properties config;
    private final Map<String, String[]> factorySettings = new LinkedHashMap<>();
    private final Map<String, String[]> settings = new LinkedHashMap<>();
    private final List<String> factoryTcpAddresses;
    private final List<String> tcpAddresses = new ArrayList<>();
    private final List<String> restartedServices = new ArrayList<>();
    private final String radioIp, radioType, radioPosition;
    private int rebootCount;
    private long clock = -1;
    private SshServer sshServer;

    public OverWatchBoard() {
        this(new Properties());
    }

    public OverWatchBoard(Properties config) {
        this.config = config;
        for (String[] group : FACTORY_SETTINGS)
            factorySettings.put(group[0], configured("default." + group[0], Arrays.copyOfRange(group, 1, group.length)));
        factoryTcpAddresses = splitList(config.getProperty("tcp.addresses", ""));
        radioIp = config.getProperty("radio.ip", "");
        radioType = config.getProperty("radio.type", "tw");
        radioPosition = config.getProperty("radio.position", "none");
        restoreFactoryDefaults();
        for (String id : factorySettings.keySet())
            settings.put(id, configured("settings." + id, settings.get(id)));
    }

    /**
     * The comma-separated values of the property key, or values when it is not set.
     */
    private String[] configured(String key, String[] values) {
        String override = config.getProperty(key);
        if (override == null)
            return values;
        String[] given = override.split(",", -1);
        if (given.length != values.length)
            throw new IllegalArgumentException(key + " needs " + values.length + " values");
        return given;
    }

    /**
     * Starts the SSH server.
     */
    public synchronized void start() throws IOException {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(config.getProperty("ssh.host", "127.0.0.1"));
        sshServer.setPort(Integer.parseInt(config.getProperty("ssh.port", "22")));
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        final String user = config.getProperty("ssh.user", "overwatch");
        final String password = config.getProperty("ssh.password", "overwatch");
        sshServer.setPasswordAuthenticator((username, pass, session) -> user.equals(username) && password.equals(pass));
        sshServer.setCommandFactory((channel, command) -> new BoardCommand(this, command));
        sshServer.start();
    }

    public synchronized void stop() throws IOException {
        if (sshServer != null) {
            sshServer.stop(true);
            sshServer = null;
        }
    }

    /**
     * The port the SSH server listens on (the one picked when ssh.port is 0).
     */
    public synchronized int getSshPort() {
        return sshServer.getPort();
    }

    /**
     * The stored values of a settings group, or null for an unknown id.
     */
    public synchronized String[] getSettings(String id) {
        String[] values = settings.get(id);
        return values == null ? null : values.clone();
    }

    public synchronized int getRebootCount() {
        return rebootCount;
    }

    /**
     * The time the board's clock was last set to, in seconds since the epoch; -1 when never set.
     */
    public synchronized long getClock() {
        return clock;
    }

    public synchronized List<String> getTcpAddresses() {
        return new ArrayList<>(tcpAddresses);
    }

    /**
     * The services restarted by commits, in order.
     */
    public synchronized List<String> getRestartedServices() {
        return new ArrayList<>(restartedServices);
    }

    /**
     * Runs one command line and returns its exit status; output goes to out, errors to err.
     */
    synchronized int execute(String commandLine, StringBuilder out, StringBuilder err) {
        List<String> args = tokenize(commandLine);
        if (args.isEmpty()) {
            err.append("no command\n");
            return 2;
        }
        switch (args.get(0)) {
            case "ow-check":
                out.append("connected\n");
                return 0;
            case "ow-get":
                if (args.size() != 2 || !settings.containsKey(args.get(1)))
                    return fail(err, "usage: ow-get " + settings.keySet());
                out.append(String.join(",", reportedSettings(args.get(1)))).append('\n');
                return 0;
            case "ow-set":
                return set(args, out, err);
            case "ow-reboot":
                rebootCount++;
                out.append("rebooting\n");
                return 0;
            case "ow-factory-defaults":
                restoreFactoryDefaults();
                out.append("factory defaults restored\n");
                return 0;
            case "ow-tcp-get":
                out.append(String.join(",", tcpAddresses)).append('\n');
                return 0;
            case "ow-tcp-set":
                if (args.size() != 2)
                    return fail(err, "usage: ow-tcp-set ADDRESS,...");
                tcpAddresses.clear();
                tcpAddresses.addAll(splitList(args.get(1)));
                out.append(String.join(",", tcpAddresses)).append('\n');
                return 0;
            case "ow-radio":
                if (args.size() != 3)
                    return fail(err, "usage: ow-radio RADIO_IP RADIO_TYPE");
                out.append(radioStatus(args.get(1), args.get(2))).append('\n');
                return 0;
            case "ow-time":
                try {
                    clock = Long.parseLong(args.size() == 2 ? args.get(1) : "");
                } catch (NumberFormatException e) {
                    return fail(err, "usage: ow-time EPOCH_SECONDS");
                }
                out.append("clock set\n");
                return 0;
            default:
                err.append(args.get(0)).append(": command not found\n");
                return 127;
        }
    }

    /**
     * ow-set ID VALUES [SERVICE]: an empty value keeps the stored one.
     */
    private int set(List<String> args, StringBuilder out, StringBuilder err) {
        if (args.size() < 3 || args.size() > 4 || !settings.containsKey(args.get(1)))
            return fail(err, "usage: ow-set " + settings.keySet() + " VALUE,... [SERVICE]");
        String id = args.get(1);
        String[] stored = settings.get(id);
        String[] given = args.get(2).split(",", -1);
        if (given.length != stored.length)
            return fail(err, id + " takes " + stored.length + " values, got " + given.length);
        for (int i = 0; i < given.length; i++) {
            if (!given[i].isEmpty())
                stored[i] = given[i];
        }
        if (args.size() == 4)
            restartedServices.add(args.get(3));
        out.append(String.join(",", reportedSettings(id))).append('\n');
        return 0;
    }

    /**
     * The values ow-get prints. camSA gains an eleventh field, the position's source: "user" for
     * a set position, "radio" when in radio (tw) mode the radio gives a fix (its position is then
     * reported), "stored" for the last committed position otherwise.
     */
    private String[] reportedSettings(String id) {
        String[] values = settings.get(id).clone();
        if (!id.equals("camSA"))
            return values;
        String source = "user";
        if (values[7].equals("tw")) {
            source = "stored";
            if (radioAnswers(values[8], radioType) && radioPosition.contains(",")) {
                String[] latLon = radioPosition.split(",");
                values[0] = latLon[0].trim();
                values[1] = latLon[1].trim();
                source = "radio";
            }
        }
        String[] reported = Arrays.copyOf(values, values.length + 1);
        reported[values.length] = source;
        return reported;
    }

    private boolean radioAnswers(String ip, String type) {
        return !radioPosition.equals("none") && (radioIp.isEmpty() || radioIp.equals(ip)) && radioType.equals(type);
    }

    /**
     * The radio check's reply: "Radio Status: INACTIVE" without a radio at ip, else its status,
     * MGRS text and, with a fix, latitude and longitude.
     */
    private String radioStatus(String ip, String type) {
        if (!radioAnswers(ip, type))
            return "Radio Status: INACTIVE";
        if (!radioPosition.contains(","))
            return "Radio Status: ACTIVE,MGRS: No GPS Source";
        String[] latLon = radioPosition.split(",");
        double lat = Double.parseDouble(latLon[0].trim());
        double lon = Double.parseDouble(latLon[1].trim());
        return "Radio Status: ACTIVE,MGRS: " + MGRS.from(lon, lat).coordinate() + "," + lat + "," + lon;
    }

    private void restoreFactoryDefaults() {
        settings.clear();
        for (Map.Entry<String, String[]> group : factorySettings.entrySet())
            settings.put(group.getKey(), group.getValue().clone());
        tcpAddresses.clear();
        tcpAddresses.addAll(factoryTcpAddresses);
    }

    private static int fail(StringBuilder err, String message) {
        err.append(message).append('\n');
        return 1;
    }

    private static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty())
                items.add(item.trim());
        }
        return items;
    }

    /**
     * Splits a command line into words as a shell would for the quoting SSHUtil uses: single
     * quotes, and backslash escapes outside them.
     */
    static List<String> tokenize(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false, quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\'')
                    quoted = false;
                else
                    word.append(c);
            } else if (c == '\'') {
                quoted = true;
                inWord = true;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord)
                    words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord)
            words.add(word.toString());
        return words;
    }

    /**
     * Starts the whole board with the settings in the properties file named by the first argument
     * (or the defaults): its SSH interface, its camera, its SA sender (whose video connection is
     * the camera) and its motion alerts, sent for each event typed on the console until its end.
     */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                config.load(in);
            }
        }
        OverWatchBoard board = new OverWatchBoard(config);
        board.start();
        BoardCamera camera = new BoardCamera(config);
        camera.start();
        config.putIfAbsent("video.port", String.valueOf(camera.getPort()));
        BoardSa sa = new BoardSa(config);
        sa.start();
        BoardMotion motion = new BoardMotion(config, board);
        motion.start();
        System.out.println("OverWatch board: SSH on " + config.getProperty("ssh.host", "127.0.0.1") + ":" + board.getSshPort()
                + ", camera on port " + camera.getPort() + ", SA to " + config.getProperty("sa.group", "239.2.3.1")
                + ":" + config.getProperty("sa.port", "6969"));
        try {
            motion.readConsole(System.in);
        } finally {
            motion.stop();
            sa.stop();
            camera.stop();
            board.stop();
        }
    }
}
