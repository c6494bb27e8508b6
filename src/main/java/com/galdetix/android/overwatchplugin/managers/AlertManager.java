/*
 * Turns comma-separated sensor messages into alert reactions: parseMessage parses each message on
 * a new thread and hands it to the synchronized parseAlert, which dispatches by event name. A
 * start or motion event marks the matching sensor's metadata as alerting and, if the sensor is
 * subscribed, vibrates, plays a sound and starts auto recording or snapshots. An end event clears
 * the flag and stops recording, and listeners hear only these transitions. Per-sensor record
 * threads and MJPEG streams sit in two maps keyed by sensor UID, filled through videoStart and
 * emptied by videoStop. init must run before any message arrives, since the alert path reads its
 * preferences.
 */
package com.galdetix.android.overwatchplugin.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.network.IMotionAlerts;
import com.galdetix.android.overwatchplugin.network.MjpegAutoRecordThread;
import com.galdetix.android.overwatchplugin.objects.Alert;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared instance also serves as the snapshot and recording callback for its record threads,
 * reporting results to the user as toasts through the map view.
 */
public class AlertManager implements SharedPreferences.OnSharedPreferenceChangeListener, ISnapShotCallback, IVideoRecordCallback{

    private static final String TAG="AlertManager";

    private static AlertManager instance=null;

    private MapView mapView;
    private Context pluginContext;
    private Resources resources;
    private SharedPreferences sharedPreferences;

    /**
     * Read once in init from the vibration_supported preference; the change listener has an empty
     * body, so later changes are not seen until init runs again.
     */
    private boolean vibrationSupported=false;

    /**
     * May be null, in which case vibrate does nothing.
     */
    private Vibrator vibrator=null;

    // Registered from the UI thread while alert threads go through it.
    private List<IMotionAlerts> motionAlertsListeners=new CopyOnWriteArrayList<IMotionAlerts>();


    /**
     * Keyed by sensor UID. The entry is put before videoStart so the stream setup can find it, and
     * it is removed by videoStop or when the stream connection fails. A second put for the same
     * UID replaces the earlier thread.
     */
    private HashMap<String,MjpegAutoRecordThread> recordingThreads=new HashMap<>();
    /**
     * Keyed by sensor UID: the open MJPEG stream feeding that sensor's record thread, kept so
     * videoStop can close it.
     */
    private HashMap<String,MjpegInputStream> recordingStreams=new HashMap<>();

    private AlertManager(){

    }

    /**
     * Created on first call; the instance has no state until init supplies it.
     */
    public static AlertManager getInstance(){
        if(instance==null){
            instance=new AlertManager();
        }
        return instance;
    }


    /**
     * Must run before alerts arrive, since alert handling reads sharedPreferences and
     * pluginContext without null checks; the listener registered here is removed in onDestroy.
     */
    public void init(MapView mapView,Context pluginContext, Resources resources, SharedPreferences sharedPreferences, Vibrator vibrator){
        this.mapView=mapView;
        this.pluginContext=pluginContext;
        this.resources=resources;
        this.sharedPreferences=sharedPreferences;
        this.vibrator=vibrator;
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        vibrationSupported=this.sharedPreferences.getBoolean("vibration_supported",false);

    }

