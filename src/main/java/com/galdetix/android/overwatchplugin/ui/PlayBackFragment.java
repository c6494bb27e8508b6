package com.galdetix.android.overwatchplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.objects.SelectableFile;
import com.galdetix.android.overwatchplugin.plugin.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the recording picked in FilesFragment at the speed stored in overwatch_playback_speed,
 * steps to the previous or next recording of the same list, and goes back to FilesFragment on
 * the tab it came from.
 */
public class PlayBackFragment extends Fragment implements View.OnClickListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "PlayBackFragment";

    private Context context;
    private MapView mapView;
    private LayoutInflater pluginInflater;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private ArrayList<SelectableFile> recordings;
    private int currentIndex;
    private FilesFragment.TabState tabState;
    private VideoView videoView;
    private TextView fileNameTV;
    private Button previousBtn;
    private Button nextBtn;

    public PlayBackFragment() {
    }

    /**
     * Must be called before the fragment is shown. selectedIndex is the recording's position in
     * recordings; if it does not point at selectedFile, the file is looked up in the list.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, File selectedFile, ArrayList<SelectableFile> recordings, int selectedIndex, FilesFragment.TabState tabState) {
        this.context = context;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.recordings = recordings;
        this.tabState = tabState;
        this.currentIndex = selectedIndex;
        if (selectedIndex < 0 || selectedIndex >= recordings.size() || !recordings.get(selectedIndex).getFile().equals(selectedFile)) {
            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i).getFile().equals(selectedFile))
                    currentIndex = i;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }
        View view = pluginInflater.inflate(R.layout.play_back_fragment_view, container, false);
        fileNameTV = view.findViewById(R.id.fileName);
        videoView = view.findViewById(R.id.videoView);
        previousBtn = view.findViewById(R.id.previous);
        nextBtn = view.findViewById(R.id.next);
        Button back = view.findViewById(R.id.back);

        back.setOnClickListener(this);
        previousBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        videoView.setOnPreparedListener(this);
        return view;
    }

    /**
     * Playback runs while the fragment is resumed: it starts (again) here and stops in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        playCurrentRecording();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.stopPlayback();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                back();
                break;
            }
            case R.id.previous: {
                currentIndex--;
                playCurrentRecording();
                break;
            }
            case R.id.next: {
                currentIndex++;
                playCurrentRecording();
                break;
            }
        }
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

    /**
     * Previous and next are enabled only where the list has a recording before or after this one.
     */
    private void playCurrentRecording() {
        File recording = recordings.get(currentIndex).getFile();
        fileNameTV.setText(recording.getName() + " (" + (currentIndex + 1) + " of " + recordings.size() + ")");
        previousBtn.setEnabled(currentIndex > 0);
        nextBtn.setEnabled(currentIndex < recordings.size() - 1);
        Log.d(TAG, "Playing: " + recording.getAbsolutePath());
        videoView.setVideoPath(recording.getAbsolutePath());
    }

    /**
     * Puts a new FilesFragment, on the tab the files were shown on, into parentFragmentContainer,
     * where FilesFragment put this one, so this fragment is replaced.
     */
    private void back() {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.initialize(context, mapView, pluginInflater, resources, sharedPreferences, tabState);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, filesFragment);
        transaction.commit();
    }
}
