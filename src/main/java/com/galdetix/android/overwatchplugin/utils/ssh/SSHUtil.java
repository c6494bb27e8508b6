package com.galdetix.android.overwatchplugin.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import com.galdetix.android.overwatchplugin.objects.ITCPListCallback;
import com.galdetix.android.overwatchplugin.objects.OverWatchConstants;
import com.galdetix.android.overwatchplugin.utils.ISSHListener;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Configures the OverWatch board over SSH. Every call returns at once; the command runs on one
 * worker thread shared by all instances, so commands reach the board in the order they were
 * made (a commit before the reboot that follows it). Results come back through the listener on
 * that worker thread.
 *
 * The board's commands:
 * <pre>
 *   ow-check                       prints "connected"
 *   ow-get ID                      prints the values of settings group ID, comma-separated
 *   ow-set ID 'V1,V2,...' [SERVICE]  stores them (an empty value keeps the board's), restarts
 *                                  SERVICE when named, and prints the stored values
 *   ow-reboot, ow-factory-defaults
 *   ow-tcp-get                     prints the TCP alert addresses, comma-separated
 *   ow-tcp-set 'A1,A2,...'         replaces them
 *   ow-radio RADIO_IP RADIO_TYPE   prints "Radio Status: ...,MGRS: ...[,lat,lon]"
 *   ow-time EPOCH_SECONDS          sets the board's clock
 * </pre>
 * A command that fails exits non-zero with its message on standard error.
 */
public class SSHUtil {
    private static final String TAG = "SSHUtil";

    /**
     * Preference holding the board's SSH port as text; the board listens on 22 when it is absent.
     */
    public static final String SSH_PORT = OverWatchConstants.PRODUCT + "_ssh_port";
    public static final int SSH_PORT_DEFAULT = 22;
    /**
     * The board's configuration account.
     */
    public static final String SSH_USER = "overwatch";
    public static final String SSH_PASSWORD = "overwatch";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int COMMAND_TIMEOUT = 30000;

    /**
     * The settings groups read after a successful connection check. camSA has no row in the
     * configuration dialog, but its values are stored for the camera setup screen.
     */
    private static final String[] CONF_IDS = {"overwatchConfigs", "camConfigs", "camSA",
            "motionAlerts", "saNetwork", "network"};

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OverWatchSSH");
        thread.setDaemon(true);
        return thread;
    });

    private final ISSHListener listener;
    private final SharedPreferences sharedPreferences;

    public SSHUtil(ISSHListener listener, SharedPreferences sharedPreferences) {
        this.listener = listener;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Asks the board at ip whether it answers. The listener gets "connected" or the error text.
     */
    public void sendCheckForOverWatchConnectionCommand(final String ip) {
        worker.execute(() -> {
            listener.onCheckConnectionStarted();
            String response;
            boolean reached = true;
            try {
                response = run(sharedPreferences, ip, "ow-check").trim();
            } catch (CommandFailedException e) {
                response = e.getMessage();
            } catch (JSchException | IOException e) {
                Log.d(TAG, "Connection check failed: " + e);
                response = "Not connected: " + e.getMessage();
                reached = false;
            }
            listener.onCheckConnectionFinished(response);
            if (!reached)
                listener.onConnectionIssue();
        });
    }

    /**
     * Reads every settings group from the board last connected to (ow_lastIpAddress), each
     * delivered through onParseStringArray, or onScriptFail when the board cannot give it.
     */
    public void sendCheckCurrentOverWatchConfs() {
        final String ip = sharedPreferences.getString(OverWatchConstants.LAST_IP_ADDRESS, null);
        worker.execute(() -> {
            listener.onCheckCurrentOverWatchConfsStarted();
            Session session;
            try {
                session = openSession(sharedPreferences, ip);
            } catch (JSchException e) {
                Log.d(TAG, "Could not read the configurations: " + e);
                for (String id : CONF_IDS)
                    listener.onScriptFail(id, "Could not connect to board");
                listener.onConnectionIssue();
                return;
            }
            try {
                for (String id : CONF_IDS) {
                    try {
                        listener.onParseStringArray(id, splitValues(exec(session, "ow-get " + id)));
                    } catch (CommandFailedException | JSchException | IOException e) {
                        listener.onScriptFail(id, e.getMessage());
                    }
                }
            } finally {
                session.disconnect();
            }
            listener.onCheckCurrentOverWatchConfsFinished();
        });
    }

    /**
     * Stores values as the settings group id on the board last connected to. service names a
     * board service to restart so the values take effect at once ("atak", the SA output), or is
     * null. The stored values come back through onParseStringArray.
     */
    public void commitValues(final String id, final String[] values, final String service) {
        final String ip = sharedPreferences.getString(OverWatchConstants.LAST_IP_ADDRESS, null);
        String command = "ow-set " + id + " " + quote(joinValues(values));
        if (service != null)
            command += " " + quote(service);
        commit(ip, listener, id, command, true);
    }

    /**
     * Reboots the board last connected to. The callers close their dialogs themselves.
     */
    public void sendRebootCommand() {
        final String ip = sharedPreferences.getString(OverWatchConstants.LAST_IP_ADDRESS, null);
        worker.execute(() -> runReportingIssues(ip, "ow-reboot"));
    }

    /**
     * Resets the board last connected to to its factory settings.
     *
     * @throws IOException when no board has been connected to yet
     */
    public void sendFactoryDefaults() throws IOException {
        final String ip = sharedPreferences.getString(OverWatchConstants.LAST_IP_ADDRESS, null);
        if (ip == null)
            throw new IOException("No board address has been set");
        worker.execute(() -> runReportingIssues(ip, "ow-factory-defaults"));
    }

    /**
     * Reads the addresses the board at ip sends its TCP motion alerts to.
     */
    public void getTCPIpAddresses(final ITCPListCallback callback, final String ip) {
        worker.execute(() -> {
            String output = runReportingIssues(ip, "ow-tcp-get");
            if (output == null)
                return;
            ArrayList<String> addresses = new ArrayList<>();
            for (String address : splitValues(output)) {
                if (!address.isEmpty())
                    addresses.add(address);
            }
            callback.onTCPAddressesFound(addresses);
        });
    }

    /**
     * Replaces the board's TCP alert addresses with ipAddresses.
     */
    public void setTCPIpAddresses(final ArrayList<String> ipAddresses, final String ip) {
        final String command = "ow-tcp-set " + quote(String.join(",", ipAddresses));
        worker.execute(() -> runReportingIssues(ip, command));
    }

    /**
     * Reads the camera's SA settings group id ("camSA") from the board at ip: latitude,
     * longitude, bearing, range, angle, colour, alpha, location mode, radio IP, GPS update rate
     * and the position's source.
     */
    public void sendGetSAInfoCommand(final ISSHListener listener, final String id, final String ip) {
        worker.execute(() -> {
            try {
                listener.onParseStringArray(id, splitValues(run(sharedPreferences, ip, "ow-get " + id)));
            } catch (CommandFailedException e) {
                listener.onScriptFail(id, e.getMessage());
            } catch (JSchException | IOException e) {
                Log.d(TAG, "Could not read " + id + ": " + e);
                listener.onConnectionIssue();
            }
        });
    }

    /**
     * Stores the camera's SA settings (the first ten fields sendGetSAInfoCommand reads) on the
     * board at ip.
     */
    public void sendCommitSAInfoCommand(final String ip, final ISSHListener listener, final String id, final String[] values) {
        commit(ip, listener, id, "ow-set " + id + " " + quote(joinValues(values)), false);
    }

    /**
     * Asks the board at ow_camera_url for the radio at radioIp of type radioType. The reply line
     * goes to onCheckConnectionFinished; its status and position are also stored under
     * ow_radio_connection_status and ow_radio_lat_lon.
     */
    public void sendCheckRadioCommand(final SharedPreferences prefs, final ISSHListener listener, final String radioIp, final String radioType) {
        final String ip = prefs.getString(OverWatchConstants.CAMERA_URL, null);
        worker.execute(() -> {
            listener.onCheckConnectionStarted();
            String response;
            try {
                response = run(prefs, ip, "ow-radio " + quote(radioIp) + " " + quote(radioType)).trim();
            } catch (CommandFailedException | JSchException | IOException e) {
                Log.d(TAG, "Radio check failed: " + e);
                listener.onConnectionIssue();
                return;
            }
            String[] fields = response.split(",");
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(OverWatchConstants.RADIO_IP, radioIp)
                    .putString(OverWatchConstants.RADIO_CONNECTION_STATUS, fields[0]);
            if (fields.length >= 4)
                editor.putString(OverWatchConstants.RADIO_LAT_LON, fields[2] + "," + fields[3]);
            else
                editor.remove(OverWatchConstants.RADIO_LAT_LON);
            editor.commit();
            listener.onCheckConnectionFinished(response);
        });
    }

    /**
     * Sets the board's clock to this device's time. The board is the one last connected to, or
     * else the selected feed's address; with neither known nothing is sent.
     */
    public static void sendSetTimeConfigCommand(final SharedPreferences sharedPreferences) {
        String ip = sharedPreferences.getString(OverWatchConstants.LAST_IP_ADDRESS, null);
        if (ip == null)
            ip = sharedPreferences.getString(OverWatchConstants.CAMERA_URL, null);
        if (ip == null) {
            Log.d(TAG, "No board address, the board clock is not set");
            return;
        }
        final String boardIp = ip;
        worker.execute(() -> {
            try {
                run(sharedPreferences, boardIp, "ow-time " + (System.currentTimeMillis() / 1000L));
            } catch (CommandFailedException | JSchException | IOException e) {
                Log.d(TAG, "Could not set the board clock: " + e);
            }
        });
    }

    /**
     * Sends a settings commit. With reread, the stored values the board prints come back through
     * onParseStringArray.
     */
    private void commit(final String ip, final ISSHListener listener, final String id, final String command, final boolean reread) {
        worker.execute(() -> {
            listener.onCommitValuesStarted(id);
            try {
                String output = run(sharedPreferences, ip, command);
                if (reread)
                    listener.onParseStringArray(id, splitValues(output));
            } catch (CommandFailedException e) {
                listener.onScriptFail(id, e.getMessage());
            } catch (JSchException | IOException e) {
                Log.d(TAG, "Could not commit " + id + ": " + e);
                listener.onScriptFail(id, "Could not connect to board");
                listener.onConnectionIssue();
            }
        });
    }

    /**
     * Runs command and returns its output, or null after telling the listener what went wrong.
     */
    private String runReportingIssues(String ip, String command) {
        try {
            return run(sharedPreferences, ip, command);
        } catch (CommandFailedException e) {
            Log.d(TAG, command + " failed: " + e.getMessage());
        } catch (JSchException | IOException e) {
            Log.d(TAG, command + " could not reach the board: " + e);
            listener.onConnectionIssue();
        }
        return null;
    }

    /**
     * Connects to the board at ip, runs one command and disconnects.
     */
    private static String run(SharedPreferences prefs, String ip, String command) throws JSchException, IOException, CommandFailedException {
        Session session = openSession(prefs, ip);
        try {
            return exec(session, command);
        } finally {
            session.disconnect();
        }
    }

    private static Session openSession(SharedPreferences prefs, String ip) throws JSchException {
        if (ip == null)
            throw new JSchException("No board address has been set");
        Session session = new JSch().getSession(SSH_USER, ip, getPort(prefs));
        session.setPassword(SSH_PASSWORD.getBytes(StandardCharsets.UTF_8));
        // The board's host key changes whenever it is reflashed, and there is no known_hosts
        // file on the device to check it against.
        session.setConfig("StrictHostKeyChecking", "no");
        session.setConfig("PreferredAuthentications", "password");
        session.connect(CONNECT_TIMEOUT);
        return session;
    }

    private static int getPort(SharedPreferences prefs) {
        String port = prefs.getString(SSH_PORT, null);
        if (port != null) {
            try {
                return Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid SSH port " + port + ", using " + SSH_PORT_DEFAULT);
            }
        }
        return SSH_PORT_DEFAULT;
    }

    /**
     * Runs command on an open session and returns what it printed. A non-zero exit status throws
     * CommandFailedException with the board's error text.
     */
    private static String exec(Session session, String command) throws JSchException, IOException, CommandFailedException {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            channel.setErrStream(error);
            InputStream in = channel.getInputStream();
            channel.connect(CONNECT_TIMEOUT);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                output.write(buffer, 0, read);

            // The exit status arrives with the channel's close, just after the output ends.
            long deadline = System.currentTimeMillis() + COMMAND_TIMEOUT;
            while (!channel.isClosed() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for " + command);
                }
            }
            int status = channel.getExitStatus();
            if (status != 0) {
                String message = error.toString(StandardCharsets.UTF_8.name()).trim();
                throw new CommandFailedException(message.isEmpty() ? command + " failed (" + status + ")" : message);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            channel.disconnect();
        }
    }

    /**
     * A missing value (a preference never saved) is sent empty, which the board reads as "keep
     * the current value".
     */
    private static String joinValues(String[] values) {
        List<String> parts = new ArrayList<>();
        for (String value : values)
            parts.add(value == null ? "" : value);
        return String.join(",", parts);
    }

    private static String[] splitValues(String output) {
        return output.trim().split(",", -1);
    }

    /**
     * Quotes an argument for the board's shell.
     */
    private static String quote(String argument) {
        return "'" + argument.replace("'", "'\\''") + "'";
    }

    /**
     * The board ran the command and reported an error.
     */
    private static class CommandFailedException extends Exception {
        CommandFailedException(String message) {
            super(message);
        }
    }
}
