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
 * Reads MJPEG frames on its own thread. Each frame can be saved as a snapshot or appended to an A-
 * prefixed video.
 */
public class MjpegAutoRecordThread extends Thread{
    private static final String TAG = "MjpegAutoRecordThread";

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
     * Static, so every instance shares it. Each constructor resets it to null, so assign it after
     * construction.
     */
    public static MjpegCallback mCallback = null;

    public MjpegAutoRecordThread(ISnapShotCallback snapShotCallback, IVideoRecordCallback videoRecordCallback, SharedPreferences sharedPreferences){
        mCallback = null;
        this.snapShotCallback = snapShotCallback;
        this.videoRecordCallback = videoRecordCallback;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Call before start(); run() reads its first frame from this stream.
     */
    public void setInputStream(MjpegInputStream inputStream,
                               String streamIpAddress,
                               String streamLabel) {
        this.mjpegInputStream = inputStream;
        this.streamIpAddress = streamIpAddress;
        this.streamLabel = streamLabel;
        run = true; // True once we get an input stream.
    }

    @Override
    public void run() {

        // While the thread is running run this... (at least one frame, so a snapshot asked for
        // before stopRunning is still taken)
        do {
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

                    // Cleared after the hand-off, so several requests made before one frame give a
                    // single snapshot.
                    snapShot = false;
                }

                // Check if thread has been signaled to record video.
                if (record) {
                    // Record the current frame.
                    recordFrame(imgBack);
                }

                // Now check again to see if the camera stream was closed in the MjpegInputStream.readMjpegFrame() method.
            } catch (Exception e) {
                // Any exception, including one thrown while recording, ends the loop through the
                // null check below.
                Log.e(TAG, "IOException while viewing or recording video: "+e);
                imgBack = null;
            }

            // An open recording is not finished here; endRecordingOnError does that.
            if (imgBack == null) {
                // Stream was not readable. Send the end of stream state callback event.
                alertState(3);

                // Stop the while loop in the run method from spinning.
                run = false;
            }
        } while (run);
    }

    public void stopRunning() {

        run = false;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so call this from a thread that has one.
     */
    public void startFPS(){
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
        // Takes effect on the next frame; the file is opened when that frame is recorded.
        record = true;
    }

    /**
     * Runs on this thread from recordFrame. The done callback fires even if no encoder was ever
     * set up.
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
        // Checked only after a frame is encoded, so the file closes after the next recorded frame.
        timeToFinishRecording = true;
    }

    private void recordFrame(Bitmap frame) throws IOException {

        if (out == null) {
            // Grab the date and time right now since we know this is the first frame.
            String dateTimeString = OverWatchUtils.getDateTime();

            // Build the path and file name to store the recorded video to.
            StringBuilder videoPath = new StringBuilder();
            // With no camera name set this gives <dir>/A-Unknown1-<dateTime>.mp4.
            videoPath.append(OverWatchUtils.getVideoRecordingsDir()).append(File.separator)
                    .append("A-").append(sharedPreferences.getString("ow_camera_name", "Unknown1"))
                    .append("-").append(dateTimeString).append(".mp4");

            try {
                // Create a new out for the encoder.
                out = NIOUtils.writableFileChannel(videoPath.toString());

                // Attempt to create a new video file.
                encoder = new AndroidSequenceEncoder(out, org.jcodec.common.model.Rational.R(30, 1));

                Log.d(TAG, "Encoder setup");
            } catch (IOException e) {
                // On failure encoder stays null, so the encode call below throws and run() ends
                // the loop.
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
     * Same teardown as endRecording but callable from outside; record is left unchanged.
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
     * Saves on a new thread per request so compression and file writes do not hold up the frame
     * loop.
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
                // Stored as a string; it is parsed below into a JPEG quality.
                String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);

                // Set the folder to save to.
                savePath.append(OverWatchUtils.getSnapShotDir()).append(File.separator).
                        append("A-").append(sharedPreferences.getString("ow_camera_name", "Unknown1")).
                        append("-").append(dateTimeString);

                // Set the file type.
                if (format != null && !format.equals("jpg")) {
                    // A format other than jpg or png gets no extension here and no image data
                    // below.
                    if (format.equals("png")) {
                        savePath.append(".png");
                    }
                } else {
                    // We will default to jpg if there is no preference set.
                    savePath.append(".jpg");
                }

                // The stream is closed on every path. IOExceptions from opening or writing go to
                // onSnapShotError.
                try (FileOutputStream out = new FileOutputStream(savePath.toString())) {

                    if (format != null && !format.equals("jpg")) {
                        if (format.equals("png")) {
                            // Android ignores the quality value for lossless PNG.
                            snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                        }
                    } else {
                        // If we don't have a formal format preference we will default to jpg.
                        // Grab the string preference for the compression amount.
                        int qualityInt;
                        // A preference of "25" gives quality 75 and "0" gives 100; a missing
                        // preference also gives 75.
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
     * Runs the callback on this thread; does nothing while mCallback is null.
     */
    private void alertState(int state) {
        if (mCallback != null) {
            mCallback.onStateChange(state);
        }
    }
}
