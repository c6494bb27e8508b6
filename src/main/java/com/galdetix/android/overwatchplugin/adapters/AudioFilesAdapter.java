/*
 * Lists the .mp3 files in the audio alert directory, lets each row preview its sound, and reports
 * a tapped row to an ISelectedAudioFile listener. The constructor scans the directory once. It
 * also reads from SharedPreferences the file that the given camera (1 to 4) uses, and getView
 * highlights the row with that name. All rows share one MediaPlayer field, so releasePlayer runs
 * before each new preview and again on selection.
 */
package com.galdetix.android.overwatchplugin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.File;
import java.util.ArrayList;

public class AudioFilesAdapter extends BaseAdapter {

	private final static String TAG = "AudioFilesAdapter";
	private LayoutInflater inflater;
	private MapView mapView;
	private Resources resources;
	private Context context;
	private ISelectedAudioFile listener;
	private ArrayList<File> audioFiles = new ArrayList<>();
	private SharedPreferences sharedPreferences;
	/**
	 * Bare file name stored for this camera. It stays null when nothing is stored or the camera is
	 * outside 1 to 4, and then no row is highlighted.
	 */
	private String currentAudioAlertFile;
	private int camera;
	/**
	 * One player shared by all rows; starting a preview replaces whatever the previous row
	 * started.
	 */
	private MediaPlayer mediaPlayer;
	
	public AudioFilesAdapter(LayoutInflater inflater, SharedPreferences sharedPreferences, MapView mapView, Resources resources, Context context, ISelectedAudioFile listener, int camera) {
		this.inflater = inflater;
		this.mapView = mapView;
		this.resources = resources;
		this.context = context;
		this.sharedPreferences = sharedPreferences;
		this.listener = listener;
		this.camera = camera;
		
		// Each camera number has its own preference key; for example, camera 3 reads
		// overwatch_audio_alert_file_camera_3.
		if(camera == 1) {
			currentAudioAlertFile = sharedPreferences.getString("overwatch_audio_alert_file_camera_1", null);
		} else if(camera == 2) {
			currentAudioAlertFile = sharedPreferences.getString("overwatch_audio_alert_file_camera_2", null);
		} else if(camera == 3) {
			currentAudioAlertFile = sharedPreferences.getString("overwatch_audio_alert_file_camera_3", null);
		} else if(camera == 4) {
			currentAudioAlertFile = sharedPreferences.getString("overwatch_audio_alert_file_camera_4", null);
		}
		
		File audioDir = OverWatchUtils.getAudioAlertFilesDir();
		// Only regular files whose names end in lowercase .mp3 are kept, in the order listFiles
		// returns them. Subdirectories and a name such as "alert.MP3" are skipped.
		for (File newFile : audioDir.listFiles()) {
			if (newFile.isFile() && newFile.getName().endsWith(".mp3")) {
				audioFiles.add(newFile);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.audio_file_list_item, parent, false);
		}
		
		File audioFile = audioFiles.get(position);
		
		// Views are looked up on every bind because convertView may be a recycled row that showed
		// another file.
		TextView audioFileNameTV = convertView.findViewById(R.id.audioFileNameTV);
		RelativeLayout container = convertView.findViewById(R.id.audioFileContainer);
		
		Button playButton = convertView.findViewById(R.id.playButton);
		// The listener is set again on each bind so that a recycled row plays the file it shows
		// now.
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops any preview still playing so that two sounds never overlap.
				releasePlayer();
				mediaPlayer = MediaPlayer.create(context, Uri.parse(OverWatchUtils.getAudioAlertFilesDir() + File.separator + audioFile.getName()));
				
				// null when the file cannot be played: there is nothing to preview.
				if(mediaPlayer != null) {
					mediaPlayer.start();
				}
			}
		});
		
		audioFileNameTV.setText(audioFile.getName());
		
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting a row ends any running preview before the listener gets the file.
				releasePlayer();
				
				listener.onAudioFileSelected(audioFile);
			}
		});
		
		// The stored value is compared with the bare file name, so a stored full path would match
		// no row.
		if (audioFile.getName().equals(currentAudioAlertFile)) {
			container.setBackgroundColor(Color.parseColor("#000080"));	
		} else {
			container.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}

	/**
	 * Releases the preview player: before the next preview, on a selection, and when the list
	 * closes without one.
	 */
	public void releasePlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public int getCount() {
		return audioFiles.size();
	}

	@Override
	public Object getItem(int i) {
		return audioFiles.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so rows can be told apart only by position.
		return 0;
	}

}
