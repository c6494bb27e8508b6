package com.galdetix.android.overwatchplugin.ui;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.galdetix.android.overwatchplugin.plugin.R;

import java.io.File;

/**
 * Plays the recording picked in FilesFragment at the speed stored in overwatch_playback_speed,
 * steps to the previous or next recording of the same list, and goes back to FilesFragment on
 * the tab it came from.
 */
public class PlayBackFragment extends FileViewerFragment implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "PlayBackFragment";

    private VideoView videoView;

    public PlayBackFragment() {
        super(R.layout.play_back_fragment_view);
    }

    @Override
    protected void onViewInflated(View view) {
        videoView = view.findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
    }

    /**
     * Playback runs while the fragment is resumed: it starts (again) here and stops in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        showCurrentFile();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.stopPlayback();
    }

    /**
     * The speed is set once the player is prepared, before it starts; a speed the player cannot
     * take leaves it at normal speed.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        float speed = Float.parseFloat(sharedPreferences.getString("overwatch_playback_speed", "1.0"));
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Could not set playback speed " + speed + ": " + e);
        }
        videoView.start();
    }

    @Override
    protected void show(File recording) {
        Log.d(TAG, "Playing: " + recording.getAbsolutePath());
        videoView.setVideoPath(recording.getAbsolutePath());
    }
}
