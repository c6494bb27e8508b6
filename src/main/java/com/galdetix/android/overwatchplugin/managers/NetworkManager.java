/*
 * Runs the plugin's network side: it listens for motion alerts over UDP multicast and over TCP,
 * listens for CoT multicast traffic, and drives manual MJPEG recording from a camera stream. init
 * stores the map view and preferences, takes a Wi-Fi multicast lock and starts the two motion
 * listener threads plus a handler watchdog that restarts the CoT listener whenever it is not
 * running; onDestroy undoes these. Motion text goes to AlertManager, and CoT text containing
 * "overwatch" goes to SensorMetaDataManager. Manual recording runs in a fixed order: manualRecord
 * builds the record thread, a setup thread opens the HTTP stream and hands it over, and
 * manualStopRecord finishes, joins and closes them. Socket, thread and flag fields are written by
 * background threads and read by onDestroy and the stop path, while the snapshot and video
 * callbacks toast on the map view's UI thread.
 */
package com.galdetix.android.overwatchplugin.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.network.MjpegManualRecordThread;
import com.galdetix.android.overwatchplugin.objects.OverWatchConstants;
import com.galdetix.android.overwatchplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Serves as the snapshot and record callback for the recording threads and as a preference
 * listener; the whole plugin uses the one instance returned by getInstance.
 */
