/*
 * Shows an editable list of TCP address strings, each row with a remove button. The list starts
 * unset, so setTCPAddresses must run before the adapter is attached or asked for its count. After
 * that, addTCPAddress, deleteAllTCPAddresses and the row buttons all change the same list and
 * refresh the view, and getTCPAddresses returns that same list.
 */
package com.galdetix.android.overwatchplugin.adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdetix.android.overwatchplugin.plugin.R;

import java.util.ArrayList;

public class TCPAddressAdapter extends BaseAdapter{
	
	private final static String TAG = "TCPAddressAdapter";
	
	private LayoutInflater inflater;
	private Resources resources;
	private SharedPreferences sharedPreferences;
	/**
	 * Null until setTCPAddresses is called, and then the caller's own list rather than a copy.
	 */
	private ArrayList<String> ipAddresses;

	public TCPAddressAdapter(LayoutInflater inflater, SharedPreferences sharedPreferences, Resources resources) {
		this.inflater = inflater;
		this.resources = resources;
		this.sharedPreferences = sharedPreferences;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tcp_address_list_item, parent, false);
		}

		String address = ipAddresses.get(position);
		
		TextView ipAddressTV = convertView.findViewById(R.id.tcp_ipAddress_list_entry);
		Button removeBtn = convertView.findViewById(R.id.remove_tcp_btn);
		
		if(address != null) {
			ipAddressTV.setText(address);
		}
		
		// The position is captured at bind time. The refresh after a removal rebinds the rows, so
		// later taps use the shifted positions; for example, removing row 0 makes the old row 1
		// the new row 0.
		removeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ipAddresses.remove(position);
				notifyDataSetChanged();
			}
		});
	
		
		return convertView;
	
	}
	
	public ArrayList<String> getTCPAddresses() {
		return ipAddresses;
	}
	
	@Override
	public int getCount() {
		return ipAddresses.size();
	}

	@Override
	public Object getItem(int position) {
		return ipAddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Keeps the given list itself, so later edits made through this adapter change the caller's
	 * list too.
	 */
	public void setTCPAddresses(ArrayList<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
		notifyDataSetChanged();
	}
	
	public void addTCPAddress(String ipAddress) {
		ipAddresses.add(ipAddress);
		notifyDataSetChanged();
	}
	
	public void deleteAllTCPAddresses() {
		ipAddresses.clear();
		notifyDataSetChanged();
	}
	
}
