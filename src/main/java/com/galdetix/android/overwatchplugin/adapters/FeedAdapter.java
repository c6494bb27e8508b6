/*
 * Shows the known sensor feeds, one row per SensorMetaData, and handles taps on a row and on its
 * two buttons. Tapping a row stores the feed's address, port, callsign and UID in
 * SharedPreferences, then calls the IChangeStreamCallback to switch stream and report the chosen
 * sensor. The trash button opens the delete dialog. The alert button opens the subscribe or
 * unsubscribe dialog, and a confirm there saves the sensor through SensorMetaDataManager and flips
 * the icon. isFromSettings picks the delete dialog's context and disables the alert button.
 */
package com.galdetix.android.overwatchplugin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.overwatchplugin.managers.SensorMetaDataManager;
import com.galdetix.android.overwatchplugin.objects.SensorMetaData;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.ui.IChangeStreamCallback;
import com.galdetix.android.overwatchplugin.ui.dialogs.IOnSubscription;
import com.galdetix.android.overwatchplugin.ui.dialogs.SubscribeToAlertsDialogUtil;
import com.galdetix.android.overwatchplugin.ui.dialogs.UnSubscribeToAlertsDialogUtil;
import com.galdetix.android.overwatchplugin.utils.SetupDialogUtil;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter {
	
	private final static String TAG = "FeedAdapter";

	private Context context;
	/**
	 * Set only by the first constructor; it is used only for the delete dialog when isFromSettings
	 * is true.
	 */
	private Context prefContext;
	private LayoutInflater inflater;
	private MapView mapView;
	private Resources resources;
	private SharedPreferences sharedPreferences;
	/**
	 * Kept as the caller's own list, not a copy, so changes to it appear after the next
	 * notifyDataSetChanged.
	 */
	private ArrayList<SensorMetaData> sensors;
	private boolean isFromSettings;
	private IChangeStreamCallback callback;
	
	public FeedAdapter(LayoutInflater mInflater, Context plugin, Context applicationContext, MapView mapView, Resources resources, SharedPreferences sharedPreferences, IChangeStreamCallback callback, ArrayList<SensorMetaData> sensors, boolean isFromSettings) {
		prefContext = applicationContext;
		this.mapView = mapView;
		this.inflater = mInflater;
		this.resources = resources;
		this.context = plugin;
		this.sharedPreferences = sharedPreferences;
		this.callback = callback;
		this.sensors = sensors;
		this.isFromSettings = isFromSettings;
	}
	
	/**
	 * Same as the first constructor but without an application context, so prefContext stays null.
	 */
	public FeedAdapter(LayoutInflater mInflater, Context plugin, MapView mapView, Resources resources, SharedPreferences sharedPreferences, IChangeStreamCallback callback, ArrayList<SensorMetaData> sensors, boolean isFromSettings) {
		this.mapView = mapView;
		this.inflater = mInflater;
		this.resources = resources;
		this.context = plugin;
		this.sharedPreferences = sharedPreferences;
		this.callback = callback;
		this.sensors = sensors;
		this.isFromSettings = isFromSettings;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			// The layout is inflated from the XML parser that the given Resources returns, not by
			// resource id through the inflater.
			convertView = inflater.inflate(resources.getLayout(R.layout.feed_list_item_view), viewGroup, false);
		} 
		
		TextView callsignTV = convertView.findViewById(R.id.feedCallsignTV);
		TextView addressTV = convertView.findViewById(R.id.feedAddressTV);
		View staleView = convertView.findViewById(R.id.staleIndicator);
		LinearLayout container = convertView.findViewById(R.id.feedContainer);
		ImageView handjamView = convertView.findViewById(R.id.handjam);
		ImageButton trashBtn = convertView.findViewById(R.id.trashBtn);
		final ImageButton subscribeButton = convertView.findViewById(R.id.ip_alert_button);

		final SensorMetaData sensor = sensors.get(i);
		
		Log.d(TAG, "Position: " + i);
		
		callsignTV.setText("Feed Callsign: " + sensor.getContactCallsign());
		addressTV.setText("Feed Address: " + sensor.getVideoAddress() + ":" + sensor.getVideoPort());
		
		// The highlight compares sensor UIDs, not object identity, so a row matches even when the
		// manager holds a different instance for the same sensor. With no selection, every row is
		// transparent.
		SensorMetaData currentSelectedSensor = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
		if(currentSelectedSensor != null && sensor.getSensorUID().equals(currentSelectedSensor.getSensorUID())) {
			container.setBackgroundColor(Color.parseColor("#000080"));
		} else {
			container.setBackgroundColor(Color.TRANSPARENT);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so the new address, port, name and UID are
				// already stored when the two callbacks below run.
				sharedPreferences.edit()
				.putString("ow_camera_url", sensor.getVideoAddress())
				.putString("ow_camera_port", sensor.getVideoPort())
				.putString("ow_camera_name", sensor.getContactCallsign())
				.putString("overwatch_last_selected_uid", sensor.getSensorUID())
				.commit();			
				// The stream change is signalled first, and the selected sensor is reported after
				// it.
				callback.onChangeStreamCallback();
				callback.onSensorSelected(sensor);
			}
		});
		
		trashBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From settings the dialog uses the application context from the first
				// constructor; otherwise it uses the MapView's own context.
				if(isFromSettings) {
					SetupDialogUtil.showOverWatchFeedsDeleteDialogConfig(prefContext, mapView, resources, sensor);
				} else {
					SetupDialogUtil.showOverWatchFeedsDeleteDialogConfig(mapView.getContext(), mapView, resources, sensor);
				}
			}
		});
		
		subscribeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branch reads the subscription flag at tap time, so after a confirm the next
				// tap opens the opposite dialog.
				if (sensor.isSubscribed()) {
					UnSubscribeToAlertsDialogUtil.showUnSubscribeToAlertsDialog(context, mapView, resources, sharedPreferences, new IOnSubscription() {
						
						@Override
						public void onConfirm(String fileName) {
							// Clears the flag, saves the sensor and sets the icon directly,
							// because this confirm does not trigger notifyDataSetChanged.
							sensor.setSubscribed(false);
							
							SensorMetaDataManager.getInstance().addSensorToPreferences(sensor);

							subscribeButton.setImageResource(R.drawable.alert_off_50_50);
							
						}
						
						@Override
						public void onCancel() {
							
						}
					});
					
				} else {
					SubscribeToAlertsDialogUtil.showOverWatchSubscribeToAlertDialog(context, mapView, resources, sharedPreferences, new IOnSubscription() {
						
						@Override
						public void onConfirm(String fileName) {
							sensor.setSubscribed(true);
							// The file name handed back by the subscribe dialog is stored with the
							// sensor before it is saved.
							sensor.setAlertAudioFileName(fileName);

							SensorMetaDataManager.getInstance().addSensorToPreferences(sensor);

							subscribeButton.setImageResource(R.drawable.alert_on_50_50);
						}
						
						@Override
						public void onCancel() {
							//Do Nothing
						}
					});
					
				}
			}
		});
		
		// Dark grey marks a stale feed and green a live one; both cases are set so that a recycled
		// row never keeps the old colour.
		if (sensor.isStale()) {
			staleView.setBackgroundColor(resources.getColor(R.color.dark_grey));
		} else {
			staleView.setBackgroundColor(resources.getColor(R.color.green));
		}
		
		if(sensor.isHandJam()) {
			handjamView.setVisibility(View.VISIBLE);
		} else {
			handjamView.setVisibility(View.INVISIBLE);
		}
		
		// The icon is set on every bind because a recycled row would otherwise keep the previous
		// sensor's image.
		if(sensor.isSubscribed()) {
			subscribeButton.setImageResource(R.drawable.alert_on_50_50);
		} else {
			subscribeButton.setImageResource(R.drawable.alert_off_50_50);
		}
		
		// In settings the alert button is disabled on every row; otherwise its enabled state is
		// left as inflated.
		if(isFromSettings) {
			subscribeButton.setEnabled(false);
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return sensors.size();
	}

	@Override
	public Object getItem(int i) {
		return sensors.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so rows are identified only by position.
		return 0;
	}

}
