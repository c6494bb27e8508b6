/*
 * Shows a live MJPEG camera feed inside a plugin fragment, with snapshot, manual record and
 * feed-switch buttons plus storage, recording and motion indicators. initialize must supply the
 * context, map view, inflater, resources, preferences and stream callback before the view is
 * built; onCreateView then prepares the surface, and surface creation calls videoStart. A
 * StreamReadAsyncTask opens the HTTP connection, hands the stream to an MjpegViewThread and starts
 * that thread. State changes from the task, the thread callback and videoStop travel as enum names
 * through alertState to MjpegViewHandler, which enables or disables the buttons. UI changes from
 * other threads are posted to the map view, and onPause and onDestroy end recording and tear the
 * stream down.
 */
package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.managers.AlertManager;
import com.galdetix.android.overwatchplugin.managers.NetworkManager;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.network.IMotionAlerts;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegViewThread;
import com.galdetix.android.overwatchplugin.utils.SetupDialogUtil;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts as its own surface callback, click listener, snapshot and recording callback, and
 * motion-alert listener, so the display thread, NetworkManager and AlertManager all report back
 * into the same instance.
 */
public class ViewStreamFragment extends Fragment implements SurfaceHolder.Callback2, View.OnClickListener, ISnapShotCallback, IVideoRecordCallback, IMotionAlerts{


    /**
     * Order matters: onStateChange maps the thread's integer code with State.values()[stateCode], so
     * reordering or inserting entries changes which state a code means. MjpegViewHandler also
     * switches on these exact names.
     */
    public enum State {
        DISCONNECTED,
        CONNECTION_PROGRESS,
        CONNECTED,
        CONNECTION_ERROR,
        STOPPING_PROGRESS
    }

    /**
     * Display modes handed to MjpegViewThread; setThread uses SIZE_FIT both in the constructor and
     * in setDisplayMode.
     */
    public final static int SIZE_FIT = 1;
    public final static int SIZE_FULL = 2;
    /**
     * Tracks only the manual recording started by the record button; onPause and onDestroy read it
     * to end an active recording.
     */
    public enum RecorderState{
        RECORDING,
        NOTRECORDING;

    }


    private final static String TAG = "ViewStreamFragment";

    private Context pluginContext = null;
    private LayoutInflater pluginInflater = null;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private View view;

    // Layout items
    private ProgressBar progressBar;
    private TextView videoStatus;

    private IChangeStreamCallback changeStreamListener;

    // MJPEG stuff
    private MjpegViewThread mjpegViewThread = null;
    /**
     * Target for state messages; it stays null until videoStart runs, so alertState calls before
     * that send nothing.
     */
    private Handler handler = null;
    /**
     * Written from the async task's worker thread, the display thread's callback and videoStop,
     * and read by alertState when building messages.
     */
    private State state;
    private MjpegInputStream mjpegInputStream = null;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    // MapView

    private MapView mapView;


    // Async
    private StreamReadAsyncTask streamReaderAsyncTask = null;
    /**
     * Guards videoStart against a second connect. It is set in doInBackground and cleared only in
     * onPostExecute after a successful connect or by videoStop, so after a connection error it
     * stays set until videoStop runs.
     */
    private boolean connectionPending = false;

    // Buttons

    private ImageButton recordStopRecordBtn;
    private ImageButton snapshotBtn;
    private TextView memoryUsage;
    private TextView autoRecordingStatusTVCamera1;
    private ImageView autoRecordingStatusIVCamera1;
    private ImageButton feedsBtn;
    // Images

    private BitmapDrawable record;
    private BitmapDrawable recordDisabled;
    private BitmapDrawable recordStop;
    private BitmapDrawable snapshot;
    private BitmapDrawable snapshotDisabled;


