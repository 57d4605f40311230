/*
 * Adapter that lists bracelet devices for an Android list view, using the CopyOnWriteArrayList the
 * caller passes in rather than a copy. Each row shows the signal strength as a number and a bar
 * icon, along with the device name, its Bluetooth address, a connect icon and a match icon. Row
 * child views are cached in a Holder stored as the row's tag, so recycled rows skip the lookups.
 * Both icons get this adapter as their click listener and carry the row position as their tag.
 */
package com.galnovan.boxassistant.healthy.bracelet.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.ble.BraceletDevice;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * The initial empty list is replaced by the list given to the constructor.
	 */
	private CopyOnWriteArrayList<BraceletDevice> mDataList = new CopyOnWriteArrayList<BraceletDevice>();
	private Context mContext;
	private LayoutInflater mInflater;
	
	public DeviceAdapter(Context context, CopyOnWriteArrayList<BraceletDevice> dataList){
		
		this.mContext = context;
		this.mDataList = dataList;
		this.mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		if (position < mDataList.size()){
			return mDataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An empty list yields a null row view.
		if (mDataList.size() > 0){
			Holder holder;
			if (convertView == null){
				// Inflated without a parent, so the row's layout parameters come from the list
				// view rather than from the XML root.
				convertView = mInflater.inflate(R.layout.bracelet_device_layout, null);
				holder = new Holder();
				holder.signalView = (ImageView)convertView.findViewById(R.id.signal_pic);
				holder.rssi_data = (TextView)convertView.findViewById(R.id.rssi_data);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.mac = (TextView)convertView.findViewById(R.id.mac);
				holder.mached_flag = (ImageView)convertView.findViewById(R.id.mach_flag);
				holder.mached_flag.setOnClickListener(this);
				holder.connect_flag = (ImageView)convertView.findViewById(R.id.connect_flag);
				holder.connect_flag.setOnClickListener(this);
				convertView.setTag(holder);
			}
			else{
				holder = (Holder)convertView.getTag();
			}
			BraceletDevice device = mDataList.get(position);
			holder.rssi_data.setText(String.valueOf(device.rssi));
			this.setSignalView(holder.signalView, device.rssi);
			holder.name.setText(device.name);
			holder.mac.setText(device.btAddress);
			// Each icon's tag is refreshed on every bind, because a recycled row can now show a
			// different position.
			holder.connect_flag.setTag(new Integer(position));
			holder.mached_flag.setTag(new Integer(position));
			if (device.connected){
				holder.connect_flag.setImageResource(R.drawable.band_disconnected);
				
			}
			else{
				holder.connect_flag.setImageResource(R.drawable.band_connected);
			}
			// The match icon appears only for matched devices and is GONE otherwise, so it takes
			// no space.
			if (device.matched){
				holder.mached_flag.setImageResource(R.drawable.searchband);
				holder.mached_flag.setVisibility(View.VISIBLE);
			}
			else{
				holder.mached_flag.setVisibility(View.GONE);
			}
			return convertView;
		}
		return null;
	}
	/**
	 * Shifts RSSI by 100 and picks one of five bar icons: up to 5 gives signal0, then each 15-wide
	 * band gives one more bar, and above 50 gives signal4; for example -70 becomes 30, which gives
	 * signal2.
	 */
	private void setSignalView(ImageView img, int rssi){
		int rssi_data = 0;
		rssi_data = rssi + 100;
		if (rssi_data <= 5){
			img.setImageResource(R.drawable.icon_bt_signal0);
		}
		else if (rssi_data > 5 && rssi_data <= 20){
			img.setImageResource(R.drawable.icon_bt_signal1);
		}
		else if (rssi_data > 20 && rssi_data <= 35){
			img.setImageResource(R.drawable.icon_bt_signal2);
		}
		else if (rssi_data > 35 && rssi_data <= 50){
			img.setImageResource(R.drawable.icon_bt_signal3);
		}
		else if (rssi_data > 50){
			img.setImageResource(R.drawable.icon_bt_signal4);
		}
	}
	/**
	 * Caches a row's child views so that getView does not repeat findViewById on reused rows.
	 */
	class Holder{
		public ImageView signalView;
		public TextView rssi_data;
		public TextView name;
		public TextView mac;
		public ImageView connect_flag;
		public ImageView mached_flag;
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.connect_flag){
			
		}
		else if (v.getId() == R.id.mach_flag){
			
		}
	}

}
