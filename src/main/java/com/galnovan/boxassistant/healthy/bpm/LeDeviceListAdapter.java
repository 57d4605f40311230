/*
 * Keeps the scanned meters in discovery order, at most one per Bluetooth address, and renders each
 * one as a row. addDevice merges repeat sightings by updating the stored entry's rssi and returns
 * true only when the row count grew, so a caller can tell a new meter from a refresh. getDevice
 * and getItem return null for positions outside the list, while getView expects a valid position.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;

/**
 * The blood-pressure meters found by a scan, one row per Bluetooth address: name, address and
 * signal strength.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	private final ArrayList<iBeaconClass.iBeacon> mDevices = new ArrayList<iBeaconClass.iBeacon>();
	private final LayoutInflater mInflater;

	public LeDeviceListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Adds a meter not listed yet; a known address only refreshes its signal. True when added. */
	public boolean addDevice(iBeaconClass.iBeacon device) {
		if (device == null) {
			return false;
		}
		for (iBeaconClass.iBeacon item : mDevices) {
			// TextUtils.equals treats two null addresses as equal, so devices without an address
			// merge into one row.
			if (TextUtils.equals(item.bluetoothAddress, device.bluetoothAddress)) {
				// Only rssi is copied and the stored entry keeps its first-seen name; because
				// false is returned, the row shows the new value only once the list is redrawn.
				item.rssi = device.rssi;
				return false;
			}
		}
		mDevices.add(device);
		return true;
	}

	public iBeaconClass.iBeacon getDevice(int position) {
		return position >= 0 && position < mDevices.size() ? mDevices.get(position) : null;
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_device, parent, false);
		}
		iBeaconClass.iBeacon device = mDevices.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.device_name);
		// A null or empty name shows the unknown-device string.
		if (TextUtils.isEmpty(device.name)) {
			name.setText(R.string.unknown_device);
		} else {
			name.setText(device.name);
		}
		((TextView) convertView.findViewById(R.id.device_address)).setText(device.bluetoothAddress);
		((TextView) convertView.findViewById(R.id.device_rssi)).setText(device.rssi + " dBm");
		return convertView;
	}
}
