/*
 * Runs a render loop that reads MJPEG frames from an input stream and draws each one onto a
 * SurfaceHolder canvas, either letterboxed or cropped to fill according to the static display
 * mode. Other threads steer the loop through volatile flags. startSnapShot makes the loop copy the
 * next frame and save it as JPEG or PNG on a separate thread. startRecording and
 * timeToFinishRecording make it encode frames into an MP4 file and close that file after the next
 * frame. setInputStream must be called before start, because it sets the run flag the loop tests.
 * Any failure in the loop reports state 3 and stops it.
 */
package com.galdetix.android.overwatchplugin.simplemjpegview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.galdetix.android.overwatchplugin.ui.ViewStreamFragment;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jcodec.api.android.AndroidSequenceEncoder;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.FileChannelWrapper;

public class MjpegViewThread extends Thread {

    private final static String TAG = "MjpegViewThread";
    private final int cameraNumber;
    private SurfaceHolder mSurfaceHolder;
    private MjpegInputStream mjpegInputStream;
    private Bitmap imgBack;
    private int imgBackWidth = 0;
    private int imgBackHeight = 0;
    /**
     * Frame size used for the last rectangle update; a mismatch with the current frame forces a
     * recompute.
     */
    private int previmgBackWidth = 0;
    private int previmgBackHeight = 0;
    private Canvas canvas = null;
    // Set from other threads and read by the render loop.
    private volatile boolean snapShot = false;
    private Bitmap snapShotBitmap;
    private volatile boolean record = false;
    private volatile boolean timeToFinishRecording = false;
    private FileChannelWrapper out;
    private AndroidSequenceEncoder encoder;
    /**
     * Frames read since the last FPS log line; startFPS resets it every second.
     */
    private int fpscounter = 0;
    private volatile boolean run;

    private int dispWidth;
    private int dispHeight;
    private int prevdispWidth;
    private int prevdispHeight;
    /**
     * srcRect is null in fit mode, so the whole bitmap is drawn into destRect.
     */
    private Rect destRect;
    private Rect srcRect;
    /**
     * Static, so it is shared by every instance, and each new thread resets it to SIZE_FIT.
     */
    static public int displayMode;
    private int prevdisplayMode;
    private Paint bgPaint;

    /**
     * Static and cleared to null by every constructor, so a callback must be set after the thread
     * is built.
     */
    static public MjpegCallback mCallback;

    private ISnapShotCallback snapShotCallback;
    private IVideoRecordCallback videoRecordCallback;

    private SharedPreferences sharedPreferences;

    /**
     * The starting display size comes from the view's width and height at construction time;
     * setViewSize updates it later.
     */
    public MjpegViewThread(SurfaceHolder surfaceHolder, View v, ISnapShotCallback snapShotCallback, IVideoRecordCallback videoRecordCallback, SharedPreferences preferences, int cameraNumber) {
        mSurfaceHolder = surfaceHolder;
        run = false;
        mCallback = null;
        this.snapShotCallback = snapShotCallback;
        this.videoRecordCallback = videoRecordCallback;
        dispWidth = v.getWidth();
        dispHeight = v.getHeight();
        prevdispWidth = dispWidth;
        prevdispHeight = dispHeight;
        destRect = new Rect(0, 0, dispWidth, dispHeight);
        srcRect = null;
        // 1 = best fit display mode
        displayMode = ViewStreamFragment.SIZE_FIT;
        prevdisplayMode = ViewStreamFragment.SIZE_FIT;
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setARGB(255, 0, 0, 0);
        this.sharedPreferences = preferences;

        this.cameraNumber = cameraNumber;
    }

    /**
     * Sets run, so the loop only iterates once a stream is present.
     */
    public void setInputStream(MjpegInputStream mjpegInputStream) {
        this.mjpegInputStream = mjpegInputStream;
        run = true;
    }

