/*
 * Scans for Bluetooth LE thermostats, lists them by MAC address, and connects to the one the user
 * taps. onResume builds a fresh adapter, registers this fragment as the list-builder listener and
 * the connect callback, and starts a 7-second scan; onStop unregisters both. Found devices arrive
 * through onBluetoothTempGet and onBluetoothTempConnectedGet and are merged on the UI thread. A
 * tap stops scanning, replaces the global ETGlobal.mTg channel, stores "comType" and "ble_address"
 * in ETSave, updates the shared DeviceInfo and calls connectTemp. Results come back through
 * onConnectFailed and onConnectStatusChanged, and mHandler shows the dialogs.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempListBuilder;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.TempP2PIo;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.ArrayList;

public class FragmentTempDeviceScan extends SherlockFragment implements IBack, View.OnClickListener, BluetoothTempListBuilder.BluetoothTempGetListener, BluetoothTempActionHandler.ConnectStatusChangedCallback {

	private final static String TAG = "TempHumiControlDeviceScan";
	/**
	 * Replaced with a new, empty adapter on every onResume, so the list never keeps entries across
	 * a pause.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothTempActionHandler mTempActionHandler;
	private BluetoothTempListBuilder mTempListBuilder;
	/**
	 * Shared DeviceInfo singleton whose MAC records the device most recently chosen in
	 * onItemClick; onConnectStatusChanged compares against it.
	 */
	private DeviceInfo mDeviceInfo;
	/**
	 * True from scanLeDevice(true) until scanLeDevice(false) or the timed mRunnable; drives the
	 * scan button, the menu items and the tap handler.
	 */
	private boolean mScanning = false;
	/**
	 * Delay in milliseconds before mRunnable stops the scan, here 7 seconds.
	 */
	private static final long SCAN_PERIOD = 7000;
	private ListView mBtList;
	private ProgressBar mProgBar;
	private Button mButtonScan;
	/**
	 * Set by a cast in onCreate, so the host activity must be a TempHumiControlManagerActivity or
	 * onCreate throws ClassCastException.
	 */
	private TempHumiControlManagerActivity mActivity;
	/**
	 * Set to true once a click starts a new connect attempt. It goes back to false on a click
	 * exception, on onConnectFailed, or on a "temp_status_connect" or "temp_status_disconnect"
	 * status.
	 */
	private boolean mSerialConnectFlag = false;

	/* 每个listview中的item点击事件 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View v, final int position, long id) {
			final DeviceInfo device = mLeDeviceListAdapter.getDevice(position);
			// The row's ViewHolder, attached as its tag in getView; used to change the row label
			// while connecting.
			final ViewHolder viewHolder = (ViewHolder) v.getTag();
			if (device == null) {
				return;
			}
			
			// Only one connect attempt may be pending; the flag is released by a connect or
			// disconnect status, a failure callback or an exception below.
			if(ismSerialConnectFlag()){
				Toast.makeText(getActivity(), "已经有设备在连接中，请稍后再连", Toast.LENGTH_SHORT).show();
				return;
			}			
			// Scanning is stopped before connecting; scanLeDevice(false) also cancels the pending
			// timeout and rebuilds the menu.
			if (mScanning) {
				HomeSafetyCommandHandler.getInstance().stopLeScan();
				scanLeDevice(false);
			}

            /*等待蓝牙连接操作并没有加锁*/
            try {
                /*获取ET.song的全局工具类实例化对象1*/
                if (ETGlobal.mTg != null) {
                    // The previous channel is closed and dropped before a new TempP2PIo instance
                    // is put in its place.
                    ETGlobal.mTg.close();
                    ETGlobal.mTg = null;
                }
                ETGlobal.mTg = TempP2PIo.getInstance();

                /*将COM口数据写入ETSave中*/
                ETSave.getInstance(getActivity()).put("comType", "ble");    //把com口的类型保存到ETSave当中

                /*将蓝牙地址数据写入ETSave中*/
                ETSave.getInstance(getActivity()).put("ble_address", device.getmMacAddress()); // 保存蓝牙地址

                // Picking a different MAC wipes the cached data of the shared DeviceInfo, so
                // values from the previous thermostat do not carry over; tapping the same MAC
                // keeps them.
                if (!device.getmMacAddress().equals(mDeviceInfo.getmMacAddress())) {
                    mDeviceInfo.clearCurrentDeviceInfo();
                }
                mDeviceInfo.setmMacAddress(device.getmMacAddress());
                // An unconnected device starts a connect and shows str_setting_finish; an already
                // connected one only asks for the connected list again, which comes back through
                // onBluetoothTempConnectedGet.
                if (!device.isConnecting()) {
                    viewHolder.deviceIsConnected.setText(R.string.str_setting_finish);
                    //connect  标志  开始连接后，再结束连接，才能连接 其他设备
                    setmSerialConnectFlag(true);
                    mTempActionHandler.connectTemp(device);
                } else {
                    mTempListBuilder.getBluetootTempConnectList();
                }

            } catch (Exception e) {
                // Any exception here is swallowed; releasing the flag lets a later tap try again.
                setmSerialConnectFlag(false);
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mActivity.HideButton();
		mActivity.HideRelative();
		
		// All three are singletons shared with the rest of the temperature module.
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
		mTempListBuilder = BluetoothTempListBuilder.getInstance();
		mDeviceInfo = DeviceInfo.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_temp_device_scan,
				container, false);
		mBtList = (ListView) view.findViewById(R.id.list_p2p);
		mBtList.setOnItemClickListener(mDeviceClickListener);

		mProgBar = (ProgressBar) view.findViewById(R.id.search_progress_bar);
		mButtonScan = (Button) view.findViewById(R.id.device_search_btn);
		// Toggles the scan: stops a running scan, otherwise empties the list and starts a new one.
		mButtonScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mScanning) {
					scanLeDevice(false);
				} else {
					mLeDeviceListAdapter.clear();
					mLeDeviceListAdapter.notifyDataSetChanged();
					scanLeDevice(true);
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// 注册广播
		IntentFilter rsBackfilter = new IntentFilter();
		// Registered in onStart and unregistered in onStop, so the broadcast is only handled while
		// the fragment is started.
		rsBackfilter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		getActivity().registerReceiver(mReceiver, rsBackfilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Listeners are cleared here, pairing with their registration in onResume, because every
		// callback calls getActivity() to reach the UI thread.
		mTempListBuilder.setTempGetListener(null);
		mTempActionHandler.setmConnectCallback(null);
		// 注销广播
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLeDeviceListAdapter = new LeDeviceListAdapter();

		mBtList.setAdapter(mLeDeviceListAdapter);

		// Registered after the new adapter exists, since every callback adds to or looks up in
		// mLeDeviceListAdapter.
		mTempListBuilder.setTempGetListener(this);
		mTempActionHandler.setmConnectCallback(this);
		// Each resume starts a scan automatically.
		scanLeDevice(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mScanning)
			scanLeDevice(false);
		// Empties the device list; onResume installs a new adapter anyway.
		mLeDeviceListAdapter.clear();
	}

	/* 设定menu 选择键事件 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_scan, menu);
		
		// Menu mirrors mScanning; scanLeDevice and mRunnable call invalidateOptionsMenu so this is
		// rebuilt whenever the scan state changes.
		if (!mScanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			// While scanning, the refresh item shows an indeterminate progress view instead of its
			// icon.
			menu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);
		}
	}

	/* 选择键状态触发 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Scan clears and rescans, stop ends the scan, home goes back; handled items return true,
		// others go to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_scan:
				mLeDeviceListAdapter.clear();
				mLeDeviceListAdapter.notifyDataSetChanged();
				scanLeDevice(true);
				break;
			case R.id.menu_stop:
				scanLeDevice(false);
				break;
			case android.R.id.home:
				Back();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	/* disconnect */
	public void device_disconnect(String name, String mac) {
		// Forgets the saved address, closes the global channel and then asks the action handler to
		// delete the device by name and MAC.
		ETSave.getInstance(getActivity()).clear("ble_address");		//清除保存的蓝牙地址
		
		if (ETGlobal.mTg != null) {
			try {
				// If close throws, the null assignment is skipped and mTg keeps the old reference.
				ETGlobal.mTg.close();
				ETGlobal.mTg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		mTempActionHandler.deleteTemp(name, mac);
	}

	/**
	 * Backs the ListView with DeviceInfo entries; the callers keep one entry per MAC by checking
	 * checkIsExists before addDevice.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<DeviceInfo> mLeDevices;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<DeviceInfo>();
			mInflator = getActivity().getLayoutInflater();
		}

		public void addDevice(DeviceInfo deviceInfo) {
			// contains relies on DeviceInfo.equals, so MAC uniqueness comes from the callers'
			// checks rather than from this line.
			if (!mLeDevices.contains(deviceInfo)) {
				mLeDevices.add(deviceInfo);
			}
		}

		/**
		 * Linear search that returns the first entry with the given MAC, or null when none
		 * matches.
		 */
		public DeviceInfo findDevice(String mac) {
			for (DeviceInfo deviceInfo : mLeDevices) {
				if (deviceInfo.getmMacAddress().equals(mac)) {
					return deviceInfo;
				}
			}
			return null;
		}
		
		/**
		 * Same MAC match as findDevice, returned as a boolean.
		 */
		public boolean checkIsExists(String mac) {
			for (DeviceInfo deviceInfo : mLeDevices) {
				if (deviceInfo.getmMacAddress().equals(mac)) {
					return true;
				}
			}
			return false;
		}

		public DeviceInfo getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is just the position, so it changes when entries are cleared and re-added.
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(
						 R.layout.fragment_scan_list_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.deviceIsConnected = (TextView) view
						.findViewById(R.id.device_isconnected);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				viewHolder.deviceRssi = (TextView) view
						.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			DeviceInfo device = mLeDevices.get(i);
			// Name priority: the name TempSyncManager holds for this MAC, then the advertised
			// device name, then the unknown_device string when that is null or empty.
			String deviceName = TempSyncManager.getInstance(mActivity).getNameByMAC(device.getmMacAddress());
			if (deviceName == null) {
				deviceName = device.getmDeviceName();
				if (deviceName != null && deviceName.length() > 0)
					viewHolder.deviceName.setText(deviceName);
				else
					viewHolder.deviceName.setText(R.string.unknown_device);
			} else {
				viewHolder.deviceName.setText(deviceName);
			}

			// Connected devices get the device_isconnected label; others get an empty label,
			// overwriting any text left by a recycled row or by onItemClick.
			if(device.isConnecting()){
			    viewHolder.deviceIsConnected.setText(R.string.device_isconnected);
			}else{
				viewHolder.deviceIsConnected.setText("");
			}
			viewHolder.deviceAddress.setText(device.getmMacAddress());
			// The RSSI field is always blanked.
			viewHolder.deviceRssi.setText("");
			return view;
		}
	}

	/**
	 * Row view cache, stored as each row's tag and read both by getView and by onItemClick.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceIsConnected;
		TextView deviceRssi;
	}

	public boolean ismSerialConnectFlag() {

		return mSerialConnectFlag;
	}

	public void setmSerialConnectFlag(boolean mSerialConnectFlag) {
		this.mSerialConnectFlag = mSerialConnectFlag;
	}

	// 定时停止扫描
	Runnable mRunnable = new Runnable() {
		// Timed end of a scan, posted by scanLeDevice(true) and removed by scanLeDevice(false).
		@Override
		public void run() {
			mScanning = false;
			HomeSafetyCommandHandler.getInstance().stopLeScan();
			// The fragment may be detached when the delay expires, so the menu is only rebuilt
			// while an activity is present.
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
			refreshButtonScan(mScanning);
		}
	};

	@SuppressLint({ "HandlerLeak", "InflateParams" })
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				final String name = bundle.getString("NAME");
				final String mac = bundle.getString("MAC");
				
				 LayoutInflater inflater = LayoutInflater.from(getActivity());
			     final View mView = inflater.inflate(R.layout.device_disconnect, null);
			     TextView mTextName = (TextView) mView.findViewById(R.id.text_name);
			     TextView mTextMac = (TextView) mView.findViewById(R.id.text_mac);
			     mTextName.setText("设备名："+name);
			     mTextMac.setText("设备地址："+mac);
				
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.device_disconnect).setView(mView)
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface dialog,int which) {
					
							}
						})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											int which) {
										// Only the confirm button disconnects; the cancel button
										// just closes the dialog.
										device_disconnect(name,mac);
									}
								}).create();
				alertDialog.show();

				break;
				
			case 2:
				LayoutInflater inflaters = LayoutInflater.from(getActivity());
				final View mView2 = inflaters.inflate(R.layout.device_connect_failed, null);		     
				TextView connect_failed = (TextView) mView2.findViewById(R.id.connect_failed);
				connect_failed.setText("温控器连接失败，请检查温控器后重试");
				
				// Light-themed dialog with a single back button that only closes it.
				AlertDialog aDialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
									  .setIcon(R.drawable.ic_launcher)
									  .setTitle("连接失败").setView(mView2)
									  .setPositiveButton(R.string.str_other_back,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog,
																	int which) {
												}
											}).create();
				aDialog.show();

				break;
			}
		}
	};
	private void scanLeDevice(final boolean enable) {

		// The button and progress bar are updated first, then the scan is started or stopped.
		refreshButtonScan(enable);
		if (enable) {
			// Repeated enable calls post extra timeouts; removeCallbacks in the disable branch
			// removes all pending posts of mRunnable.
			mHandler.postDelayed(mRunnable, SCAN_PERIOD);
			mScanning = true;
			HomeSafetyCommandHandler.getInstance().startLeScan();

		} else {
			mHandler.removeCallbacks(mRunnable);
			mScanning = false;
			HomeSafetyCommandHandler.getInstance().stopLeScan();
		}
		getActivity().invalidateOptionsMenu();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receiving this action sends the user back to the device manager screen.
			if (intent.getAction().equals(
					"ET.SONG.BROADCAST.APP.HXD.RSBACK")) {
				Back();
			}
		}
	};

	@Override
	public void Back() {
		// Stops the scan and its timeout before the fragment is replaced.
		if (mScanning) {
			scanLeDevice(false);
		}
		FragmentTransaction transaction = mActivity.getSupportFragmentManager()
				.beginTransaction();
		FragmentTempDeviceManager fragmentDeviceManager = new FragmentTempDeviceManager();
		// Replaces this fragment with a new FragmentTempDeviceManager without adding it to the
		// back stack.
		transaction.replace(R.id.temp_fragment_container, fragmentDeviceManager);
		transaction.commit();

	}

	private void refreshButtonScan(final boolean enable) {
		// runOnUiThread runs at once when already on the UI thread and otherwise posts, so callers
		// on any thread can use this.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enable) {
					showProgressBar();
					mButtonScan.setText(getResources()
							.getString(R.string.menu_stop));
				} else {
					hideProgressBar();
					mButtonScan.setText(getResources().getString(
							R.string.menu_scan));
				}
			}
		});
	}

	public void showProgressBar() {
		mProgBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgBar.setVisibility(View.GONE);
	}

	@Override
	public void onBluetoothTempGet(final ArrayList<DeviceInfo> deviceList) {
				// Devices are merged on the UI thread because the adapter and ListView may only be
				// changed there; entries whose MAC is already listed are skipped.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (DeviceInfo deviceInfo : deviceList) {
							ALog.i(TAG, "add mac:" + deviceInfo.getmMacAddress());
							if (!mLeDeviceListAdapter.checkIsExists(deviceInfo.getmMacAddress())) {
								mLeDeviceListAdapter.addDevice(deviceInfo);
								mLeDeviceListAdapter.notifyDataSetChanged();
							}
						}						
					}
				});
	}

	@Override
	public void onBluetoothTempConnectedGet(
			final ArrayList<DeviceInfo> deviceList) {
		// Connected devices go through the same MAC-deduplicated merge into the same list as
		// scanned ones.
		getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				for (DeviceInfo deviceInfo : deviceList) {
					ALog.i(TAG, "add mac:" + deviceInfo.getmMacAddress());
					if (!mLeDeviceListAdapter.checkIsExists(deviceInfo.getmMacAddress())) {
						mLeDeviceListAdapter.addDevice(deviceInfo);
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			}
		});		
	}

	@Override
	public void onConnectFailed(final String mac) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ALog.i(TAG, "add mac:" + mac);
				// The connect flag is always released. Only a failure for a listed MAC resets the
				// entry and shows the failure dialog.
				setmSerialConnectFlag(false);
				if (mLeDeviceListAdapter.checkIsExists(mac)) {
					DeviceInfo device = mLeDeviceListAdapter.findDevice(mac);
					device.setConnecting(false);
					mLeDeviceListAdapter.notifyDataSetChanged();
					
					// Failure dialog is shown through the handler as message 2.
					mHandler.sendEmptyMessage(2);	
				}
			}
		});
	}

	@Override
	public void onConnectStatusChanged(final String status, final String mac) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ALog.i(TAG, "add mac:" + mac);
				// A connect or disconnect status releases the connect flag, even for a MAC that
				// is not listed.
				if (status.equals("temp_status_connect")
						|| status.equals("temp_status_disconnect")) {
					setmSerialConnectFlag(false);
				}
				if (mLeDeviceListAdapter.checkIsExists(mac)) {
					DeviceInfo device = mLeDeviceListAdapter.findDevice(mac);
					if (device != null) {
						// "temp_status_connect" marks the entry and releases the flag. User info
						// is saved only when the MAC matches the selected device.
						// "temp_status_disconnect" unmarks it. Any other status just
						// refreshes the list.
						if (status.equals("temp_status_connect")) {
							device.setConnecting(true);
							setmSerialConnectFlag(false);
							if (device.getmMacAddress().equals(mDeviceInfo.getmMacAddress())) {
								TempSyncManager.getInstance(mActivity).addTempInfo(device);
							}								
						} else if (status.equals("temp_status_disconnect")) {
							device.setConnecting(false);
						}
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			}
		});			
	}
}
