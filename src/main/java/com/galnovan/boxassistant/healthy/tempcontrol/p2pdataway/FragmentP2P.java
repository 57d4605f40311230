/*
 * Shows a list of Bluetooth temperature-control devices and lets the user connect to one or
 * disconnect it. Devices arrive through onBluetoothTempGet and are added to the adapter once per
 * MAC. Tapping a row closes any open ETGlobal.mTg channel, installs the TempP2PIo singleton, saves
 * the address and asks BluetoothTempActionHandler to connect. The results come back through
 * onConnectStatusChanged and onConnectFailed, which update row state and mSerialConnectFlag on the
 * UI thread, while mHandler messages 1 and 2 show the disconnect and failure dialogs. Callbacks
 * are set in onResume and cleared in onStop, and the receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway;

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
import android.widget.ListView;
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
import com.galnovan.boxassistant.healthy.tempcontrol.main.FragmentMore;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.ArrayList;
import java.util.Iterator;

/***
 * 蓝牙温控器的扫描主页面
 * 
 */
@SuppressLint("NewApi") public class FragmentP2P extends SherlockFragment implements IBack ,View.OnClickListener,
		BluetoothTempListBuilder.BluetoothTempGetListener,
		BluetoothTempActionHandler.ConnectStatusChangedCallback 
{
	private final static String TAG = "FragmentP2P";
	
	/**
	 * Shared singletons fetched in onCreate: the action handler connects and deletes devices, and
	 * the list builder delivers discovered devices to this fragment.
	 */
	private BluetoothTempActionHandler mTempActionHandler;
	private BluetoothTempListBuilder mTempListBuilder;
	
	private ListView mBtList;
	/**
	 * True from scanLeDevice(true) until scanLeDevice(false) or mRunnable runs;
	 * onCreateOptionsMenu reads it to choose between the scan and stop items.
	 */
	private boolean mScanning;
	/**
	 * Rebuilt in every onResume and emptied in onPause, so rows never outlive a pause and are
	 * refilled by later callbacks.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	/**
	 * Shared DeviceInfo singleton holding the MAC of the last tapped device; getView compares each
	 * row against it, and TempP2PIo sends this MAC with every command.
	 */
	private DeviceInfo mDeviceInfo;
	private boolean mSerialConnectFlag = false;// 连接串口的标志位
	

	/**
	 * Milliseconds before mRunnable stops a scan on its own, so a scan started from the menu ends
	 * after 7 seconds unless stopped sooner.
	 */
	private static final long SCAN_PERIOD = 7000;

	/**
	 * Acts only on rows whose device reports isConnecting(). It passes NAME and MAC to mHandler as
	 * message 1, which asks for confirmation before device_disconnect. Returning true consumes the
	 * long press, so the item click listener does not also fire.
	 */
	private AdapterView.OnItemLongClickListener mDeviceLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int postion, long l) 
		{
			DeviceInfo _mDevice = mLeDeviceListAdapter.getDevice(postion);
			if (_mDevice.isConnecting()) 
			{
				// 如果设备在连接状态，断开当前连接
				Bundle bundle = new Bundle();
				bundle.putString("NAME", _mDevice.getmDeviceName());
				bundle.putString("MAC", _mDevice.getmMacAddress());
				Message msg = new Message(); 
				msg.setData(bundle);
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
			return true;
		}
	};

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l)
		{
			// A new connect attempt sets mSerialConnectFlag. The flag is cleared by a connect
			// or disconnect status, a connect failure, or an exception below.
			final DeviceInfo mDeviceInfoLocal = mLeDeviceListAdapter.getDevice(i);
			// The tag is the ViewHolder set in getView, so the row's status text can change at
			// once, before any connect callback arrives.
			final FragmentP2P.ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (mDeviceInfoLocal != null) 
			{
				if (ismSerialConnectFlag())
				{// 如果有其它设备正在连接，不能连接另外设备
					Toast.makeText(getActivity(), "已经有设备在连接中，请稍后再连", Toast.LENGTH_SHORT)
							.show();
				} 
				else
				{
					// 停止蓝牙扫描
					if (mScanning)
					{
						// scanLeDevice(false) also removes the pending mRunnable and refreshes the
						// menu, which a bare stopLeScan would not do.
						HomeSafetyCommandHandler.getInstance().stopLeScan();
						scanLeDevice(false);
					}
					try 
					{
						// 关闭上一个串口
						if (ETGlobal.mTg != null) 
						{
							// The old channel is closed and dropped before it is replaced, so
							// ETGlobal.mTg holds at most one open channel.
							ETGlobal.mTg.close();
							ETGlobal.mTg = null;
						}
						// 根据蓝牙类型创建连接蓝牙方法,保存最后一个蓝牙连接地址
						ETGlobal.mTg = TempP2PIo.getInstance();
						// The saved ble_address is the value that device_disconnect later clears.
						ETSave.getInstance(getActivity()).put(
								"comType", "ble");
						ETSave.getInstance(getActivity()).put("ble_address",
								mDeviceInfoLocal.getmMacAddress());
						// If the shared record holds another MAC, or none, it is cleared before
						// the new MAC is written, so data from the previous device does not carry
						// over.
						if (!mDeviceInfoLocal.getmMacAddress().equals(mDeviceInfo.getmMacAddress()))
						{
							 //如果上一次连接的地址与本次连接的不一样，需要清空上次的信息
							mDeviceInfo.clearCurrentDeviceInfo();
						}
						// Every command that TempP2PIo sends is tagged with this MAC as
						// device_mac.
						mDeviceInfo.setmMacAddress(mDeviceInfoLocal.getmMacAddress());

						if (!mDeviceInfoLocal.isConnecting()) 
						{
							// 当前设备未曾连接，新建连接
							viewHolder.deviceIsConnected
									.setText(R.string.str_setting_finish);
							//标记有串口连接
							setmSerialConnectFlag(true);
							// Asynchronous: the outcome arrives later through
							// onConnectStatusChanged or onConnectFailed, and until then the set
							// flag blocks taps on other rows.
							mTempActionHandler.connectTemp(mDeviceInfoLocal);
						}
						else
						{
							// 当前设备已经连接，进入下一步
							mTempListBuilder.getBluetootTempConnectList();
						}
					} catch (Exception e) 
					{
						// Releasing the flag here keeps a failed setup from blocking every later
						// tap with the toast.
						setmSerialConnectFlag(false);
					}
				}
			}
		}
	};

	@Override
	@SuppressLint("InlinedApi") public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
		mTempListBuilder = BluetoothTempListBuilder.getInstance();
		mDeviceInfo = DeviceInfo.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_p2p, container, false);
		mBtList = (ListView) view.findViewById(R.id.list_p2p);
		mBtList.setOnItemClickListener(mDeviceClickListener);
		mBtList.setOnItemLongClickListener(mDeviceLongClickListener);
		return view;
	}

	/**
	 * The receiver registered here must be unregistered in onStop. Its only action,
	 * "ET.SONG.BROADCAST.APP.HXD.RSBACK", makes the fragment navigate Back().
	 */
	@Override
	public void onStart() {
		super.onStart();

		// 注册接收返回广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		getActivity().registerReceiver(mReceiver, filter);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		// 加载蓝牙设备连接列表
		mTempListBuilder.getTempConnectList();
	}

	/**
	 * Both listeners are set after the new adapter exists, because the callbacks write into
	 * mLeDeviceListAdapter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 初始化显示列表
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		mBtList.setAdapter(mLeDeviceListAdapter);
		// 设置蓝牙读取温控器的回调
		mTempListBuilder.setTempGetListener(this); 
		mTempActionHandler.setmConnectCallback(this);
	}

	/**
	 * Clearing both listeners stops callbacks from reaching a stopped fragment. Unregistering here
	 * pairs with the registration in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// 移除回调
		mTempListBuilder.setTempGetListener(null);
		mTempActionHandler.setmConnectCallback(null);
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Stopping the scan removes the delayed mRunnable, and clearing the adapter empties the list
	 * that onResume then replaces.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mScanning)
		{
			scanLeDevice(false);
		}
		mLeDeviceListAdapter.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This is rebuilt whenever scanLeDevice or mRunnable calls invalidateOptionsMenu. While
	 * scanning, stop shows with a progress view on refresh; otherwise only scan shows.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_scan, menu);
		if (!mScanning)
		{
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		}
		else
		{
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Scan empties the list first, so only devices reported after the new scan starts are shown.
	 * Home goes to the same Back() that the broadcast triggers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				Back();
				break;
			case R.id.menu_scan:
				mLeDeviceListAdapter.clear();
				mLeDeviceListAdapter.notifyDataSetChanged();
				scanLeDevice(true);
				break;
			case R.id.menu_stop:
				scanLeDevice(false);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override public void onClick(View v) 
	{
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Clears the saved address and closes the channel, then asks the action handler to delete the
	 * device. An exception from close is printed, and deleteTemp still runs.
	 */
	public void device_disconnect(final String _name,final String _mac) 
	{
		ETSave.getInstance(getActivity()).clear("ble_address");
		if (ETGlobal.mTg != null)
		{
			try 
			{
				ETGlobal.mTg.close();
				ETGlobal.mTg = null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mTempActionHandler.deleteTemp(_name,_mac);
	}

	/**
	 * Each start posts one mRunnable delayed by SCAN_PERIOD, and each stop removes it, so an old
	 * timer cannot end a later scan early. Either way the menu is rebuilt to match mScanning.
	 */
	private void scanLeDevice(final boolean enable) 
	{
		if (enable)
		{
			mHandler.postDelayed(mRunnable, SCAN_PERIOD);
			mScanning = true;
			HomeSafetyCommandHandler.getInstance().startLeScan();
		} else
		{
			mHandler.removeCallbacks(mRunnable);
			mScanning = false;
			HomeSafetyCommandHandler.getInstance().stopLeScan();
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Replaces the container with a new FragmentMore and adds the change to the back stack, so
	 * system back returns to this list.
	 */
	@Override
	public void Back() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		FragmentMore fragmenMore = new FragmentMore();
		transaction.addToBackStack(null);
		transaction.replace(R.id.fragment_container, fragmenMore); 
		transaction.commit(); 
	}

	@Override
	public void onBluetoothTempConnectedGet(final ArrayList<DeviceInfo> deviceList) 
	{
	}

	/**
	 * The list work is posted to the UI thread because the adapter and ListView must change there.
	 * A MAC already listed is skipped, so a batch with the same MAC twice adds one row.
	 */
	@Override
	public void onBluetoothTempGet(final ArrayList<DeviceInfo> deviceList) 
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				for (DeviceInfo _deviceInfo : deviceList)
				{
					ALog.i("FragmentP2P","add mac:" + _deviceInfo.getmMacAddress());
					if (!mLeDeviceListAdapter.checkIsExists(_deviceInfo.getmMacAddress())) 
					{
						mLeDeviceListAdapter.addDevice(_deviceInfo);
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onConnectStatusChanged(final String status,
			final String remoteMacAddress) {
		// Posted to the UI thread for the same reason as onBluetoothTempGet: the flag and adapter
		// are also changed by click handlers there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ALog.i("FragmentP2P", "add mac:" + remoteMacAddress);
				// A connect or disconnect status clears the connect flag. Otherwise, status for a
				// MAC not in the list is ignored. A status other than connect or disconnect only
				// refreshes the list.
				if (status.equals("temp_status_connect")
						|| status.equals("temp_status_disconnect"))
				{
					setmSerialConnectFlag(false);
				}
				if (mLeDeviceListAdapter.checkIsExists(remoteMacAddress)) 
				{
					DeviceInfo _deviceInfo = mLeDeviceListAdapter
							.findDevice(remoteMacAddress);
					if (status.equals("temp_status_connect")) 
					{
						// 连接成功
						_deviceInfo.setConnecting(true);
						setmSerialConnectFlag(false);
					} else if (status
							.equals("temp_status_disconnect")) 
					{
						// 连接断开,更新列表项状态
						_deviceInfo.setConnecting(false);
					}
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override public void onConnectFailed(final String remoteMacAddress) 
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override public void run() 
			{
				ALog.i("FragmentP2P", "add mac:" + remoteMacAddress);
				// The flag is always reset. The failure dialog is shown only when the failing MAC
				// is in the list.
				setmSerialConnectFlag(false);
				if (mLeDeviceListAdapter.checkIsExists(remoteMacAddress)) 
				{
					DeviceInfo _deviceInfo = mLeDeviceListAdapter.findDevice(remoteMacAddress);
					_deviceInfo.setConnecting(false);
					mLeDeviceListAdapter.notifyDataSetChanged();
					// Message 2 shows the connect-failed dialog through mHandler.
					mHandler.sendEmptyMessage(2);
				}
			}
		});
	}

	// Adapter for holding devices found through scanning.
	private class LeDeviceListAdapter extends BaseAdapter {
		/**
		 * Row data in display order; a position from the ListView indexes it directly in getDevice
		 * and getView.
		 */
		private ArrayList<DeviceInfo> mLeDevices;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<DeviceInfo>();
			mInflator = getActivity().getLayoutInflater();
		}

		/**
		 * contains relies on DeviceInfo's own equals, so onBluetoothTempGet also checks by MAC
		 * with checkIsExists before adding.
		 */
		public void addDevice(DeviceInfo device) {
			if (!mLeDevices.contains(device))
				mLeDevices.add(device);
		}

		/**
		 * Returns the first row whose MAC matches, or null when none does.
		 */
		public DeviceInfo findDevice(String macAddress) {
			DeviceInfo detail = null;
			Iterator<DeviceInfo> iterator = mLeDevices.iterator(); 
			while (iterator.hasNext())
			{
				detail = iterator.next();
				if (detail.getmMacAddress().equals(macAddress))
					return detail;
			}
			detail = null;
			return detail;
		}

		public boolean checkIsExists(String macAddress) 
		{
			for (DeviceInfo deviceInfo : mLeDevices)
			{
				if (deviceInfo.getmMacAddress().equals(macAddress))
					 return true;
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
			return i;
		}

		/**
		 * Rows reuse their views through the ViewHolder tag. A connecting device whose MAC matches
		 * the shared mDeviceInfo shows device_isconnecting and copies its RSSI, another connecting
		 * device shows device_isconnected, and a device that is not connecting shows blank. The
		 * RSSI text is always left empty.
		 */
		@SuppressLint("InflateParams") @Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			FragmentP2P.ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new FragmentP2P.ViewHolder();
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
				viewHolder = (FragmentP2P.ViewHolder) view.getTag();
			}

			DeviceInfo device = mLeDevices.get(i);
			final String deviceName = device.getmDeviceName();
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			if (device.isConnecting()) {
				if (device.getmMacAddress().equals(
						mDeviceInfo.getmMacAddress())) {
					viewHolder.deviceIsConnected
							.setText(R.string.device_isconnecting);
					device.setmRssi(mDeviceInfo.getmRssi());
				} else {
					viewHolder.deviceIsConnected
							.setText(R.string.device_isconnected);
				}

			} else
				viewHolder.deviceIsConnected.setText("");
			viewHolder.deviceAddress.setText(device.getmMacAddress());
			viewHolder.deviceRssi.setText("");
			return view;
		}
	}

	/**
	 * Runs on the looper of the thread that builds the fragment. Message 1 brings NAME and MAC
	 * from the long-click and shows a disconnect confirmation. Message 2 shows the connect-failed
	 * dialog. Other values are ignored.
	 */
	@SuppressLint({ "HandlerLeak","InflateParams" }) Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case 1: 
				{
					Bundle bundle = msg.getData();
					final String name = bundle.getString("NAME");
					final String mac = bundle.getString("MAC");
					View mView = LayoutInflater.from(getActivity()).inflate(
							R.layout.device_disconnect, null);
					TextView mTextName = (TextView)mView.findViewById(R.id.text_name);
					TextView mTextMac  = (TextView)mView.findViewById(R.id.text_mac);
					mTextName.setText("设备名："+name);
					mTextMac.setText("设备地址："+mac);
					AlertDialog alertDialog = new AlertDialog.Builder(
							getActivity())
							.setIcon(R.drawable.ic_launcher)
							.setTitle(R.string.device_disconnect)
							.setView(mView)
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The names are captured from the message bundle, so
											// the device that was long-pressed is the one
											// disconnected even if the list changes meanwhile.
											device_disconnect(name,mac);
										}
									}).create();
					alertDialog.show();
					break;
				}
			case 2:
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.device_connect_failed, null);
				TextView disconnect_failed = (TextView)view.findViewById(R.id.connect_failed);
				disconnect_failed.setText("温控器连接失败，请检查温控器后重试");
				AlertDialog aDialog = new AlertDialog.Builder(getActivity()).
						        setIcon(R.drawable.ic_launcher).
						        setTitle("连接失败").
						        setView(view).
						        setPositiveButton(R.string.str_other_back,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).
						        create();
						    aDialog.show();
				break;
			default:

				break;
			}
    	}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The action is checked again, though the filter in onStart registers only this one.
			if (intent.getAction().equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) 
			{
				Back();
			}
		}
	};
	
	/***
	 * 停止搜索的任务
	 */
	Runnable mRunnable = new Runnable() 
	{
		// Runs SCAN_PERIOD after a scan starts, perhaps after the fragment has detached, which is
		// why getActivity is checked before refreshing the menu.
		@Override public void run() 
		{
			mScanning = false;
			HomeSafetyCommandHandler.getInstance().stopLeScan();
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
		}
	};

	/**
	 * Views of one row, found once and stored as the row's tag so that getView and the click
	 * listener reuse them.
	 */
	static class ViewHolder 
	{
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
	

}
