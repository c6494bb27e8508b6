package com.galdetix.android.overwatchplugin.network;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.galdetix.android.overwatchplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegCallback;
import com.galdetix.android.overwatchplugin.simplemjpegview.MjpegInputStream;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jcodec.api.android.AndroidSequenceEncoder;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.FileChannelWrapper;

/**
 * Reads MJPEG frames on its own thread. When flagged, it saves snapshots or records frames into an
 * M- prefixed video.
 */
public class MjpegManualRecordThread extends Thread{
    private static final String TAG = "MjpegManualRecordThread";

    private MjpegInputStream mjpegInputStream;

    private Bitmap imgBack;

    private Bitmap snapShotBitmap;

    private AndroidSequenceEncoder encoder;
    private FileChannelWrapper out;

    // Set from other threads and read by the frame loop.
    private volatile boolean snapShot = false;

    private volatile boolean record = false;
    private volatile boolean timeToFinishRecording = false;

    private int fpscounter = 0;

    private volatile boolean run = false;

    private String streamIpAddress;
    private String streamLabel;

    private IVideoRecordCallback videoRecordCallback;
    private ISnapShotCallback snapShotCallback;

    private SharedPreferences sharedPreferences;

    /**
     * Shared by all instances through static. Constructing any instance clears it, so set it
     * afterwards.
     */
    public static MjpegCallback mCallback = null;

    public MjpegManualRecordThread(ISnapShotCallback snapShotCallback, IVideoRecordCallback videoRecordCallback, SharedPreferences sharedPreferences){
        mCallback = null;
        this.snapShotCallback = snapShotCallback;
        this.videoRecordCallback = videoRecordCallback;
        this.sharedPreferences = sharedPreferences;
    }

    public void setInputStream(MjpegInputStream inputStream,
                               String streamIpAddress,
                               String streamLabel) {
        this.mjpegInputStream = inputStream;
        this.streamIpAddress = streamIpAddress;
        this.streamLabel = streamLabel;
        // run() loops only after this is set, so call it before start().
        run = true; // True once we get an input stream.
    }

    @Override
    public void run() {

        // While the thread is running run this...
        while (run) {
            try {
                //Read in a frame from the stream.
                imgBack = mjpegInputStream.readMjpegFrame();
                fpscounter++;

                // Check if a snapshot request has been received.
                if (snapShot) {
                    // Perform request to snap a picture.
                    snapShotBitmap = imgBack.copy(imgBack.getConfig(), false);

                    // Save the snapshot to the phone in its own thread.
                    snapShot();

                    // Reset after handing off, so repeated requests between frames yield one
                    // snapshot.
                    snapShot = false;
                }

                // Check if thread has been signaled to record video.
                if (record) {
                    // Record the current frame.
                    recordFrame(imgBack);
                }

                // Now check again to see if the camera stream was closed in the MjpegInputStream.readMjpegFrame() method.
            } catch (Exception e) {
                // Reading and recording failures both land here and stop the loop via the null
                // check.
                Log.e(TAG, "IOException while viewing or recording video: "+e);
                imgBack = null;
            }

            // The loop ends without closing an open recording; endRecordingOnError does that.
            if (imgBack == null) {
                // Stream was not readable. Send the end of stream state callback event.
                alertState(3);

                // Stop the while loop in the run method from spinning.
                run = false;
            }
        }
    }

    public void stopRunning() {

        run = false;
    }

