/*
 * Lists image snapshot files as rows with a square thumbnail, name and size, and tracks one
 * selected row by position. The caller fills the list through addSnapShot and empties it with
 * clear. Tapping a row notifies the ISelectedSnapShot listener, stores selectedPosition and posts
 * notifyDataSetChanged through the MapView so that the highlight follows. deleteSelectedFile and
 * removeSelectedListItem both work on selectedPosition and reset it to -1, so either one must
 * follow a selection.
 */
package com.galdetix.android.overwatchplugin.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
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

import java.util.ArrayList;

public class SnapShotsAdapter extends BaseAdapter{
	
	private final static String TAG = "SnapShotsAdapter";	
	private final static int THUMBNAIL_SIZE = 64;
	private MapView mapView;
	private LayoutInflater pluginInflater;
	private Resources resources;
	private ISelectedSnapShot listener;
	private ArrayList<SelectableFile> snapShots = new ArrayList<SelectableFile>();
	/**
	 * -1 means no selection; otherwise it holds an index into snapShots in their current order.
	 */
	private int selectedPosition = -1;

	public SnapShotsAdapter(LayoutInflater pluginInflater, MapView mapView, Resources resources, ISelectedSnapShot listener) {
		this.pluginInflater = pluginInflater;
		this.mapView = mapView;
		this.resources = resources;
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = pluginInflater.inflate(resources.getLayout(R.layout.snap_shot_list_item), parent, false);
		}
		
		final SelectableFile snapShot = snapShots.get(position);
		
		TextView snapShotName = convertView.findViewById(R.id.snapShotName);
		ImageView thumbnailIV = convertView.findViewById(R.id.thumbnail);
		TextView filesize = convertView.findViewById(R.id.filesize);
		
		// Each bind decodes the full image, then extractThumbnail centre-crops and scales it to 64
		// by 64. If decoding fails the bitmap is null, and the thumbnail view is left empty.
		Bitmap thumbnailBitmap = BitmapFactory.decodeFile(snapShot.getFile().getAbsolutePath());
		thumbnailIV.setImageBitmap(ThumbnailUtils.extractThumbnail(thumbnailBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
		
		snapShotName.setText(snapShot.getFile().getName());
		
		// The listener is set again on each bind so that a recycled row reports the snapshot and
		// position it shows now.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onSnapShotSelected(snapShot, position);
				
				// The highlight moves on the posted redraw, which runs on the MapView's UI thread
				// after this handler returns.
				selectedPosition = position;
				mapView.post(new Runnable() {
					
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});
		
		filesize.setText(OverWatchUtils.getSizeString(snapShot.getFile().length(), false));
		
		// The highlight is set and cleared explicitly because recycled rows keep their previous
		// background.
		if(position == selectedPosition) {
			convertView.setBackgroundColor(Color.parseColor("#000080"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}
	
	/**
	 * Needs a valid selectedPosition. The row leaves the list only when the file was deleted from
	 * disk, but the selection is cleared in both cases.
	 */
	public void deleteSelectedFile() {
		if(getItem(selectedPosition).getFile().delete()) {
			snapShots.remove(selectedPosition);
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
	 * Removes the selected row from the list only; the image file stays on disk.
	 */
	public void removeSelectedListItem() {
		snapShots.remove(selectedPosition);
		selectedPosition = -1;
		mapView.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	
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
		return snapShots.size();
	}

	@Override
	public SelectableFile getItem(int position) {
		return snapShots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void addSnapShot(SelectableFile snapShot) {
		snapShots.add(snapShot);
	}
	
	public void clear() {
		snapShots.clear();
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public ArrayList<SelectableFile> getSnapShots() {
		return snapShots;
	}

}