    // Current Media Player State
    private static final int MEDIA_PLAYER_STATE_STOPPED = 0;
    private static final int MEDIA_PLAYER_STATE_PREPARED = 1;
    private static final int MEDIA_PLAYER_STATE_PLAYING = 2;
    /**
     * Static, so the value is shared by every instance of the fragment; the snapshot and recording
     * callbacks re-enable their buttons only while it equals MEDIA_PLAYER_STATE_PLAYING.
     */
    private static int mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;

    // Current Recorder State

    private RecorderState currentRecordState = RecorderState.NOTRECORDING;

    private TextView eventStatusTVCamera1;

    private ImageView eventStatusIVCamera1;

    /**
     * Must run before the view is created, since onCreateView reads the map view, inflater,
     * resources and preferences stored here. The motion-alert registration made here is undone in
     * onDestroy.
     */
    public void initialize(final Context context, final MapView mapView, final LayoutInflater layoutInflater,
                           final Resources resources, final SharedPreferences sharedPreferences,
                           final IChangeStreamCallback iChangeStreamCallback) {
        this.pluginContext = context;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = layoutInflater;
        this.sharedPreferences = sharedPreferences;
        this.changeStreamListener = iChangeStreamCallback;

        AlertManager.getInstance().registerMotionAlertsListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.snapShot) {
            snapshot();
        } else if (id == R.id.recordStopRecord) {
            toggleRecord();
        } else if (id == R.id.feeds_button) {
            displayFeeds();
        }

    }

    /**
     * Wraps the outer listener so the feeds dialog can request a stream change; a sensor selection
     * reported by the dialog is ignored here.
     */
    private void displayFeeds() {
        final IChangeStreamCallback iChangeStreamCallback = new IChangeStreamCallback() {
            @Override
            public void onChangeStreamCallback() {
                changeStreamListener.onChangeStreamCallback();
            }

            @Override
            public void onSensorSelected(SensorMetaData sensorMetaData) {

            }
        };

        SetupDialogUtil.showOverWatchFeedsConfig(pluginContext, mapView.getContext(), mapView, resources, sharedPreferences, iChangeStreamCallback, false);

    }


    /**
     * Builds the layout with the plugin's inflater and no parent, after clearing the container's
     * old children. Record and snapshot buttons start disabled and are enabled only when
     * MjpegViewHandler receives CONNECTED.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }

        // A positive height means the action bar is visible; the broadcast asks the host to toggle
        // it, so it is sent only then, otherwise a hidden bar would be shown again.
        if (mapView.getActionBarHeight() > 0) { // if the action bar is showing shut it
            Intent toggleACBarIntent = new Intent(
                    "com.galdetix.android.tools.TOGGLE_ACTIONBAR");
            AtakBroadcast.getInstance().sendBroadcast(toggleACBarIntent);
        }

        view = pluginInflater.inflate(R.layout.view_stream_fragment_view, null);

        progressBar = view.findViewById(R.id.videoProgressBar);
        videoStatus = view.findViewById(R.id.videoStatus);

        recordStopRecordBtn = view.findViewById(R.id.recordStopRecord);
        snapshotBtn = view.findViewById(R.id.snapShot);
        feedsBtn = view.findViewById(R.id.feeds_button);

        final TextView cameraName = view.findViewById(R.id.cameraName);

        memoryUsage = view.findViewById(R.id.memoryUsage);

        // When no camera name is stored, the label keeps its layout text.
        String cameraNameString = sharedPreferences.getString("ow_camera_name", null);

        if(cameraNameString != null)
            cameraName.setText(cameraNameString);


        // White two-pixel outline drawn around the status block.
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new RectShape());
        shapeDrawable.getPaint().setColor(Color.WHITE);
        shapeDrawable.getPaint().setStrokeWidth(2f);
        shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);

        RelativeLayout status_block1 = view.findViewById(R.id.statusBlock1);
        status_block1.setBackground(shapeDrawable);



        recordStopRecordBtn.setOnClickListener(this);
        snapshotBtn.setOnClickListener(this);
        feedsBtn.setOnClickListener(this);


        record = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_record));
        recordDisabled = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_record_disabled));
        recordStop = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_record_stop));

        snapshot = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.snapshot));
        snapshotDisabled = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.snapshot_disabled));

        autoRecordingStatusIVCamera1 = view.findViewById(R.id.recordStatusImage1);
        eventStatusIVCamera1 = view.findViewById(R.id.eventStatusImage1);

        autoRecordingStatusIVCamera1.setImageDrawable(recordDisabled);
        eventStatusIVCamera1.setImageDrawable(recordDisabled);


        autoRecordingStatusTVCamera1 = view.findViewById(R.id.autoRecordStatus1);
        autoRecordingStatusTVCamera1.setText("Not Recording");
        autoRecordingStatusTVCamera1.setTextColor(Color.GREEN);


        eventStatusTVCamera1 = view.findViewById(R.id.eventStatus1);
        eventStatusTVCamera1.setText("No Motion");
        eventStatusTVCamera1.setTextColor(Color.GREEN);



        recordStopRecordBtn.setImageDrawable(recordDisabled);
        snapshotBtn.setImageDrawable(snapshotDisabled);

        recordStopRecordBtn.setEnabled(false);
        snapshotBtn.setEnabled(false);

        // Indicators are filled from the selected sensor first; setupVideoStream only registers
        // the surface callback, and streaming begins later in surfaceCreated.
        refreshRecordingIndicators();
        setupVideoStream();

        Log.d(TAG, "View Created");
        return view;

    }

    /**
     * Reads storage figures and the selected sensor on the calling thread, then posts the text and
     * colour changes to the map view, so callback threads can call it. With no selected sensor
     * only the memory label changes.
     */
    private void refreshRecordingIndicators()
    {
        final SensorMetaData sensorMetaData = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();


        final long totalSpace = Environment.getExternalStorageDirectory().getTotalSpace();
        final long freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
        final long usedSpace = totalSpace - freeSpace;

        // Rounds half up to a whole percent: total 200 and free 31 give used 169, and 84.5 + 0.5 =
        // 85.0 truncates to 85.
        final int percentage = (int) ((double)usedSpace * 100 / (double)totalSpace + 0.5);

        Log.d(TAG, "total: " + totalSpace);
        Log.d(TAG, "free: " + freeSpace);
        Log.d(TAG, "used: " + usedSpace);
        Log.d(TAG, "percentage: " + percentage);

        NetworkManager.getInstance();

        mapView.post(new Runnable() {
            @Override
            public void run() {
                memoryUsage.setText("Memory Usage: " + percentage + "%");

                // Colour bands: up to 80 is green, 81 to 90 yellow, above 90 red; the 85 from the
                // example shows yellow.
                if(percentage <= 80)
                    memoryUsage.setTextColor(Color.GREEN);
                else if(percentage > 80 && percentage <= 90 )
                    memoryUsage.setTextColor(Color.YELLOW);
                else
                    memoryUsage.setTextColor(Color.RED);

                if(sensorMetaData != null) {
                    if (sensorMetaData.isRecording()) {
                        autoRecordingStatusIVCamera1.setImageDrawable(record);
                        autoRecordingStatusTVCamera1.setText("Recording");
                        autoRecordingStatusTVCamera1.setTextColor(Color.RED);
                    } else {
                        autoRecordingStatusIVCamera1.setImageDrawable(recordDisabled);
                        autoRecordingStatusTVCamera1.setText("Not Recording");
                        autoRecordingStatusTVCamera1.setTextColor(Color.GREEN);

                    }

                    // The event indicator reuses the record icons to show motion on and off.
                    if (sensorMetaData.isAlerting()) {
                        eventStatusIVCamera1.setImageDrawable(record);
                        eventStatusTVCamera1.setText("Motion Detected");
                        eventStatusTVCamera1.setTextColor(Color.RED);
                    } else {
                        eventStatusIVCamera1.setImageDrawable(recordDisabled);
                        eventStatusTVCamera1.setText("No Motion");
                        eventStatusTVCamera1.setTextColor(Color.GREEN);
                    }

                }

            }
        });

    }

    /**
     * Creates a thread only when none exists. videoStop nulls the field, so a restart after a stop
     * gets a fresh thread; a Java thread cannot be started twice.
     */
    private void setThread()
    {
        Log.d(TAG, "Setting Thread");

        if (mjpegViewThread == null) {
            mjpegViewThread = new MjpegViewThread(surfaceHolder, surfaceView, this, this, sharedPreferences, SIZE_FIT);
            // Takes effect only because the thread now exists; setDisplayMode ignores calls while
            // the field is null.
            setDisplayMode(SIZE_FIT);// SIZE_FULL SIZE_FIT

            // The callback sits in a static field of MjpegViewThread, so each new thread's setup
            // replaces the callback set for the previous one.
            MjpegViewThread.mCallback = new MjpegCallback() {
                @Override
                public void onStateChange(int stateCode) {
                    // The code indexes State by declaration order: 2 becomes CONNECTED and 3
                    // becomes CONNECTION_ERROR, while a code outside 0 to 4 throws
                    // ArrayIndexOutOfBoundsException.
                    state = State.values()[stateCode];

                    // On an error the stream is closed and dropped so that videoStop and a later
                    // connect do not reuse it; close failures are ignored.
                    if (state == State.CONNECTION_ERROR) {
                        if (mjpegInputStream != null) {
                            try {
                                mjpegInputStream.close();
                            } catch (IOException e) {
                            }
                        }
                        mjpegInputStream = null;
                    }
                    alertState();
                }
            };
        }
    }


    /**
     * Registers this fragment as the surface's callback, after which surfaceCreated and
     * surfaceChanged drive streaming; the surface is placed above its window so the video draws
     * over it.
     */
    private void setupVideoStream()
    {
        surfaceView = view.findViewById(R.id.surfaceView);
        surfaceView.setZOrderOnTop(true);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        state = State.DISCONNECTED;

    }

    /**
     * Sends the current state's enum name as the message object; MjpegViewHandler switches on that
     * string.
     */
    private void alertState()
    {
        if(handler != null) {
            final Message message = handler.obtainMessage();

            message.obj = state.toString();

            handler.sendMessage(message);
        }
    }
    /**
     * Changes a static field of MjpegViewThread, so the mode belongs to the thread class rather
     * than one thread; it is ignored while no thread exists.
     */
    public void setDisplayMode(int mode) {
        if(mjpegViewThread != null)
            MjpegViewThread.displayMode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onstart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onstop");
    }


    /**
     * Finishes an active manual recording in the display thread before stopping it, stops any
     * manual recording in NetworkManager and drops the alert registration made in initialize. The
     * thread is not joined here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mjpegViewThread != null)
        {
            if(currentRecordState == RecorderState.RECORDING)
            {
                mjpegViewThread.timeToFinishRecording();
            }
            mjpegViewThread.stopRunning();
        }

        NetworkManager networkManager = NetworkManager.getInstance();
        if(networkManager.isCamera1ManuallyRecording())
            networkManager.manualStopRecord();

        AlertManager.getInstance().deregisterMotionAlertsListener(this);


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onpause");

        // Ends a manual recording first; toggleRecord also tells NetworkManager to stop it.
        if(currentRecordState == RecorderState.RECORDING)
            toggleRecord();


        // videoStop joins the display thread and may wait for it, so it runs on its own thread
        // instead of blocking the caller of onPause.
        new Thread(new Runnable() {
            @Override
            public void run() {

                videoStop();
            }
        }).start();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onresume");

    }





    /**
     * Connects to the camera off the UI thread and lets onPostExecute start the display thread;
     * videoStart creates one task per connect and passes the stream URL as the only parameter.
     */
    public class StreamReadAsyncTask extends AsyncTask<String, Void, Void> {


        /**
         * Sends the current state's name to the outer handler, the same way as the fragment's own
         * alertState.
         */
        public void alertState() {
            if (handler != null) {
                final Message message = handler.obtainMessage();

                message.obj = state.toString();

                handler.sendMessage(message);
            }
        }
        @Override
        protected Void doInBackground(String... params)
        {
            HttpURLConnection con = null;
            try {
                connectionPending = true;
                // Each step is reported at once, so the handler sees CONNECTION_PROGRESS before
                // the blocking connect starts.
                state = State.CONNECTION_PROGRESS;
                alertState();

                Log.d(TAG, "Url: " + params[0]);

                URL url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
                // Both the connect and each read give up after five seconds, and a timeout lands
                // in the catch as CONNECTION_ERROR.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                Log.d(TAG, "Response Code: " + con.getResponseCode());
                // Any status other than 200 ends the attempt with CONNECTION_ERROR and no stream.
                if (con.getResponseCode() != 200) {
                    con.disconnect();
                    state = State.CONNECTION_ERROR;
                    alertState();
                    return null;
                }
                state = State.CONNECTED;
                alertState();

                // The stream is handed to the display thread before onPostExecute starts it.
                // videoStart calls setThread before executing, so the thread exists; if it has
                // been cleared meanwhile, the NullPointerException is caught as a connection
                // error.
                mjpegInputStream = new MjpegInputStream(con.getInputStream());
                mjpegViewThread.setInputStream(mjpegInputStream);
            }
            catch (Exception e)
            {
                // Any failure, such as a malformed URL, a timeout or a failure while setting up
                // the stream, disconnects and reports CONNECTION_ERROR.
                if (con != null) {
                    con.disconnect();
                }
                state = State.CONNECTION_ERROR;
                alertState();
            }

            return null;
        }


        /**
         * Runs on the UI thread. Only a CONNECTED result starts the thread and clears
         * connectionPending; after an error the flag stays set.
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "Post Executing");
            if (state == State.CONNECTED) {
                if (mjpegViewThread != null) {
                    try {
                        // Starting an already started thread throws IllegalThreadStateException;
                        // the stream listener is then asked to change stream to recover.
                        mjpegViewThread.start();
                    } catch (IllegalThreadStateException err) {
                        Log.e(TAG, "Illegal Thread State Exception: " + err + "\n Attempting To Recover");

                        changeStreamListener.onChangeStreamCallback();

                    }
                }
                connectionPending = false;
            }

        }


    }


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Only CONNECTED and STOPPING_PROGRESS change the buttons, and the
     * other states are only logged. The case strings must match the State names, because
     * alertState sends toString().
     */
    public final Handler MjpegViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("State : ", msg.obj.toString());
            switch (msg.obj.toString())
            {

                case "CONNECTED":
                    Log.d(TAG, "Connected to stream");
                    // Marks playback as running, which the snapshot and recording callbacks check
                    // before re-enabling their buttons.
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
                    enableRecording();
                    enableSnapShots();

                    break;

                case "DISCONNECTED":
                    Log.d(TAG, "Video Stream Disconnected");

                    break;

                case "STOPPING_PROGRESS":
                    Log.d(TAG, "Video Stream Stopping");

                    // Marks playback as stopped, so later snapshot and recording callbacks leave
                    // their buttons disabled.
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;

                    disableRecording();
                    disableSnapShots();

                    break;

                case "CONNECTION_PROGRESS":
                    Log.d(TAG,"Video Stream Progess is being made");
                    break;

                case "CONNECTION_ERROR":
                    Log.d(TAG,"Video Stream Connection Error");
                    break;
            }
        }
    };


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {


        Log.d(TAG, "Surface Created");

        // The progress bar is hidden once the surface exists, before the connect has finished.
        progressBar.setVisibility(ProgressBar.GONE);

        videoStatus.setText("Video Stream Prepared");

        // Each surface creation starts a connect unless one is already pending.
        videoStart(MjpegViewHandler);


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        // Before setThread has run there is no thread, so the size is not forwarded.
        if(mjpegViewThread != null)
            mjpegViewThread.setViewSize(width, height);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {

    }

    /**
     * Stores the handler used by alertState, builds the address from the ow_camera_url and
     * ow_camera_port preferences, and starts a connect unless one is pending. A missing preference
     * is concatenated as the text null.
     */
    public void videoStart(Handler handler) {


        this.handler = handler;


        String videoAddress = "Http://" + sharedPreferences.getString("ow_camera_url",null) + ":" + sharedPreferences.getString("ow_camera_port",null) ;

        Log.d(TAG, "Stream url" + videoAddress);

        if(!connectionPending)
        {
            setThread();
            streamReaderAsyncTask = new StreamReadAsyncTask();
            streamReaderAsyncTask.execute(videoAddress);

        }
    }


    /**
     * Stops in order: report STOPPING_PROGRESS so the buttons disable, stop and join the display
     * thread, close the stream, cancel the connect task, then report DISCONNECTED. The join
     * blocks, which is why onPause calls this on its own thread.
     */
    public void videoStop() {
        Log.d("State : ", "Stop");
        state = State.STOPPING_PROGRESS;
        alertState();

        if (mjpegViewThread != null) {
            mjpegViewThread.stopRunning();
            boolean retry = true;
            // The join is retried after an interrupt, so this returns only once the display thread
            // has ended.
            while (retry) {
                try {
                    mjpegViewThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error joining thread: " + e);
                }
            }
            mjpegViewThread = null;
        }

        if (mjpegInputStream != null)
        {
            try {
                mjpegInputStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error closing inputStream: " + e);
            }

        }
        mjpegInputStream = null;

        // If no task was ever created, the NullPointerException is caught and logged, and
        // connectionPending keeps its value.
        try
        {
            streamReaderAsyncTask.cancel(true);
            connectionPending = false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while cancelling Async Task: " + e);
        }

        state = State.DISCONNECTED;

        alertState();
    }


    // Snapshot Callback

    @Override
    public void onSnapShotDone(final String timeStamp) {

            // The toast and button changes are posted to the map view. snapshot() disabled the
            // button, and it comes back only while playback is marked as playing.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Snapshot saved: " + timeStamp, Toast.LENGTH_SHORT).show();

                    if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
                        snapshotBtn.setEnabled(true);
                        snapshotBtn.setImageDrawable(snapshot);
                    }
                }
            });




    }

    @Override
    public void onSnapShotError(final String timeStamp) {

            // Uses the same re-enabling rule as a successful snapshot, so a failure does not leave
            // the button disabled while streaming.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Could not save snapshot: " + timeStamp, Toast.LENGTH_SHORT).show();

                    if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
                        snapshotBtn.setEnabled(true);
                        snapshotBtn.setImageDrawable(snapshot);
                    }
                }
            });

    }

    @Override
    public void onVideoRecordingDone() {
            // The time shown is read when this callback runs. With playback stopped the button
            // stays disabled until CONNECTED enables it again; the indicators are refreshed either
            // way.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    String dateTime = OverWatchUtils.getDateTime();
                    Toast.makeText(mapView.getContext(), "Video saved: " + dateTime, Toast.LENGTH_SHORT).show();

                    if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
                        Log.d(TAG, "recording done, still playing");
                        recordStopRecordBtn.setEnabled(true);
                        recordStopRecordBtn.setImageDrawable(record);
                    }
                    else
                    {
                        Log.d(TAG, "recording done, not playing");
                        recordStopRecordBtn.setEnabled(false);
                        recordStopRecordBtn.setImageDrawable(recordDisabled);
                    }

                    refreshRecordingIndicators();
                }
            });


    }

    @Override
    public void onVideoRecordingError() {
        // The recording could not start: the button goes back to record.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(), "Could not record video", Toast.LENGTH_SHORT).show();
                currentRecordState = RecorderState.NOTRECORDING;
                // The record state resets in all cases, but the button changes only while playing;
                // otherwise it keeps whatever state it had.
                if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
                    recordStopRecordBtn.setEnabled(true);
                    recordStopRecordBtn.setImageDrawable(record);
                }
            }
        });
    }


    // Button Related
    private void disableRecording()
    {
        // Each of these four helpers posts its change to the map view, so it can be called from
        // any thread.
        mapView.post(new Runnable() {
            @Override
            public void run() {

                recordStopRecordBtn.setEnabled(false);
                recordStopRecordBtn.setImageDrawable(recordDisabled);

            }
        });
    }

    private void disableSnapShots()
    {
        mapView.post(new Runnable() {
            @Override
            public void run() {

                snapshotBtn.setEnabled(false);
                snapshotBtn.setImageDrawable(snapshotDisabled);

            }
        });

    }
    private void enableRecording()
    {

        mapView.post(new Runnable() {
            @Override
            public void run() {

                recordStopRecordBtn.setEnabled(true);
                recordStopRecordBtn.setImageDrawable(record);

            }
        });


    }

    private void enableSnapShots()
    {
        mapView.post(new Runnable() {
            @Override
            public void run() {

                snapshotBtn.setEnabled(true);
                snapshotBtn.setImageDrawable(snapshot);

            }
        });


    }

    /**
     * The button stays disabled until onSnapShotDone or onSnapShotError re-enables it; the display
     * thread was given this fragment as its snapshot callback.
     */
    private void snapshot() {

        snapshotBtn.setEnabled(false);
        snapshotBtn.setImageDrawable(snapshotDisabled);

        mjpegViewThread.startSnapShot();
    }




    /**
     * Flips between starting and stopping a manual recording. The state changes before the request
     * goes out, so a second tap acts as stop, and NetworkManager reports back through the
     * recording callbacks.
     */
    private void toggleRecord()
    {

        if(currentRecordState == RecorderState.NOTRECORDING)
        {
            Log.d(TAG, "Starting Recording");
            currentRecordState = RecorderState.RECORDING;


            mapView.post(new Runnable() {
                @Override
                public void run() {
                    recordStopRecordBtn.setImageDrawable(recordStop);
                }
            });

            SensorMetaData sensorMetaData = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
            // With no feed selected there is no feed address to record from.
            if (sensorMetaData == null) {
                onVideoRecordingError();
                return;
            }

            // Records from the selected sensor's address and port, with this fragment as the
            // callback for success or failure.
            NetworkManager.getInstance().manualRecord(sensorMetaData.getVideoAddress(), sensorMetaData.getVideoPort(), sensorMetaData.getContactCallsign(), this);


            refreshRecordingIndicators();

        }
        else
        {
            Log.d(TAG, "Stopping Recording");

            // After a stop the button stays disabled until onVideoRecordingDone re-enables it
            // while playing.
            currentRecordState = RecorderState.NOTRECORDING;
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    recordStopRecordBtn.setImageDrawable(recordDisabled);
                    recordStopRecordBtn.setEnabled(false);
                }
            });

            NetworkManager.getInstance().manualStopRecord();

        }



    }

    /**
     * A single detection changes nothing here; the indicators follow event start and end instead.
     */
    @Override
    public void onMotionDetected() {

    }

    /**
     * Event start and end both re-read the selected sensor's recording and alerting flags and
     * redraw the indicators.
     */
    @Override
    public void onEventStarted() {

        refreshRecordingIndicators();
    }

    @Override
    public void onEventEnded() {

        refreshRecordingIndicators();
    }
}
