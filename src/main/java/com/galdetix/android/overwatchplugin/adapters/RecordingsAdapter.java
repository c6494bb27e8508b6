/*
 * Lists recorded video files as rows showing a first-frame thumbnail, duration, size and name, and
 * tracks one selected row by position. The caller fills the list through addVideoRecording and
 * empties it with clear; the adapter never scans a directory. Tapping a ready row notifies the
 * ISelectedRecording listener, stores selectedPosition and posts notifyDataSetChanged to the
 * MapView so that the highlight moves. deleteSelectedFile and removeSelectedListItem both act on
 * selectedPosition, so a row must be selected first, and both then reset it to -1.
 */
package com.galdetix.android.overwatchplugin.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.objects.SelectableFile;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.IOException;
import java.util.ArrayList;

public class RecordingsAdapter extends BaseAdapter{
	
	private final static String TAG = "RecordingsAdapter";	
	private final static int THUMBNAIL_SIZE = 64;
	private LayoutInflater pluginInflater;
	private MapView mapView;
	private Resources resources;
	private ISelectedRecording listener;
	private ArrayList<SelectableFile> videoRecordings = new ArrayList<SelectableFile>();
	/**
	 * -1 means no selection. The value is an index into the current list order, so removing rows
	 * changes which file a stored position refers to.
	 */
	private int selectedPosition = -1;

	public RecordingsAdapter(LayoutInflater pluginInflater, MapView mapView, Resources resources, ISelectedRecording listener) {
		this.pluginInflater = pluginInflater;
		this.mapView = mapView;
		this.resources = resources;
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = pluginInflater.inflate(resources.getLayout(R.layout.recording_list_item), parent, false);
		}
		
		final SelectableFile videoRecording = videoRecordings.get(position);
		
		TextView videoName = convertView.findViewById(R.id.videoName);
		ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
		TextView filesize = convertView.findViewById(R.id.filesize);
		TextView videoLength = convertView.findViewById(R.id.videoLength);
		
		//Using MediaMetadataRetriever to get video information
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		// Reading metadata fails while a file is still being written. The catch shows such a row
		// as in progress, with no click listener (a reused row's is removed).
		try {
			mediaMetadataRetriever.setDataSource(videoRecording.getFile().getAbsolutePath());
			String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The frame near time 0 is set full size as the thumbnail, without any scaling.
			thumbnail.setImageBitmap(mediaMetadataRetriever.getFrameAtTime(0));
			// Duration metadata is in milliseconds. A missing value makes parseLong throw, and
			// that also lands in the catch below.
			videoLength.setText(OverWatchUtils.convertMillisecondsToHoursMinutesSeconds(Long.parseLong(time)));
			videoLength.setTextColor(Color.GREEN);
			filesize.setVisibility(View.VISIBLE);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onVideoRecordingSelected(videoRecording, position);
					
					// Stores the position captured when this row was bound; the highlight then
					// moves on the posted redraw.
					selectedPosition = position;
					// Posting to mapView runs the redraw on its UI thread after this click handler
					// returns.
					mapView.post(new Runnable() {
						
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
		} catch (Exception e) {			
			Log.d(TAG, "Video not Ready Yet" + e);			
			filesize.setVisibility(View.GONE);
			thumbnail.setImageBitmap(null);
			convertView.setOnClickListener(null);
			videoLength.setText("Recording in Progress");
			videoLength.setTextColor(Color.RED);
		}

		// Runs after both outcomes so that the retriever is freed on every bind; release is
		// declared to throw IOException, hence the catch.
		try {
			mediaMetadataRetriever.release();
		} catch (IOException e) {
			Log.d(TAG, "mediaMetadataRetriever IOException: " + e);
		}
		
		videoName.setText(videoRecording.getFile().getName());
		
		// The selected row is marked with the highlight colour, and every other row is cleared
		// because recycled rows keep their old background.
		if(position == selectedPosition) {
			convertView.setBackgroundColor(Color.parseColor("#000080"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The size text is set on every bind, including in-progress rows where its view is hidden.
		filesize.setText(OverWatchUtils.getSizeString(videoRecording.getFile().length(), false));
		
		return convertView;
	}
	
	/**
	 * Needs a valid selectedPosition. The row is removed from the list only if the file was
	 * deleted from disk, but the selection is cleared either way.
	 */
	public void deleteSelectedFile() {
		if(getItem(selectedPosition).getFile().delete()) {
			videoRecordings.remove(selectedPosition);
		}

		selectedPosition = -1;
		
		mapView.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Drops the selected row from the list and leaves the file on disk untouched.
	 */
	public void removeSelectedListItem() {
		videoRecordings.remove(selectedPosition);
		selectedPosition = -1;
		
		mapView.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Selects a row by index from outside the list; the highlight appears after the posted redraw.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		
		mapView.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public int getCount() {
		return videoRecordings.size();
	}

	@Override
	public SelectableFile getItem(int position) {
		return videoRecordings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void addVideoRecording(SelectableFile recording) {
		videoRecordings.add(recording);
	}
	
	public void clear() {
		videoRecordings.clear();
	}
	
	/**
	 * Returns the backing list itself, so changes made through it show after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<SelectableFile> getVideos() {
		return videoRecordings;
	}

}