    public void startFPS(){
        // Uses the calling thread's Looper, so that thread must have one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "FPS: "+fpscounter);
                fpscounter = 0;
                if (run) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * This method will start the recording.
     */
    public void startRecording() {
        // Applies from the next frame, which also opens the output file.
        record = true;
    }

    /**
     * Called on this thread from recordFrame. It reports done even when no encoder exists.
     */
    private void endRecording() {
        Log.d(TAG, "Ending Recording");

        if (encoder != null) {
            try {
                // Attempt to finish off the encoded video file.
                encoder.finish();
            } catch (IOException e){
                Log.e(TAG, "Exception while finishing encoding: "+e);
            } catch (IllegalStateException e){
                Log.e(TAG, "IllegalStateException while finishing encoding: "+e);
            } finally {
                // Close the output channel and release the encoder.
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }

        // Inform the plugin that this recording is done.
        videoRecordCallback.onVideoRecordingDone();
    }

    /**
     * This method will signal the thread that it will be time to finish recording soon.
     */
    public void timeToFinishRecording() {
        // Only read after a frame is encoded, so one more frame is written before the file closes.
        timeToFinishRecording = true;
    }

    private void recordFrame(Bitmap frame) throws IOException {

        if (out == null) {
            // Grab the date and time right now since we know this is the first frame.
            String dateTimeString = OverWatchUtils.getDateTime();

            // Build the path and file name to store the recorded video to.
            StringBuilder videoPath = new StringBuilder();
            // For example <dir>/M-Unknown1-<dateTime>.mp4 when no camera name is stored.
            videoPath.append(OverWatchUtils.getVideoRecordingsDir()).append(File.separator)
                    .append("M-").append(sharedPreferences.getString("ow_camera_name", "Unknown1"))
                    .append("-").append(dateTimeString).append(".mp4");

            try {
                // Create a new out for the encoder.
                out = NIOUtils.writableFileChannel(videoPath.toString());

                // Attempt to create a new video file.
                encoder = new AndroidSequenceEncoder(out, org.jcodec.common.model.Rational.R(30, 1));

                Log.d(TAG, "Encoder setup");
            } catch (IOException e) {
                // encoder stays null after a failure, so the encode call below throws and run()
                // stops.
                Log.e(TAG, "Exception while setting up encoder: "+e);
                NIOUtils.closeQuietly(out);
                out = null;
            }
        }

        // Encode the current frame.
        encoder.encodeImage(frame);

         // Check if the recorder has finish recording. If so then clean up the file and stop recording.
        if (timeToFinishRecording) {
            // Recording should now stop since the record file is finished.
            record = false;
            // Cleared, so a later startRecording records until it is asked to finish again.
            timeToFinishRecording = false;

            // Now check if we were able to encode some video and if so finish off the video file.
            endRecording();
        }
    }

    /**
     * Tears down like endRecording but can be called from outside; record keeps its value.
     */
    public void endRecordingOnError() {

        if (encoder != null) {
            try {
                // Attempt to finish off the encoded video file.
                encoder.finish();
            } catch (IOException e){
                Log.e(TAG, "Exception while finishing encoding on error: "+e);
            } catch (IllegalStateException e){
                Log.e(TAG, "IllegalStateException while finishing encoding on error: "+e);
            } finally {
                // Close the output channel and release the encoder.
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }

        videoRecordCallback.onVideoRecordingDone();
    }

    /**
     * This method will signal the thread that it can take a snapshot of the current frame.
     */
    public void startSnapShot() {
        snapShot = true;
    }

    /**
     * Each request gets its own thread, so writing the file does not slow the frame loop.
     */
    private void snapShot() {
        // The save thread keeps this request's frame; the field is replaced by the next request.
        final Bitmap snapShotBitmap = this.snapShotBitmap;

        // Now lets just store it in a new thread.
        Thread snapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Grab the date and time right now.
                String dateTimeString = OverWatchUtils.getDateTime();

                // Build the file name and path.
                StringBuilder savePath = new StringBuilder();

                // Get the preferences from the persistent memory.
                String format = sharedPreferences.getString("snap_shot_format", null);
                // A string preference, converted below into a JPEG quality.
                String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);

                // Set the folder to save to.
                savePath.append(OverWatchUtils.getSnapShotDir()).append(File.separator).
                        append("M-").append(sharedPreferences.getString("ow_camera_name", "Unknown1")).
                        append("-").append(dateTimeString);

                // Set the file type.
                if (format != null && !format.equals("jpg")) {
                    // Formats other than jpg and png get no extension and no image data is
                    // written.
                    if (format.equals("png")) {
                        savePath.append(".png");
                    }
                } else {
                    // We will default to jpg if there is no preference set.
                    savePath.append(".jpg");
                }

                // Closed on every path. An IOException while opening or writing reports
                // onSnapShotError.
                try (FileOutputStream out = new FileOutputStream(savePath.toString())) {

                    if (format != null && !format.equals("jpg")) {
                        if (format.equals("png")) {
                            // The quality argument has no effect for lossless PNG on Android.
                            snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                        }
                    } else {
                        // If we don't have a formal format preference we will default to jpg.
                        // Grab the string preference for the compression amount.
                        int qualityInt;
                        // "30" gives quality 70 and "0" gives 100; with no preference the quality
                        // is 75.
                        if (compressionAmount == null) {
                            // Lets set the default quality to 75.
                            qualityInt = 75;
                        } else {
                            // Math magic to convert the preference to 0 - 100.
                            qualityInt = 100 - Integer.parseInt(compressionAmount);
                        }

                        snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, qualityInt, out); // bmp is your Bitmap instance
                    }
                    // Send back the date and time of the snapshot.
                    snapShotCallback.onSnapShotDone(dateTimeString);
                } catch (IOException e) {
                    // Log the error.
                    Log.e(TAG, "Error while saving snapshot: "+e);
                    // Now we need to inform the service that we messed up.
                    snapShotCallback.onSnapShotError(dateTimeString);
                }
            }
        });

        // Now start this new thread to save the file without bogging down the bitmap encoder thread.
        snapThread.start();
    }

    public String getStreamIpAddress() {
        return streamIpAddress;
    }

    public String getStreamLabel() {
        return streamLabel;
    }

    /**
     * Called on this thread; skipped while mCallback is null.
     */
    private void alertState(int state) {
        if (mCallback != null) {
            mCallback.onStateChange(state);
        }
    }
}