public class NetworkManager implements ISnapShotCallback, IVideoRecordCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "NetworkManager";
    /**
     * Created lazily on the first getInstance call; nothing shown ever sets it back to null.
     */
    private static NetworkManager instance = null;
    private Context pluginContext;
    private Resources resources;

    private MapView mapView;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the last non-null value read from ow_camera_url; a missing key leaves the earlier
     * value in place.
     */
    private String prefIpAddress1;
    private MjpegInputStream camera1ManualInputStream;
    /**
     * Loop condition of both motion listener threads; it starts true and nothing shown clears it,
     * so those loops end only when their socket fails or is closed.
     */
    private boolean monitorMotion = true;
    /**
     * Set when manual recording starts and cleared on stop or on setup failure; the setup thread
     * writes it from its own thread.
     */
    private boolean isCamera1ManuallyRecording = false;

    private MjpegManualRecordThread camera1ManualRecordThread;
    private Thread camera1ManualSetupThread;
    /**
     * Assigned by the motion multicast thread and read by onDestroy to leave the group and close
     * the socket.
     */
    private InetAddress motionGroup = null;
    private InetAddress saGroup = null;
    private MulticastSocket multicastSocket = null;
    private MulticastSocket saMulticastSocket = null;
    /**
     * Android filters Wi-Fi multicast packets to save power unless such a lock is held, so the
     * multicast listeners depend on it from init until onDestroy.
     */
    private WifiManager.MulticastLock multicastLock = null;
    /**
     * Assigned by the TCP listener thread; onDestroy closes it to break a blocked accept.
     */
    private ServerSocket serverSocket = null;
    private boolean monitorCoT = true;
    private InetAddress cotGroup = null;
    private MulticastSocket cotMulticastSocket = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * the watchdog runs on that thread, which must have a Looper.
     */
    private final Handler cotMulticastHandler = new Handler();

    /**
     * True only after the CoT socket has joined its group; cleanupCotMulticastThread clears it,
     * which lets the watchdog start a fresh listener.
     */
    private boolean isCoTMulticastRunning = false;
    /**
     * Watchdog that always reschedules itself: with init at 0 s it checks at 3 s, 13 s, 23 s and
     * so on, until onDestroy removes it.
     */
    private final Runnable cotMulticastRunnable = new Runnable() {
        @Override
        public void run() {
            // Start the monitoring thread if it's not running
            if (!isCoTMulticastRunning) {
                startMonitorForCoTMulticastThread();
            }
            // Schedule the next run of this task after 10 seconds
            cotMulticastHandler.postDelayed(this, 10000);
        }
    };

    private NetworkManager() {
        // prevent instantiation
    }

    /**
     * Every caller gets the same object, so listener sockets and recording state are shared across
     * the plugin.
     */
    public static NetworkManager getInstance(){
        if (instance == null){
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Must run before the other methods, since listeners, callbacks and recording all use the map
     * view and preferences stored here.
     */
    public void init(MapView mapView, Resources resources, Context pluginContext, SharedPreferences sharedPreferences) {
        this.mapView = mapView;
        this.resources = resources;
        this.pluginContext = pluginContext;
        this.sharedPreferences = sharedPreferences;

        // register a listener for any settings changes
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // load ip addresses
        loadIpAddresses();

        // establish wifi multicast lock - will increase battery usage
        WifiManager wifi = (WifiManager) mapView.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = wifi.createMulticastLock("multicastLock");
        // Reference counted, so each acquire needs its own release; onDestroy releases once,
        // matching this single acquire.
        this.multicastLock.setReferenceCounted(true);
        this.multicastLock.acquire();

        // start the threads that monitor for the motion alert and remote tracks stuff
        startMonitorForMotionMulticastThread();
        // The two motion listeners read their group and ports once, at start, so a later
        // preference change reaches them only on the next init.
        startMonitorForMotionUnicastThread();
        // The CoT listener is not started directly: the watchdog starts it 3 seconds later and
        // re-reads its group and port on every restart.
        startMonitorForCoTMulticast();
    }

    /**
     * Start the manual record thread.
     * callback will be called when record is done and can be used to control
     * ui elements
     * @param callback
     */
    public void manualRecord(String ip, String port, String saName,IVideoRecordCallback callback) {
        // Set before the setup thread starts, so isCamera1ManuallyRecording reports true at once;
        // the setup thread may clear it again on failure.
        isCamera1ManuallyRecording = true;
        // The record thread must exist before manualVideoStart, because the setup thread calls
        // setInputStream and start on this field.
        this.camera1ManualRecordThread = new MjpegManualRecordThread(this, callback, sharedPreferences);
        manualVideoStart(ip, port, saName, callback);
        this.camera1ManualRecordThread.startRecording();
    }

    /**
     * Stop the manual record thread if manual recording is active
     */
    public void manualStopRecord() {
        // if manual recording is active, stop it
        if (this.isCamera1ManuallyRecording) {
            // Check and clear: when the flag is already false, as after a failed setup, the call
            // returns without touching the threads.
            this.isCamera1ManuallyRecording = false;
            if (this.camera1ManualRecordThread != null) {
                // Finishing is signalled first; manualVideoStop then blocks the caller until the
                // setup and record threads have ended.
                this.camera1ManualRecordThread.timeToFinishRecording();
                manualVideoStop();
            }
        }
    }

    /**
     * Undoes init: it releases the lock, leaves groups, closes sockets and stops the watchdog, and
     * the blocked listener threads then end through their exception paths.
     */
    public void onDestroy() {
        if (multicastLock != null && multicastLock.isHeld()){
            multicastLock.release();
        }
        // leave the group
        if (multicastSocket != null && motionGroup != null) {
            try {
                multicastSocket.leaveGroup(motionGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
            // Closing ends the listener's receive, so its thread ends and the port is freed.
            multicastSocket.close();
        }
        if (saMulticastSocket != null && saGroup != null) {
            try {
                saMulticastSocket.leaveGroup(saGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
        }
        // close the server socket if needed
        if (serverSocket != null) {
            try {
                // Closing makes the TCP listener's blocked accept throw, so its loop ends in its
                // catch and finally.
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error when trying to close server socket");
            }
        }

        // The watchdog runs only as long as the plugin does.
        cotMulticastHandler.removeCallbacks(cotMulticastRunnable);
        // leave the group
        if (cotMulticastSocket != null && cotGroup != null) {
            try {
                cotMulticastSocket.leaveGroup(cotGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
            // Closing ends the listener's receive, so the watchdog of the next init opens a new one.
            cotMulticastSocket.close();
        }
    }

    //-----------------------------------------------------------------------------------------
    //----------------------------Settings-----------------------------------------------------
    //-----------------------------------------------------------------------------------------

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only a change to ow_camera_url does work, by reloading the camera address; the other
        // matched keys and all unlisted keys leave state unchanged.
        if (key.equals("overwatch_audio_alert_file_camera_1")) {
        } else if (key.equals("ow_camera_url")) {
            loadIpAddresses();
        } else if (key.equals("overwatch_auto_record_camera_1")) {
        } else if (key.equals("overwatch_auto_snapshot_camera_1")) {
        } else if (key.equals("overwatch_audio_alert_camera_1")) {
        } else if (key.equals("overwatch_auto_vibrate_camera_1")) {
        }

    }

    private void loadIpAddresses() {
        // The null default tells a missing key apart from a stored address.
        String prefCameraIp1 = this.sharedPreferences.getString("ow_camera_url", null);
        if (prefCameraIp1 != null) {
            this.prefIpAddress1 = prefCameraIp1;
        }
    }

    //-----------------------------------------------------------------------------------------
    //------------------------Manual Recording-------------------------------------------------
    //-----------------------------------------------------------------------------------------

    private void manualVideoStart(String ip, String port, String saName, IVideoRecordCallback callback){
        this.camera1ManualSetupThread = new ManualStreamReadSetupThread(ip, "Http://" + ip + ":" + port, saName, callback);
        this.camera1ManualSetupThread.start();
    }

    /**
     * An inner class, so it can write the manager's stream and flag fields; each manualRecord call
     * creates one, kept in camera1ManualSetupThread so the stop path can join it.
     */
    public class ManualStreamReadSetupThread extends Thread {
        private final String ip;
        private final String streamURL;
        private final String saName;
        private final IVideoRecordCallback callback;

        public ManualStreamReadSetupThread(String ip, String streamURL, String saName, IVideoRecordCallback callback) {
            this.ip = ip;
            this.streamURL = streamURL;
            this.saName = saName;
            this.callback = callback;
        }

        /**
         * Connects on this thread, not the caller's (the UI thread), as connecting is network I/O.
         */
        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            try {

                Log.d(TAG, "Connecting to: " + streamURL);
                URL videoUrl = new URL(streamURL);
                urlConnection = (HttpURLConnection) videoUrl.openConnection();
                // These timeouts limit how long connecting and the first response can block this
                // thread, and so how long manualVideoStop can wait when it joins a setup thread
                // that is still connecting.
                urlConnection.setConnectTimeout(5000); //5 second time out
                urlConnection.setReadTimeout(5000);
                Log.d(TAG, "Response Code: " + urlConnection.getResponseCode());
                if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                    Log.e(TAG, "error connecting to auto record stream: " + urlConnection.getResponseCode());
                }
                // Also stored on the manager, so manualVideoStop can close it after the record
                // thread has ended.
                camera1ManualInputStream = new MjpegInputStream(urlConnection.getInputStream());
                camera1ManualRecordThread.setInputStream(camera1ManualInputStream, ip, saName);
                // The record thread is started only here, once it has a stream to read.
                camera1ManualRecordThread.start();
            } catch (Exception e) {
                Log.e(TAG,"error connecting to auto record stream");
                // Releases the connection whichever step failed, including opening the stream.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Nothing is recorded: the flag is cleared and the caller told, so it can record again.
                isCamera1ManuallyRecording = false;
                callback.onVideoRecordingError();
            }
        }
    }

    private void manualVideoStop(){
        isCamera1ManuallyRecording = false;

        // The setup thread hands its stream to the record thread, so it has to be done first.
        if (this.camera1ManualSetupThread != null) {
            try {
                // There is no retry here: if interrupted, the method goes on to stop the record
                // thread anyway.
                this.camera1ManualSetupThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error joining setup thread 1: " + e);
            }
        }

        if(this.camera1ManualRecordThread != null) {
            this.camera1ManualRecordThread.stopRunning(); // Notify the thread to stop
            // Repeats the join after every interrupt, so the record thread has always ended before
            // its stream is closed below and the field is cleared.
            boolean retry = true;
            while(retry) {
                try {
                    this.camera1ManualRecordThread.join();  // Wait for the thread to finish
                    retry = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error joining thread 1: " + e);
                }
            }
            this.camera1ManualRecordThread = null;
        } else {
            Log.e(TAG, "Manual Record Thread 1 is null");
        }

        // Closed only after the record thread has been joined, so no running reader has it closed
        // underneath it.
        if(this.camera1ManualInputStream != null) {
            try{
                this.camera1ManualInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing inputStream 1: " + e);
            }
            this.camera1ManualInputStream = null;
        } else {
            Log.e(TAG, "Manual Input Stream 1 is null");
        }
    }

    //-----------------------------------------------------------------------------------------
    //------------------------MULTICAST THREADS------------------------------------------------
    //-----------------------------------------------------------------------------------------

    private void startMonitorForCoTMulticast() {
        // The first watchdog run is delayed 3 seconds; after that the runnable posts itself every
        // 10 seconds.
        cotMulticastHandler.postDelayed(cotMulticastRunnable, 3000);
    }

    /**
     * Every call site passes null, so only the socket and flag are handled in practice; closing
     * the socket frees its port for the next bind, and clearing the flag is what makes the
     * watchdog start that next listener.
     */
    private void cleanupCotMulticastThread(BufferedReader monitorInput) {
        isCoTMulticastRunning = false;
        if (monitorInput != null) {
            try {
                monitorInput.close();
            } catch (IOException e) {
                Log.e(TAG, "Error when trying to close cot monitor thread input reader");
            }
        }
        if (this.cotMulticastSocket != null) {
           this.cotMulticastSocket.close();
        }
    }

    private void startMonitorForCoTMulticastThread() {
        Thread monitorThread = new Thread(new Runnable() {
            public void run() {
                try {

                    String cotGroupAddress = sharedPreferences.getString("cot_multicast_group", OverWatchConstants.COT_MULTICAST_GROUP_DEFAULT);
                    // Defaults apply when the keys are absent; a non-numeric port throws
                    // NumberFormatException, which the outer catch handles by cleaning up, so the
                    // watchdog retries every 10 seconds.
                    int port = Integer.parseInt(sharedPreferences.getString("cot_multicast_port", OverWatchConstants.COT_MULTICAST_PORT_DEFAULT));

                    // creating a multicast socket and binding it to the configured port
                    cotMulticastSocket = new MulticastSocket(port);

                    Log.d(TAG, "CoT Socket Created: " + cotMulticastSocket);

                    // joining the multicasting host group
                    cotGroup = InetAddress.getByName(cotGroupAddress);

                    Log.d(TAG, "CoT Group Created: " + cotGroupAddress);

                    if(cotMulticastSocket == null){
                        Log.e(TAG, "CoT multicast socket was not created");
                    }

                    cotMulticastSocket.joinGroup(cotGroup);

                    Log.d(TAG, "CoT joined group");

                    // Set only after the join succeeds; if socket creation or the join fails, the
                    // outer catch leaves it false.
                    isCoTMulticastRunning = true;

                    while (monitorCoT) {
                        // reading in packets
                        byte[] buffer = new byte[2000];
                        // A datagram longer than 2000 bytes is cut to its first 2000 bytes,
                        // because receive keeps only what fits in the buffer.
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                        Log.d(TAG, "waiting");

                        try {
                            cotMulticastSocket.receive(packet);
                            Log.d(TAG, "connection made with "
                                    + packet.getAddress().toString().replace("/", "") + ":"
                                    + packet.getPort());

                            // Use an offset of 0 and the actual packet length to avoid extra null characters
                            String message = new String(packet.getData(), 0, packet.getLength());

                            // check for a match
                            if (message.contains("overwatch")) {
                                // The match is a case-sensitive substring test anywhere in the
                                // text: "overwatch" passes, but "OverWatch" alone does not.
                                Log.d(TAG, "Message: " + message);
                                SensorMetaDataManager.getInstance().parseOverWatchCoTMessage(message);
                            } else {
                                Log.d(TAG, "Caught CoT Message, Not overwatch, skipping");
                            }

                        } catch (SocketTimeoutException e) {
                            // Both receive failures end the thread after cleanup, including the
                            // failure caused by onDestroy closing the socket; while the watchdog
                            // is still scheduled, it starts a new listener within 10 seconds.
                            Log.d(TAG, "No packet received within the timeout period");
                            // The operation timed out, so close the socket and return
                            cleanupCotMulticastThread(null);
                            return;
                        } catch (IOException e) {
                            Log.d(TAG, "IO error: " + e.getMessage());
                            // There was an error, so close the socket and return
                            cleanupCotMulticastThread(null);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Covers failures before the loop, such as a bad port number or a group name
                    // that does not resolve, and clears the running flag in the same way.
                    Log.e(TAG, "Exception with cot multicast socket listener thread: " + e);
                    cleanupCotMulticastThread(null);
                }
            }

        });
        monitorThread.start();
    }

    private void startMonitorForMotionMulticastThread() {

        Thread monitorThread = new Thread(new Runnable() {
            public void run() {
                try {

                    // Neither key has a default; if either is missing, a toast is posted to the
                    // map view's UI thread and this thread ends, with no retry until init runs
                    // again.
                    String udpGroup = sharedPreferences.getString("ow_udp_motion_group", null);
                    Log.d(TAG, "udpGroup: " + udpGroup);

                    String udpPortString = sharedPreferences.getString("ow_udp_motion_port", null);

                    // check if the group and or port is set
                    if (udpGroup == null || udpPortString == null) {
                        mapView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mapView.getContext(), "The Motion Alert Group And Port Is Not Set", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {

                        // A non-numeric port throws here, ending the thread through the catch and
                        // finally.
                        int port = Integer.parseInt(udpPortString);

                        // creating a multicast socket and binding it to the configured port
                        multicastSocket = new MulticastSocket(port);

                        Log.d(TAG, "Socket Created: " + port);

                        // joining the multicasting host group
                        motionGroup = InetAddress.getByName(udpGroup);

                        Log.d(TAG, "Group Created: " + motionGroup);

                        if(multicastSocket == null){
                            Log.e(TAG, "multicast socket was not created");
                        }

                        multicastSocket.joinGroup(motionGroup);

                        Log.d(TAG, "joined group");

                        while (monitorMotion) {
                            // reading in packets
                            byte[] buffer = new byte[1000];
                            // Example: a 1500-byte alert datagram arrives as only its first 1000
                            // bytes.
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                            Log.d(TAG, "waiting");

                            multicastSocket.receive(packet);
                            Log.d(TAG, "connection made with "
                                    + packet.getAddress().toString().replace("/", "") + ":"
                                    + packet.getPort());

                            // Use an offset of 0 and the actual packet length to avoid extra null characters
                            String message = new String(packet.getData(), 0, packet.getLength());

                            // Parsing runs on this listener thread, not on the UI thread.
                            AlertManager.getInstance().parseMessage(message);

                        } // end while loop
                    } // end else
                } catch (Exception e) {
                    Log.e(TAG, "Exception with multicast socket listener thread: " + e);
                } finally {
                    // Runs however the loop ends; closing a socket that onDestroy already closed
                    // has no further effect.
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                }
            } // end run thread method
        });

        monitorThread.start(); // start the thread
    }

    private void startMonitorForMotionUnicastThread() {

        Thread monitorThread = new Thread(new Runnable() {
            public void run() {

                BufferedReader monitorInput = null;
                // This thread's own socket: the field may hold a later start's by the time it ends.
                ServerSocket listening = null;

                try {
                    String tcpPortString = sharedPreferences.getString("ow_tcp_motion_port", null);

                    // check if the port is set
                    if (tcpPortString == null){
                        // Without a port the thread shows a toast and ends; nothing restarts it
                        // until init runs again.
                        mapView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mapView.getContext(),"The Motion Alert Port Is Not Set", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        int tcpPort = Integer.parseInt(tcpPortString);
                        String message;

                        // creating a server socket and binding it
                        serverSocket = new ServerSocket(tcpPort);
                        listening = serverSocket;
                        Log.d(TAG, "Connected with server " +
                                serverSocket.getInetAddress().toString() + ":" +
                                serverSocket.getLocalPort());

                        while (monitorMotion) {

                            // attempt a connection
                            final Socket monitorSocket = serverSocket.accept();
                            Log.d(TAG, "connection made with "
                                    + monitorSocket.getInetAddress().toString() + ":"
                                    + monitorSocket.getPort());

                            Log.d(TAG, "connection made with "
                                    + monitorSocket.getInetAddress().toString().replace("/", "") + ":"
                                    + monitorSocket.getPort());

                            // Closing monitorSocket also closes this reader's stream; the variable
                            // keeps the last reader only so the finally block can close it.
                            monitorInput = new BufferedReader(new InputStreamReader(monitorSocket.getInputStream()));

                            message = monitorInput.readLine();
                            // Each alert comes on its own connection, which ends with its line.
                            monitorSocket.close();

                            // A connection closed before a whole line carries no alert.
                            if (message != null) {
                                AlertManager.getInstance().parseMessage(message);
                            }

                        } // end of while loop

                    } // end of else
                } catch (Exception e) {
                    Log.e(TAG, "Exception with socket listener thread: " + e);
                } finally {
                    if (monitorInput != null) {
                        try {
                            monitorInput.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error when trying to close monitor thread input reader");
                        }
                    }
                    // close the server socket if needed
                    if (listening != null) {
                        try {
                            listening.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error when trying to close server socket");
                        }
                    }
                }
            }
        });
        monitorThread.start(); // start the thread
    }

    /**
     * The setup thread can clear this flag after a failed connection, so it may become false
     * without any stop call.
     */
    public boolean isCamera1ManuallyRecording() {
        return this.isCamera1ManuallyRecording;
    }

    //---------------------------------------------------------------------------------------------
    //----------------------------------Call Backs From Recording Threads--------------------------
    //---------------------------------------------------------------------------------------------

    @Override
    public void onSnapShotDone(String timeStamp) {
        // show toast screen
        this.mapView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The runnable captures timeStamp, which works because the parameter is
                        // never reassigned and so is effectively final.
                        Toast.makeText(NetworkManager.this.mapView.getContext(),"snapshot saved: " + timeStamp, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onSnapShotError(String timeStamp) {
        // show toast screen
        this.mapView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NetworkManager.this.mapView.getContext(),"could not save snapshot: " + timeStamp, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Uses the same UI-thread posting as the snapshot callbacks, with a fixed message text.
     */
    @Override
    public void onVideoRecordingDone() {
        // show toast screen
        this.mapView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NetworkManager.this.mapView.getContext(),"Video saved to atak/tools/OverWatch/VideoRecordings", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Has no body, so an error reported to this instance shows no toast, unlike the other three
     * callbacks.
     */
    @Override
    public void onVideoRecordingError() {
    }

}
