/*
 * Scans for Bluetooth door sensors, lists those worth adding, and lets the user connect to one or
 * register it with the account. onResume requests the door module and starts an LE scan.
 * onRequestModuleSuccess asks BluetoothDoorListBuilder for the door list, and onBluetoothDoorGet
 * filters it through checkoutIsExist into doorDevices, which DoorDeviceAdapter renders. A tap
 * either connects a device already held by UploadDoorDeviceInfoManager, or confirms and uploads it
 * through addUserinfo. Connection outcomes arrive as callbacks that post codes to a handler on a
 * background thread, which drives the progress HUD and can open BluetManageDoorSenorActivity.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IDeviceOperateManagerListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util.NameMappingUtil;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BLuetDoorListActivity extends Activity implements HomeSafetyCommandHandler.HomeSafetyScanListener, BluetoothDoorListBuilder.BluetoothDoorGetListener, BluetoothDoorActionHandler.DoorStatusChangedCallback,BluetoothDoorActionHandler.DoorActionResultCallback{

	/**
	 * "what" codes for the background handler built in onCreate; every case first dismisses the
	 * HUD, then shows its own state.
	 */
	private static final int MSG_CONNECT_HOURSEID_ERROR = 1;
	private static final int MSG_CONNECTING_DEVICE = 2;
	private static final int MSG_CONNECT_DEVICE_TIMOE_OUT = 4;
	private static final int MSG_CONNECT_DEVICE_ERROR = 5;
	private static final int MSG_CONNECT_DEVICE_SUCCESS = 6;
	/**
	 * Status kinds for showMessage, which picks the plain, success or error HUD call from them.
	 */
	private static final int INFO = 0x07;
	private static final int SUCCESSINFO = 0x08;
	private static final int ERRORINFO = 0x09;

	private ListView searchBleListView;
	private ImageView bleFrameExitBtn;
	private Button bleFrameSearchBtn;
	private ProgressBar msearchBar;
	private LayoutInflater mLayoutInflater;
	private BluetoothDoorListBuilder mDoorListBuilder;
	private BluetoothDoorActionHandler mDoorActionHandler;
	/**
	 * Set by searchingDevice and cleared by stopSearchingDevice; the search button toggles on it,
	 * and the scan callbacks only touch the UI while it is true.
	 */
	private boolean isScanning;
	public SVProgressHUD mShow;
	/**
	 * Each instance owns its thread and handler. onCreate creates them only when
	 * they are null, and onDestroy quits and clears them.
	 */
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	/**
	 * Holds the UploadDoorDeviceInfoManager singleton; addUserinfo casts it back to call
	 * operateDevice and insertDoorDevice.
	 */
	private UploadDoorInfoManager deviceManager = null;
	private DoorDeviceAdapter mDoorDeviceAdapter;
	/**
	 * Set by an item tap and read later by MSG_CONNECTING_DEVICE and the add callback, so it must
	 * be assigned before either message is posted.
	 */
	private DoorDevice mCurrentDoorDevice;
	/**
	 * Optional prefix for the connecting HUD: null for a plain connect, "添加设备成功！" after a
	 * successful add, or the failure reason from the server.
	 */
	private String showMessage;
	/**
	 * Keyed by MAC, since onDoorStatusChanged looks devices up by mac; the adapter reads it by
	 * position through valueAt, and its contents are only replaced on the UI thread.
	 */
	ArrayMap<String,DoorDevice> doorDevices = new ArrayMap<String,DoorDevice>();
	private int responseStatus;
	/**
	 * Parallel arrays indexed by doorIndex: the first gives the dialog labels, the second the
	 * SaveInstance keys.
	 */
	private String[] setDoorName = new String[]{"门神","窗神"};
	private String[] DoorNames = new String[]{"door_god","window_god"};
	/**
	 * Choice in the long-press dialog; reset to 0 before each dialog so it matches the item
	 * checked by default.
	 */
	private int doorIndex = 0;
	/**
	 * Filtered result of the latest onBluetoothDoorGet, copied into doorDevices on the UI thread.
	 */
	private Map<String, DoorDevice> additiveDevices = new HashMap<String, DoorDevice>();
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// On KitKat and later the status bar is made translucent so SystemBarTintManager can
		// colour it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);// 通知栏所需颜色

		mShow = new SVProgressHUD(this);
		deviceManager= UploadDoorDeviceInfoManager.getInstance();
		setContentView(R.layout.bluedoor_search_list_lay);

		msearchBar = ((ProgressBar) findViewById(R.id.searching_progressbar));
		searchBleListView = ((ListView) findViewById(R.id.door_ble_listview));
		mDoorDeviceAdapter = new DoorDeviceAdapter();
		searchBleListView.setAdapter(mDoorDeviceAdapter);

		bleFrameExitBtn = ((ImageView) findViewById(R.id.door_devicelist_head_back_img));
		bleFrameSearchBtn = ((Button) findViewById(R.id.blelists_search_btn));

		mLayoutInflater = getLayoutInflater();
		mDoorListBuilder = new BluetoothDoorListBuilder();
		mDoorActionHandler = BluetoothDoorActionHandler.getInstance();

		searchBleListView.setOnItemClickListener(doorItemClick);
		searchBleListView.setOnItemLongClickListener(doorItemLongClick);

		bleFrameExitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bleFrameSearchBtn.setOnClickListener(startScanClickListener);

		//启動消息處理线程
		if(handlerThread == null) {
			handlerThread = new HandlerThread("BluetDoorAddDeivcieThread");
			handlerThread.start();
		}

		if(handler == null){
			// The handler runs on the background looper, not the main thread, so its cases change
			// the UI only through showMessage, showToast and dissmiss, which post to the UI
			// thread.
			handler = new Handler(handlerThread.getLooper()){

				public void handleMessage(Message msg) {
					int what = msg.what;
					dissmiss();
					switch(what){
					// Success shows the HUD, opens the sensor management screen and closes this
					// list.
					case MSG_CONNECT_DEVICE_SUCCESS:
						showMessage("添加成功",SUCCESSINFO);
						Intent intent = new Intent(BLuetDoorListActivity.this,BluetManageDoorSenorActivity.class);
						startActivity(intent);
						finish();
						break;

					case MSG_CONNECT_HOURSEID_ERROR:
						ALog.i("房子信息没有获取到");
						showToast("很抱歉连接失败，请检查您是否已经登录号后尝试重新连接");
						break;

					case MSG_CONNECTING_DEVICE:
						// Drops queued duplicates of this code, so a burst of posts yields one HUD
						// update.
						removeMessages(MSG_CONNECTING_DEVICE);
						// If the device is already connected when this runs, it is treated as
						// success; otherwise the prefix is joined on, e.g. "添加设备成功！正在连接".
						if(!mCurrentDoorDevice.isConnected()){
							showMessage(showMessage == null ? "正在连接" : showMessage + "正在连接",INFO);
						}else {
							showMessage("添加成功",SUCCESSINFO);
							Intent intent2 = new Intent(BLuetDoorListActivity.this,BluetManageDoorSenorActivity.class);
							startActivity(intent2);
							finish();
						}
						break;

					case MSG_CONNECT_DEVICE_ERROR:
						removeMessages(MSG_CONNECT_DEVICE_ERROR);
						showMessage("连接失败",ERRORINFO);
						break;

					case MSG_CONNECT_DEVICE_TIMOE_OUT:
						removeMessages(MSG_CONNECT_DEVICE_TIMOE_OUT);
						showMessage("连接超时失败",ERRORINFO);

						break;
					}

				}
			};
		}
	}

	@Override
	protected void onStart() {
		// Registers the status, list, scan and action-result listeners; onStop removes the first
		// three.
		super.onStart();
		// Registered under the class's simple name, and removed under the same name in onStop.
		mDoorActionHandler.addDoorStatusChangedCallback(
				BLuetDoorListActivity.class.getSimpleName(), BLuetDoorListActivity.this);
		mDoorListBuilder.setDoorGetListener(this);
		HomeSafetyCommandHandler.getInstance().registerScanListener(BLuetDoorListActivity.this);
		mDoorActionHandler.setDoorActionResultCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with releaseDoorModuleRight in onPause; once granted, onRequestModuleSuccess
		// fetches the door list.
		mDoorActionHandler.requestDoorModuleRight();
		bleFrameSearchBtn.setText("点击停止");
		// A scan is started on every resume, not only on first launch.
		searchingDevice();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDoorActionHandler.releaseDoorModuleRight();
		ALog.i("");

		dissmiss();
	}



	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the list listener stops onBluetoothDoorGet from updating a hidden screen.
		mDoorListBuilder.setDoorGetListener(null);
		mDoorActionHandler.removeDoorStatusChangedCallback(
				BLuetDoorListActivity.class.getSimpleName(),BLuetDoorListActivity.this);
		HomeSafetyCommandHandler.getInstance().removeScanListener(BLuetDoorListActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit() stops the looper, and join() blocks the main thread until the looper has exited.
		// Only then are the fields cleared, so no message can run against a handler that
		// has been dropped.
		if(handlerThread!=null) {
			//取消线程
			handlerThread.quit();
			//等待handlerThread完成
			try {
				handlerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handlerThread = null;
			handler = null;
		}
	}

	private View.OnClickListener startScanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The one button stops an active scan or starts a new one.
			if(isScanning){
				stopSearchingDevice();
			}else {
				searchingDevice();
			}
		}
	};
	/**
	 * The flag and UI are set before startLeScan, so onLeScanStart finds isScanning already true.
	 */
	private void searchingDevice(){
		isScanning = true;
		bleFrameSearchBtn.setText("点击停止");
		msearchBar.setVisibility(View.VISIBLE);
		HomeSafetyCommandHandler.getInstance().startLeScan();
	}

	private void stopSearchingDevice(){
		HomeSafetyCommandHandler.getInstance().stopLeScan();
		isScanning = false;
		bleFrameSearchBtn.setText("开始搜索");
		msearchBar.setVisibility(View.GONE);
	}

	/**
	 * Builds a new DoorDevice for upload with the scanned MAC and name, kind 2, the account's
	 * house id and eqptType "doors"; the stamp is eqptType, a hyphen and the MAC.
	 */
	private void addDevicestoServer(DoorDevice mDoorDevice){
		DoorDevice sendDevice = new DoorDevice();
		sendDevice.setMac(mDoorDevice.getMac());
		sendDevice.setName(mDoorDevice.getName());
		sendDevice.kind = 2;
		// Reads the house through the current account with no null check, so an account and house
		// must be present.
		sendDevice.id = UserAccountManager.getInstance().getAccount().house.id;
		sendDevice.eqptType = "doors";
		sendDevice.stamp = sendDevice.eqptType + "-" + mDoorDevice.getMac();
		addUserinfo(sendDevice);
	}

	private AdapterView.OnItemClickListener doorItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
			// Scanning is stopped before any connect or add.
			stopSearchingDevice();
			// The view's tag is the DoorItemHolder from getView, carrying the device bound to that
			// row.
			DoorItemHolder mDoorHolder = (DoorItemHolder)paramView.getTag();
			if(mDoorHolder != null && mDoorHolder.mDoorDevice != null){
				mCurrentDoorDevice = mDoorHolder.mDoorDevice;
				if(mCurrentDoorDevice!=null){
					// A device the manager already holds is connected at once with the house id as
					// a string; any other is first confirmed and added to the server.
					if(onlyConnect(mCurrentDoorDevice)){
						mDoorActionHandler.connectDoor(mCurrentDoorDevice, "" + deviceManager.getHid());
						if (handler != null) {
							// Cleared so the HUD reads just "正在连接".
							showMessage = null;
							Message msg = handler.obtainMessage();
							msg.what = MSG_CONNECTING_DEVICE;
							handler.sendMessage(msg);
						}
					}else {
						String message = "您确定将此设备添加到您的账户下？";
						DialogUtil.popOkCancelDialog(BLuetDoorListActivity.this, message, "温馨提示", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reads mCurrentDoorDevice when the button is pressed, not when
								// the dialog opened.
								addDevicestoServer(mCurrentDoorDevice);
							
							}
						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}, null);
					}
				}
			}
		}

	};

	private AdapterView.OnItemLongClickListener doorItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press assigns the sensor a role, storing its MAC in SaveInstance under the
			// chosen key.
			stopSearchingDevice();
			final DoorItemHolder doorHolder = (DoorItemHolder)view.getTag();
			doorIndex = 0;
			new AlertDialog.Builder(BLuetDoorListActivity.this)
			.setTitle("请将当前门磁设置为：")
			.setSingleChoiceItems(setDoorName, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doorIndex = which;
				}
			})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For example, choosing the second item, "窗神", stores the MAC under
					// "window_god".
					SaveInstance.getInstance().putString(DoorNames[doorIndex], doorHolder.mDoorDevice.getMac());
					if(doorHolder.mDoorDevice.getName().equals(setDoorName[doorIndex])) {
						dialog.dismiss();
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}

	};

	/**
	 * getItem returns null and getItemId 0, so the click handlers take the device from the row's
	 * tag instead.
	 */
	private class DoorDeviceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return doorDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			DoorItemHolder holder = null;
			View view = arg1;
			// Holder is made once per inflated view and reused when the row is recycled.
			if(view==null){
				view = mLayoutInflater.inflate(R.layout.bluedoor_searchlist_item, null);
				holder = new DoorItemHolder();
				view.setTag(holder);
				holder.mDeviceName = (TextView) view.findViewById(R.id.blue_door_name);
				holder.mDeviceImage = (ImageView) view.findViewById(R.id.blue_door_image);
				holder.mDeviceMac = (TextView) view.findViewById(R.id.blue_door_list_mac);
				holder.mDoorStatus = (TextView) view.findViewById(R.id.blue_door_status);

			}

			holder = (DoorItemHolder) view.getTag();
			// Rows follow ArrayMap's internal order by position, not the order the devices were
			// found.
			holder.mDoorDevice = doorDevices.valueAt(arg0);
			if(holder.mDoorDevice!=null){
				holder.mDeviceName.setText(NameMappingUtil.mapDoorName(holder.mDoorDevice));
				// Shows the MAC formatted by Utils.getStringMac after a fixed "MAC" label.
				holder.mDeviceMac.setText("MAC  " + Utils.getStringMac(holder.mDoorDevice.getMac()));
				if(holder.mDoorDevice.isConnected()){
					holder.mDoorStatus.setText("(已连接)");
					holder.mDeviceImage.setImageResource(R.drawable.ble_connected);
				}else{
					holder.mDeviceImage.setImageResource(R.drawable.ble_unconnected);
					holder.mDoorStatus.setText("(未连接)");
				}

			}
			return view;
		}

	}

	private class DoorItemHolder{
		TextView mDeviceName;
		TextView mDeviceMac;
		TextView mDoorStatus;
		ImageView mDeviceImage;
		DoorDevice mDoorDevice;

	}

	/**
	 * Posted to the UI thread; it only refreshes the UI when a scan was started here, so a scan
	 * the user stopped does not redisplay the progress bar.
	 */
	@Override
	public void onLeScanStart() {

		ALog.i("");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(isScanning){
					bleFrameSearchBtn.setText("点击停止");
					msearchBar.setVisibility(View.VISIBLE);
					isScanning = true;
				}
			}
		});

	}

	/**
	 * Resets the button and progress bar when the scan ends on its own.
	 */
	@Override
	public void onLeScanStop() {

		ALog.i("");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(isScanning){
					bleFrameSearchBtn.setText("开始搜索");
					isScanning = false;
					msearchBar.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onBluetoothDoorGet(Map<String, DoorDevice> doors) {
		additiveDevices.clear();
		additiveDevices = checkoutIsExist(doors);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doorDevices.clear();
				doorDevices.putAll(additiveDevices);
				mDoorDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDoorStatusChanged(String action, String mac, String name) {

		DoorDevice device = null;

		if(doorDevices.size() > 0){
			device = doorDevices.get(mac);
		}
		ALog.i("########onDoorStatusChanged device==null" + (device == null?"yes":"no") + action);
		//刷新设备列表
		if(device != null){
			// A disconnect marks the device offline and posts the error code; a connect posts the
			// success code, which opens the management screen.
			if("door_status_disconnect".equals(action)){
				device.setConnected(false);
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_DEVICE_ERROR));
				refreshDoorsAdapter(mac);
			}else if("door_status_connect".equals(action)){
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_DEVICE_SUCCESS));
				device.setConnected(true);
				refreshDoorsAdapter(mac);
			}
			// The manager's copy is updated for any action on a listed device, including actions
			// that changed nothing.
			UploadDoorDeviceInfoManager.getInstance().updateDoorDevice(device);
		}
	}
	
	/**
	 * True when the manager already holds this MAC, meaning the device was added to the account
	 * earlier.
	 */
	private boolean onlyConnect(DoorDevice door){
		
		return UploadDoorDeviceInfoManager.getInstance().getDevices().containsKey(door.getMac());
	}
	
	/**
	 * Keeps devices the manager does not hold, plus held ones that are not connected. E.g. A
	 * unknown, B held and offline, C held and connected gives A and B.
	 */
	private Map<String, DoorDevice> checkoutIsExist(Map<String, DoorDevice> doors){
   	 Map<String, DoorDevice> tempDoor = new HashMap<String, DoorDevice>();
		Iterator<Map.Entry<String, DoorDevice>> iter = doors.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, DoorDevice> entry = iter.next();
			String key = entry.getKey();
			DoorDevice device = entry.getValue();
			if (!UploadDoorDeviceInfoManager.getInstance().getDevices().containsKey(key) || 
					(UploadDoorDeviceInfoManager.getInstance().getDevices().containsKey(key) && !device.isConnected())) {
				tempDoor.put(key, entry.getValue());
			}
		}
		return tempDoor;
	}

	@Override
	public void onResponseCmd(String action, DoorDevice device) {
		
	}

	/**
	 * Redraws the whole list on the UI thread so the connected labels built in getView follow the
	 * updated flags.
	 */
	private void refreshDoorsAdapter(final String mac){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ALog.i("#############refreshDoorsAdapter");
				if(doorDevices.size() >= 0){
					ALog.i("#############refreshDoorsAdapter");
					mDoorDeviceAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onVersion(String mac, String hardWareVersion,
			String softWareVersion) {
		
	}

	@Override
	public void onBattery(String mac, String batteryLever,
			int batteryChargingStatus) {

	}

	/**
	 * Sends "action_add_doorsenor" to the manager. On success it connects the device if needed,
	 * records it locally and posts MSG_CONNECTING_DEVICE with a success prefix.
	 */
	private void addUserinfo(final DoorDevice sendDevice) {
		((UploadDoorDeviceInfoManager)deviceManager).operateDevice("action_add_doorsenor",
					sendDevice, new IDeviceOperateManagerListener() {
					@Override
					public void onSendStatus(String actionCmd, int status, String reason, Map<String, DoorDevice> devices) {
						// Any of these five failure statuses only keeps the server's reason for
						// the toast.
						if (status == UploadDoorInfoManager.RESPONSE_FAILED || status == UploadDoorInfoManager.RESPONSE_FAILED_CONNECT_STB || 
									status == UploadDoorInfoManager.RESPONSE_FAILED_AUTH ||
									status == UploadDoorInfoManager.RESPONSE_FAILED_NET_ERROR ||
									status == UploadDoorInfoManager.RESPONSE_FAILED_PARSE_ERROR) {
							showMessage = reason;
						} else {
							if (!mCurrentDoorDevice.isConnected()) {
								mDoorActionHandler.connectDoor(mCurrentDoorDevice, "" + deviceManager.getHid());
							}
                            ((UploadDoorDeviceInfoManager)deviceManager).insertDoorDevice(mCurrentDoorDevice);
							if (handler != null) {
								showMessage = "添加设备成功！";
								Message msg = handler.obtainMessage();
								msg.what = MSG_CONNECTING_DEVICE;
								handler.sendMessage(msg);
							}
							
					}
						// The toast shows showMessage on both paths; on success with no handler it
						// keeps whatever text was set before.
						showToast(showMessage);
					}
			});
	}
	/**
	 * Posts to the UI thread and picks the HUD call from status; any other status shows nothing.
	 */
	protected void showMessage(final String msg,final int status){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(status==INFO) {
					mShow.showWithStatus(msg);
				}else if(status==SUCCESSINFO){
					mShow.showSuccessWithStatus(msg);
				}else if(status==ERRORINFO){
					mShow.showErrorWithStatus(msg);
				}
			}
		});
	}

	/**
	 * Dismisses on the UI thread because the background handler calls it before every case.
	 */
	private void dissmiss(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(mShow!=null){
					mShow.dismiss();
				}
			}
		});
	}
	private void showToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BLuetDoorListActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	public void onRequestModuleSuccess() {
		mDoorListBuilder.tryGetBluetootDoorList();
	}

	@Override
	public void onActionResultFail(String action, String result, String extraData) {
		// Returns early on a missing action or once onDestroy has cleared the handler.
		if (action == null || action.equals("") || handler == null) {
			return;
		}
		// Only a timeout or a house-id error from a connect attempt posts a message; other actions
		// and results are ignored.
		if (action.equals("action_try_connect_door")) {
			if (result.equals("connect_time_out")) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_CONNECT_DEVICE_TIMOE_OUT;
				handler.sendMessage(msg);
			} else if (result.equals("connect_hourseid_error")) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_CONNECT_HOURSEID_ERROR;
				handler.sendMessage(msg);

			}
		}
	}
}