    @Override
    public void run() {
        while (run) {
            canvas = null;
            try {
                imgBack = mjpegInputStream.readMjpegFrame();
                fpscounter++;
                if (snapShot) {
                    // The copy is immutable and detached from imgBack, which the next read
                    // replaces while the save thread is still using the bitmap.
                    snapShotBitmap = imgBack.copy(imgBack.getConfig(), false);
                    snapShot();
                    snapShot = false;
                }
                if (record) {
                    recordFrame(imgBack);
                }
                imgBackWidth = imgBack.getWidth();
                imgBackHeight = imgBack.getHeight();

                if (imgBack != null) {
                    // Only one branch runs per frame, in this priority order. If both the frame
                    // size and the view size change, the rectangle is computed on this frame and
                    // again on the next one, when the display check still differs.
                    if ((imgBackWidth != previmgBackWidth) || (imgBackHeight != previmgBackHeight)) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        previmgBackWidth = imgBackWidth;
                        previmgBackHeight = imgBackHeight;
                    } else if ((dispWidth != prevdispWidth) || (dispHeight != prevdispHeight)) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdispWidth = dispWidth;
                        prevdispHeight = dispHeight;
                    } else if (displayMode != prevdisplayMode) {
                        updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdisplayMode = displayMode;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "IOException while viewing or recording video: " + e);
                imgBack = null;
            }

            if (imgBack == null) {
                // 3 = not connected
                alertState(3);
                run = false;
            }

            try {
                // lockCanvas can return null. The drawing shares its lock with setViewSize.
                canvas = mSurfaceHolder.lockCanvas();
                synchronized (mSurfaceHolder) {
                    if (canvas != null) {
                        if (imgBack != null) {
                            // Painting black first clears the letterbox bars around a fitted
                            // frame.
                            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);
                            canvas.drawBitmap(imgBack, srcRect, destRect, null);
                        }
                    }
                }
            } finally {
                try {
                    // There are three outcomes. While running, the canvas is posted and the loop
                    // goes on. After a stop or a failed read, the last canvas is posted and the
                    // thread returns. With no canvas, the thread returns even if run is still
                    // true.
                    if (canvas != null && mSurfaceHolder != null && run) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    } else if (canvas != null && mSurfaceHolder != null) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                        Log.d(TAG, "We prevented a crash from MjpegViewThread newly implemented else if");
                        return;
                    } else {
                        Log.d(TAG, "We prevented a crash");
                        return;
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException: " + e);
                    Log.d(TAG, "Ignoring, Prevented Crash");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException: " + e);
                    Log.d(TAG, "Ignoring, Prevented Crash");
                }
            }
        }
    }

    /**
     * The loop exits after its current iteration finishes.
     */
    public void stopRunning() {
        run = false;
    }

    /**
     * Only the fields change here; the next frame sees the new size and recomputes the rectangles.
     */
    public void setViewSize(int width, int height) {
        synchronized (mSurfaceHolder) {
            dispWidth = width;
            dispHeight = height;
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one. It logs the frame count every second and stops rescheduling once run is false.
     */
    public void startFPS() {
        final Handler fpsHandler = new Handler();
        fpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "FPS: " + fpscounter);
                fpscounter = 0;
                if (run)
                    fpsHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void alertState(int state) {
        if (mCallback != null) {
            mCallback.onStateChange(state);
        }
    }

    public void startRecording() {
        record = true;
    }

    /**
     * The flag is read and cleared only inside recordFrame, so the recording closes after the next
     * frame it encodes.
     */
    public void timeToFinishRecording() {
        timeToFinishRecording = true;
    }

    public void startSnapShot() {
        snapShot = true;
    }

    /**
     * The channel is closed and the encoder dropped even if finish throws. onVideoRecordingDone is
     * called even when no encoder was open.
     */
    private void endRecording() {
        Log.d(TAG, "Ending Recording");
        if (encoder != null) {
            try {
                encoder.finish();
            } catch (IOException e) {
                Log.e(TAG, "Exception while finishing encoding: " + e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while finishing encoding: " + e);
            } finally {
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }
        videoRecordCallback.onVideoRecordingDone();
    }

    /**
     * Public counterpart of endRecording that leaves record unchanged. While record is true, the
     * next recorded frame opens a new file.
     */
    public void endRecordingOnError() {
        if (encoder != null) {
            try {
                encoder.finish();
            } catch (IOException e) {
                Log.e(TAG, "Exception while finishing encoding on error: " + e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while finishing encoding on error: " + e);
            } finally {
                NIOUtils.closeQuietly(out);
                out = null;
                encoder = null;
            }
        }
        videoRecordCallback.onVideoRecordingDone();
    }

    private void snapShot() {
        // The save thread keeps this request's frame; the field is replaced by the next request.
        final Bitmap snapShotBitmap = this.snapShotBitmap;
        Thread snapThread = new Thread(new Runnable() {
            public void run() {
                // create current date/time string
                String date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS", Locale.getDefault()).format(new Date());

                String snapshotFormat = sharedPreferences.getString("snap_shot_format", null);
                String snapShotCompressionString = sharedPreferences.getString("snap_shot_compression_amount", null);

                StringBuilder fName = new StringBuilder();  // Create snapshot filename/location
                // The path has the form snapshot dir/M-camera name-stamp, with "Unknown1" used
                // when no camera name is set.
                fName.append(OverWatchUtils.getSnapShotDir()).append(File.separator).append("M-").append(sharedPreferences.getString("ow_camera_name", "Unknown1")).append("-").append(date);

                // Adds correct file extension based on snapshot format setting
                if (snapshotFormat == null || snapshotFormat.equals("jpg")) {
                    fName.append(".jpg");
                } else if (snapshotFormat.equals("png")) {
                    fName.append(".png");
                }

                try (FileOutputStream out = new FileOutputStream(fName.toString())) {
                    // Saves snapshot to disk in correct format. If snapshot format is not set, jpg is used.
                    if (snapshotFormat == null || snapshotFormat.equals("jpg")) {
                        int jpegQuality;
                        if (snapShotCompressionString == null) {
                            jpegQuality = 75;
                        } else {
                            // The compression setting shown to the user is the inverse of the JPEG quality value,
                            // so a higher compression setting gives a lower quality value.
                            jpegQuality = 100 - Integer.parseInt(snapShotCompressionString);
                        }
                        // A compression setting of "30" gives quality 70, and no setting gives 75.
                        snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                    } else if (snapshotFormat.equals("png")) {
                        // PNG is lossless, so Android ignores the quality argument.
                        snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    snapShotCallback.onSnapShotDone(date);
                } catch (IOException e) {
                    Log.e(TAG, "Error while saving snapshot: " + e);
                    snapShotCallback.onSnapShotError(date);
                }
            }
        });
        snapThread.start();
    }

    /**
     * Opens the output file lazily on the first recorded frame, so each start of recording
     * produces a new file named by its start time.
     */
    private void recordFrame(Bitmap frame) throws IOException {
        if (out == null) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS", Locale.getDefault()).format(new Date());
            StringBuilder fName = new StringBuilder();
            fName.append(OverWatchUtils.getVideoRecordingsDir()).append(File.separator).append("M-").
                    append(sharedPreferences.getString("ow_camera_name", "Unknown1")).append("-").append(date).append(".mp4");
            try {
                out = NIOUtils.writableFileChannel(fName.toString());
                // The frame rate is fixed at 30 per second, whatever the stream delivers. For
                // example, 15 frames read per second play back at twice real speed.
                encoder = new AndroidSequenceEncoder(out, org.jcodec.common.model.Rational.R(30, 1));
                Log.d(TAG, "Encoder setup");
            } catch (IOException e) {
                // If setup fails, record is cleared and the error callback fires. The render loop
                // keeps drawing.
                Log.e(TAG, "Exception while setting up encoder: " + e);
                // Nothing is recorded, but the live view goes on.
                NIOUtils.closeQuietly(out);
                out = null;
                record = false;
                videoRecordCallback.onVideoRecordingError();
                return;
            }
        }
        // An IOException here propagates to run, which then stops the loop.
        encoder.encodeImage(frame);
        // The flag is checked after encoding, so the frame that arrives with the request is still
        // written.
        if (timeToFinishRecording) {
            record = false;
            timeToFinishRecording = false;
            endRecording();
        }
    }

    /**
     * In fit mode, a 640x480 frame on a 1920x1080 view first gets height 1440, which is above
     * 1080. It is therefore clamped to 1080x1440, and centring puts it at (240,0,1680,1080). On a
     * 1080x1920 view, the same frame becomes 1080x810 at y offset 555.
     */
    private void updateDestRect(int imageWidth, int imageHeight) {
        if (displayMode == ViewStreamFragment.SIZE_FIT) {
            float imgAspectRatio = (float) imageWidth / (float) imageHeight;
            int destWidth = dispWidth;
            int destHeight = (int) ((float) dispWidth / imgAspectRatio);
            if (destHeight > dispHeight) {
                destHeight = dispHeight;
                destWidth = (int) ((float) dispHeight * imgAspectRatio);
            }
            int xOffset = (dispWidth / 2) - (destWidth / 2);
            int yOffset = (dispHeight / 2) - (destHeight / 2);
            destRect = new Rect(xOffset, yOffset, destWidth + xOffset, destHeight + yOffset);
            srcRect = null;
        } else {
            // Crop the source image to the aspect ratio of the display
            float dispAspectRatio = (float) dispWidth / (float) dispHeight;

            float cropHeight = (float) imageHeight;
            float cropWidth = (float) imageWidth / dispAspectRatio;
            // The test is true when the image is narrower in aspect than the display. A 640x480
            // frame on a 1920x1080 view gives 480 > 360, so it is true. cropHeight becomes 360,
            // cropWidth becomes 640, cropY becomes 60, and srcRect is (0,60,640,420).
            boolean tooTall = (float) imageHeight > cropWidth;
            if (tooTall)
                cropHeight = (float) imageWidth / dispAspectRatio;

            cropWidth = cropHeight * dispAspectRatio;

            // A wide image loses its sides, a tall one its top and bottom.
            float cropX = 0;
            // On a 1080x1920 view, the same frame has cropWidth 1137.8, so the test is false.
            // cropWidth then becomes 270, and cropX is (640-270)/2 = 185.
            if (!tooTall)
                cropX = ((float) imageWidth - cropWidth) / 2;

            float cropY = 0;
            if (tooTall)
                cropY = ((float) imageHeight - cropHeight) / 2;

            destRect = new Rect(0, 0, dispWidth, dispHeight);
            // Rect takes the right and bottom edges, not the sizes.
            srcRect = new Rect((int) cropX, (int) cropY, (int) (cropX + cropWidth), (int) (cropY + cropHeight));
        }
    }

}