    public void onDestroy(){
        // Guarded so a call before init does not fail on the null preferences.
        if(sharedPreferences!=null)
            this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void parseMessage(String message){

        //message for Pi is uid,contactCallsign,product,event,motionBlocks, duration
        //ti,TR1,ow,event_start,blocks,1000
        //contactUid is strict matching
        //data.getSensorUID() == alert.getUid()+"spi" ;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,message);

                String[] split = message.split(",");

                // Needs exactly six fields; other messages are dropped without a log line.
                // String.split drops trailing empty fields, so "ti,TR1,ow,event_start,blocks,"
                // yields five and is ignored. Field 1, the callsign, is not used.
                if(split.length==6){
                    String contactUID = split[0];
                    String product = split[2];
                    String event = split[3];
                    String subchunk_uid = split[4];
                    String duration_num_chunks = split[5];

                    // Only "ow" messages become alerts; the last two fields are passed into the
                    // Alert as given.
                    if(product.equals("ow")){
                        Alert alert = new Alert(contactUID,product,event,subchunk_uid,duration_num_chunks);
                        parseAlert(alert);
                    }else{
                        Log.d(TAG,"Different Product Discard");
                    }
                }

            }
        }).start();
    }

    /**
     * Each line has its own thread; alerts are taken one at a time, so a sensor's alerting check
     * and its recording maps see one alert's changes whole.
     */
    private synchronized void parseAlert(Alert alert){
        // Event names match exactly and case-sensitively; motion_detected goes down the same path
        // as event_start.
        if(alert.getEvent().equals("event_start")){
            notifyEventStarted(alert);

        }else if (alert.getEvent().equals("event_end")){
            notifyEventEnded(alert);
        }else if (alert.getEvent().equals("motion_detected")){
            notifyMotionDetected(alert);
        }else{
            Log.d(TAG,"Unknown Event, Discarding");
        }

    }


    public void registerMotionAlertsListener(IMotionAlerts listener){
        motionAlertsListeners.add(listener);
    }

    public void deregisterMotionAlertsListener(IMotionAlerts listener){
        motionAlertsListeners.remove(listener);
    }

    private void notifyMotionDetected(Alert alert){
        Log.d(TAG,"Motion Detected");
        // Because this uses the start path, a motion report for a sensor that is already alerting
        // changes nothing.
        notifyEventStarted(alert);
        //TODO perhaps log overall camera motion status here
    }

    private void notifyEventEnded(Alert alert){
        Log.d(TAG,"Event End");
        //TODO clean on deregister??
        SensorMetaData sensorMetaData = SensorMetaDataManager.getInstance().getSensorMetaData(alert.getUid()+"spi");/*ToDo make contactUID + spi a function*/
        // The metadata key is the contact UID plus "spi": UID "ti" gives "tispi". With no match
        // the alert is only logged.
        if(sensorMetaData!=null){
            // Acts only on the alerting-to-idle transition, so a repeated end event neither stops
            // recording again nor notifies listeners twice.
            if(sensorMetaData.isAlerting()){
                sensorMetaData.setAlerting(false);
                stopRecord(sensorMetaData);
                for(IMotionAlerts listener:motionAlertsListeners){
                    listener.onEventEnded();
                }
            }
        }else{
            Log.d(TAG,"no metadata matching alert");
        }
    }

    private void notifyEventStarted(Alert alert){
        Log.d(TAG,"Event Start");
        //TODO clean on deregister??
        SensorMetaData sensorMetaData = SensorMetaDataManager.getInstance().getSensorMetaData(alert.getUid()+"spi");/*ToDo make contactUID + spi a function*/
        if(sensorMetaData!=null){
            // Only the idle-to-alerting transition acts, so duplicate start or motion events are
            // ignored until an end event clears the flag.
            if(!sensorMetaData.isAlerting()) {
                sensorMetaData.setAlerting(true);
                // Subscription gates only vibration, sound and recording; listeners are told of
                // every start either way.
                if (sensorMetaData.isSubscribed()) {
                    vibrate();
                    audio(sensorMetaData.getAlertAudioFileName());
                    startRecordAndSnap(sensorMetaData);
                }
                for (IMotionAlerts listener : motionAlertsListeners) {
                    listener.onEventStarted();
                }
            }
        }else{
            Log.d(TAG,"no metadata matching alert");
        }
    }

    /**
     * Both settings use the camera-1 keys whatever the sensor. With recording "on" the thread runs
     * until stopRecord. With recording "off" and snapshots "on", the thread is started, asked for
     * a snapshot, told to finish and stopped, all within this call. A null or other record value
     * does nothing.
     */
    private void startRecordAndSnap(SensorMetaData sensorMetaData){

        //auto record settings
        String autoRecSetting = sharedPreferences.getString("overwatch_auto_record_camera_1", null);//todo camera1
        //auto snapshot settings
        String autoSnapshotMJPEGSetting = sharedPreferences.getString("overwatch_auto_snapshot_camera_1", null);


       if(autoRecSetting!=null && autoRecSetting.equals("on")){
           Log.d(TAG,"Auto Record Is On");
           //The Auto Recording happens on its own thread. We must differentiate these threads so that only one recording is occuring per source
            MjpegAutoRecordThread autoRecordThread = new MjpegAutoRecordThread(this,this,sharedPreferences);
            // Must be in the map before videoStart, because the stream setup looks the thread up
            // by sensor UID to attach the stream and start it.
            recordingThreads.put(sensorMetaData.getSensorUID(),autoRecordThread);

            //Create Connection to the Video Server
            videoStart(sensorMetaData);

            // By now videoStart has returned, so the thread has either received its stream and
            // been started or been dropped from the map.
            autoRecordThread.startRecording();
            if(autoSnapshotMJPEGSetting!=null && autoSnapshotMJPEGSetting.equals("on")){
                autoRecordThread.startSnapShot();
            }
            // Not recording when the video server could not be reached (no thread is left).
            sensorMetaData.setRecording(recordingThreads.containsKey(sensorMetaData.getSensorUID()));


        }else if(autoRecSetting!=null && autoRecSetting.equals("off")){
            Log.d(TAG,"Auto Record Is Off");

            //No recording happening, is snapshot Auto on?
            if(autoSnapshotMJPEGSetting!=null && autoSnapshotMJPEGSetting.equals("on")){
                MjpegAutoRecordThread autoRecordThread = new MjpegAutoRecordThread(this,this,sharedPreferences);
                recordingThreads.put(sensorMetaData.getSensorUID(),autoRecordThread);

                //Create Connection to the Video Server
                videoStart(sensorMetaData);

                //TODO grab snapshots for x seconds
                autoRecordThread.startSnapShot();

                // Nothing waits between this and startSnapShot; videoStop then stops and joins the
                // thread and closes the stream. This path never marks the sensor as recording.
                autoRecordThread.timeToFinishRecording();

                videoStop(sensorMetaData);


            }
        }
    }

    /**
     * Asks the thread to finish before videoStop stops and joins it; with no thread, only the
     * stream cleanup and flag reset take effect.
     */
    private void stopRecord(SensorMetaData sensorMetaData){
        MjpegAutoRecordThread autoRecordThread = recordingThreads.get(sensorMetaData.getSensorUID());
        if(autoRecordThread !=null){
            autoRecordThread.timeToFinishRecording();
        }
        videoStop(sensorMetaData);

        sensorMetaData.setRecording(false);
    }

    private void audio(String audioFileName){
        // Defaults to "on" when the key is absent.
        String audioSetting = sharedPreferences.getString("overwatch_audio_alert_camera_1", "on");//todo camera1
        if(audioSetting.equals("on")){

            // "default" maps to klaxon.mp3; any other name is looked up as given in the audio
            // alert files directory.
            if(audioFileName.equals("default")){
                audioFileName = "klaxon.mp3";
            }
            MediaPlayer mp = MediaPlayer.create(pluginContext, Uri.parse(OverWatchUtils.getAudioAlertFilesDir()+File.separator+audioFileName));
            // MediaPlayer.create returns null when the file cannot be prepared, so a missing sound
            // simply plays nothing.
            if(mp!=null){
                // Released once the sound has played.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                mp.start();
            }
        }
    }

    private void vibrate(){
        String vibrationSetting = sharedPreferences.getString("overwatch_auto_vibrate_camera_1", "on");//todo camera1
        // Both the stored support flag and the setting (default "on") must allow it; the buzz
        // lasts 1000 ms.
        if(vibrationSupported && vibrationSetting.equals("on")){
            if(vibrator!=null){
                // VibrationEffect exists from API 26; older devices use the duration-only call.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(1000,
                            VibrationEffect.DEFAULT_AMPLITUDE));
                }else{
                    vibrator.vibrate(1000);
                }
            }
        }
    }



    /*
    * Video Start and Stop are used only by Auto record threads we want to keep them separate to the manually recording video feeds.
    * */
    private void videoStart(SensorMetaData sensorMetaData){
        String autoAddress = sensorMetaData.getVideoAddress();
        String autoPort = sensorMetaData.getVideoPort();

        new StreamReadSetupThread(sensorMetaData.getVideoAddress(), "Http://"+autoAddress+":"+autoPort, sensorMetaData.getContactCallsign(),sensorMetaData.getSensorUID()).start();

    }

    /**
     * Opens one sensor's HTTP MJPEG stream and hands it to that sensor's record thread, doing all
     * of this in the constructor.
     */
    public class StreamReadSetupThread extends Thread{

        public StreamReadSetupThread(String videoAddress, String urlStream, String camCallsign, String sensorUID) {
            InputStream inputStream =null;
            HttpURLConnection httpURLConnection =null;
            try{
                Log.d(TAG, "Connecting to: "+urlStream);
                URL url = new URL(urlStream);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Connect and read each give up after 5 seconds; a timeout throws into the catch
                // below.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                Log.d(TAG, "Response Code: "+httpURLConnection.getResponseCode());
                // A non-200 code is only logged and the body is still requested; for 4xx and 5xx
                // codes HttpURLConnection throws there, ending in the catch.
                if(httpURLConnection.getResponseCode()!=200){
                    Log.e(TAG, "error connecting to auto record stream: "+httpURLConnection.getResponseCode());
                    //TODO return disconnected status?

                }
                inputStream = httpURLConnection.getInputStream();
                MjpegInputStream mjpegInputStream = new MjpegInputStream(inputStream);

                MjpegAutoRecordThread autoRecordThread = recordingThreads.get(sensorUID);
                if(autoRecordThread!=null){
                    autoRecordThread.setInputStream(mjpegInputStream,videoAddress,camCallsign);

                    autoRecordThread.start();
                }else{
                    Log.e(TAG,"autoRecordThread is null");
                }
                // Stored even when no thread was found, so videoStop can still close it.
                recordingStreams.put(sensorUID,mjpegInputStream);

            }catch (Exception e){
                Log.e(TAG,"error connecting to auto record stream");
                // Only a connection opened before the failure is disconnected.
                if(httpURLConnection!=null){
                    httpURLConnection.disconnect();
                }
                // No stream for the record thread: it is dropped, so the sensor is not marked as
                // recording.
                recordingThreads.remove(sensorUID);
            }
        }
    }


    /*
    * Video Start and Stop are used only by Auto record threads we want to keep them separate to the manually recording video feeds.
    * */
    private void videoStop(SensorMetaData sensorMetaData){

        // The thread is stopped and joined before its stream is closed, so it has ended by the
        // time the stream goes away.
        MjpegAutoRecordThread autoRecordThread = recordingThreads.get(sensorMetaData.getSensorUID());
        if(autoRecordThread!=null){
            //Stop the auto Record Thread
            autoRecordThread.stopRunning();
            boolean retry = true;
            // Retries the join after each interrupt until the thread has ended; the interrupt is
            // logged and not passed on.
            while(retry){
                try{
                    autoRecordThread.join();
                    retry=false;
                }catch (InterruptedException e){
                    Log.e(TAG,"Error joining thread 1: "+e);
                }
            }
            recordingThreads.remove(sensorMetaData.getSensorUID());

        }else{
            Log.e(TAG,"Auto Record Thread is null");
        }

        //Stop the autoInputStream;
        MjpegInputStream inputStream = recordingStreams.get(sensorMetaData.getSensorUID());
        if(inputStream !=null){
            try{
                inputStream.close();
            }catch (IOException e){
                Log.e(TAG,"Error closing inputStream 1: "+e);
            }

            // Both maps are cleared for the sensor, so the next start builds a fresh thread and
            // stream.
            recordingStreams.remove(sensorMetaData.getSensorUID());

        }else{
            Log.e(TAG,"Auto Input Stream is null");
        }
    }

    @Override
    public void onVideoRecordingDone() {
        // Posted to the map view so the toast is made on the UI thread, whichever thread reports
        // the result.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(),
                        "Video saved to OverWatch/VideoRecordings", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Recording errors show nothing to the user.
     */
    @Override
    public void onVideoRecordingError() {

    }

    @Override
    public void onSnapShotDone(String timeStamp) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(),
                        "Snapshot saved: "+ timeStamp, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSnapShotError(String timeStamp) {

        // Same UI-thread posting as the success case, with the snapshot's timestamp in the text.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(),
                        "could not save snapshot: "+ timeStamp, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Empty, so vibration_supported keeps its init value; the other settings are read fresh on
     * each alert.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
