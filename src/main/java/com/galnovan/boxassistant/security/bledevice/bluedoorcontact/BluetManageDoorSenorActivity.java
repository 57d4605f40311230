/*
 * Shows the door sensors bound to the signed-in account's house, lets the user connect, rename or
 * delete each one, and keeps each row's connection, battery and latest-event state current. On
 * resume it registers with the Bluetooth door handler and either renders the upload manager's
 * cached devices or asks it to query all sensors. On pause it unregisters and releases the door
 * module. Every callback, whether from the handler or the manager, ends in a rewrite of the shared
 * allBondDevice map on the UI thread followed by an adapter refresh. Rename and delete go through
 * the manager's operateDevice, and connect failures reach the UI through a static Handler.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.DoorBatteryView;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeDataLoader;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IDeviceOperateManagerListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util.NameMappingUtil;
import com.galnovan.boxassistant.utils.BitmapTools;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Implements both Bluetooth handler callback interfaces and the manager listener, so one instance
 * receives connection events, command replies, battery reports and cloud operation results.
 */
public class BluetManageDoorSenorActivity extends Activity implements
			BluetoothDoorActionHandler.DoorStatusChangedCallback, BluetoothDoorActionHandler.DoorActionResultCallback, IDeviceOperateManagerListener {

	/**
	 * The order matters: showOperateDialog treats index 0 as rename and any other index as delete.
	 */
	private String[] operItem = { "重命名", "删除" };
	
	/**
	 * Charging status codes as reported to onBattery; NO_CHARGE is the only one whose reported
	 * level is shown as is.
	 */
	private static final int CHARING = 1;
	private static final int CHARING_COMPLETE = 2;
	private static final int NO_CHARGE = 0;
	private TextView addDeviceTxt;
	private ImageView addNewDevice;
	private ObjectAnimator bleAnim;
	private ImageView setBtn;
	private ImageView back_btn;
	/**
	 * Keyed by MAC address. The adapter and all click handlers use valueAt(position), so row order
	 * follows the map's internal index order, not the order of insertion. refreshUI replaces the
	 * whole content, and the status callbacks update single entries.
	 */
	ArrayMap<String, DoorDevice> allBondDevice = new ArrayMap<String, DoorDevice>();
	private SwipeMenuListView myListView;
	private DeviceListViewAdpter listViewAdapter;
	private BluetoothDoorActionHandler mDoorActionHandler; // 设备操作管理器
	private UploadDoorInfoManager deviceManager = null;
	private String showMessage;
	private RelativeLayout loadingDevice;
	/**
	 * Makes sure an empty device list opens the search screen automatically only once for each
	 * activity instance.
	 */
	private boolean isFirstEnter = true; // 第一次进入标志
	private SafeDataLoader mDataLoader;
	/**
	 * Static and reassigned in each onCreate, so onActionResultFail always posts to the handler of
	 * the most recently created instance.
	 */
	private static Handler handler;
	/**
	 * Message codes for the handler, one for each try-connect failure result that
	 * onActionResultFail recognises.
	 */
	private static final int MSG_TRY_DISCONNECT = 1;
	private static final int MSG_CONNECT_TIME_OUT = 2;
	private static final int MSG_CONNECT_HOURSEID_ERROR = 3;

	 /**
	  * The connect image is tagged with its row holder in getView, and the holder's sDevice is
	  * rebound on every bind, so a click on a recycled row connects the device the row currently
	  * shows. The current house id is passed as a string.
	  */
	 private View.OnClickListener onConnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 DeviceListViewAdpter.ListItemView holder = (DeviceListViewAdpter.ListItemView) v.getTag();
			 if(holder != null && holder.sDevice != null)
			 {
				 if(!holder.sDevice.isConnected())
				 {
					 // Concatenating with an empty string turns the numeric house id into the
					 // String that connectDoor takes.
					 mDoorActionHandler.connectDoor(holder.sDevice, "" +UserAccountManager.getInstance().getAccount().getCurrentHouse().id);
				 }
				 else
				 {
					 showToast("已经连接");
				 }
			 }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_TRANSLUCENT_STATUS exists only from KitKat on, so older versions keep the opaque
		// status bar and only get the tint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			// 透明状态栏
			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}
		
		//设置状态栏颜色
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		setContentView(R.layout.door_manager_device_list_layout);
		
		mDataLoader = new SafeDataLoader(this);
		// The shared manager singleton; every call later casts it to UploadDoorDeviceInfoManager
		// to reach getDevices, isNeedLoad and operateDevice.
		deviceManager = UploadDoorDeviceInfoManager.getInstance();
		addDeviceTxt = (TextView) findViewById(R.id.door_device_add_txt);
		addNewDevice = (ImageView) findViewById(R.id.door_device_list_add_btn);
		setBtn = (ImageView) findViewById(R.id.door_manage_device_head_menu_img);
		loadingDevice = (RelativeLayout) findViewById(R.id.door_devices_loading_lay);
		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ALog.i("on click menu");
				Intent intent = new Intent(BluetManageDoorSenorActivity.this,
						BluetDoorSettingActivity.class);
				startActivity(intent);
			}
		});
		// The settings button is wired but hidden, so its listener can't fire while the view stays
		// GONE.
		setBtn.setVisibility(View.GONE);
		// Only the instance is taken here; the callbacks are registered in onResume and removed in
		// onPause.
		mDoorActionHandler = BluetoothDoorActionHandler.getInstance();
		addNewDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding a device needs a non-null, non-empty login account, fewer than 7 bound
				// devices and a connected set-top box, checked in that order. For example, with 7
				// entries the limit toast appears before the box is even checked.
				if (CloudCommunicateManager.getInstance().currentLoginAccount() == null
						|| CloudCommunicateManager.getInstance()
								.currentLoginAccount().equals("")) {
					Toast.makeText(BluetManageDoorSenorActivity.this,
							"您需登录账号号才能添加管理设备哦", Toast.LENGTH_SHORT).show();
				} else {
					if (allBondDevice != null && allBondDevice.size() >= 7) {
						Toast.makeText(BluetManageDoorSenorActivity.this,
								"您当前权限最大只能添加7个设备", Toast.LENGTH_SHORT).show();
					} else {
						BoxInfo cbox = ConnectionManager.getInstance()
								.getTarget();
						if (cbox == null) {
							Toast.makeText(BluetManageDoorSenorActivity.this,
									"您目前未连接机顶盒", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(
									BluetManageDoorSenorActivity.this,
									BLuetDoorListActivity.class);
							BluetManageDoorSenorActivity.this
									.startActivity(intent);
						}
					}
				}
			}
		});
		back_btn = (ImageView) findViewById(R.id.door_manage_device_head_back_img);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listViewAdapter = new DeviceListViewAdpter(this);
		myListView = (SwipeMenuListView) findViewById(R.id.door_devices_list);
		myListView.setAdapter(listViewAdapter);
		// Must run after myListView is assigned above, because it installs the swipe menu and the
		// click listeners on it.
		setListViewEvent();
		
		// The handler is static and is created again for each activity instance. It is built on the main
		// thread here, so failures reported from any thread are shown through the main looper.
		{
		    handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					int what = msg.what;
					switch(what)
					{
					// A device the box can't find is reported, and then the search list is opened
					// so the user can search again.
					case MSG_TRY_DISCONNECT:
						showToast("当前机顶盒端没有搜到该设备，请重新搜索后点击连接");
						Intent intent = new Intent(BluetManageDoorSenorActivity.this,
								BLuetDoorListActivity.class);
						BluetManageDoorSenorActivity.this
								.startActivity(intent);
						
						
						break;
					case MSG_CONNECT_TIME_OUT:
						showToast("连接超时了，请查看门磁是否正常，请重新搜索后点击连接");
						break;
					case MSG_CONNECT_HOURSEID_ERROR:
						ALog.i("房子信息没有获取到");
						showToast("很抱歉连接失败，请检查您是否已经登录号后尝试重新连接");
						break;
					}
				}
			};
		}
	}	
	
	private void setListViewEvent() {
		// Builds two items for each row; their index order (0 rename, 1 delete) is what the
		// onMenuItemClick switch depends on.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
						0xCE)));
				// set item width
				openItem.setWidth(BitmapTools.dip2px(
						BluetManageDoorSenorActivity.this, 80));
				// set item height
				openItem.setHeight(0);
				// set item title
				openItem.setTitle("重命名");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(BitmapTools.dip2px(
						BluetManageDoorSenorActivity.this, 80));
				// set item height
				deleteItem.setHeight(0);
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		myListView.setMenuCreator(creator);
		myListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// Before either action, the fields the manager request needs are filled in
						// on the map's own object: kind 2, the house id, eqptType "doors" and a
						// stamp of the form "doors-" plus the MAC. A MAC of 001122334455, for
						// example, gives "doors-001122334455".
						final DoorDevice item = allBondDevice.valueAt(position);
						item.kind = 2;
						item.id = UserAccountManager.getInstance().getAccount().house.id;
						item.eqptType = "doors";
						item.stamp = item.eqptType + "-" + item.getMac();
						
						switch (index) {
						case 0:
							showNameInputDialog(item);
							break;
						case 1:
							showDelDoorDialog(item);
							break;
						default:
							break;
						}
					}
				});
		// set SwipeListener
		myListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
		
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {					//单击事件，查看设备历史事件
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(BluetManageDoorSenorActivity.this,DoorHistoryEventsActivity.class);
				// arg2 is the row position. The history screen gets a "mac" extra only when the
				// device and its MAC are known; otherwise it starts without one.
				DoorDevice mCurrentDoorDevice = allBondDevice.valueAt(arg2);
				if(mCurrentDoorDevice != null && mCurrentDoorDevice.getMac() != null)
				{
					intent.putExtra("mac", mCurrentDoorDevice.getMac());
				} 
				startActivity(intent);
			}
		});
		
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {		//长按重命名或删除
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Fills the same required fields as the swipe menu path, so either path sends an
				// identical request.
				final DoorDevice currentDoor= allBondDevice.valueAt(position);
				//设置必须字段
				currentDoor.kind = 2;
				currentDoor.id = UserAccountManager.getInstance().getAccount().house.id;
				currentDoor.eqptType = "doors";
				currentDoor.stamp = currentDoor.eqptType + "-" + currentDoor.getMac();
				
				ALog.i("###########");
				showOperateDialog(currentDoor);
				// Returning true consumes the long press.
				return true;
			}
		});
	}
	
	/**
	 * Confirming runs delDoorinfo; cancelling does nothing, and the device stays in the map.
	 */
	private void showDelDoorDialog(final DoorDevice currentDoor) {
		DialogUtil.popOkCancelAlartDialog(this,
				"1.此设备将会从您的账户下删除\r\n2.此设备下的数据将会永久删除", "请谨慎此操作",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						delDoorinfo(currentDoor);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}, null);
	}
	
	private void showOperateDialog(final DoorDevice currentDoor) 			// 显示重命名和删除对话框
	{
		new AlertDialog.Builder(this).setItems(operItem,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showNameInputDialog(currentDoor);
						} else {
							showDelDoorDialog(currentDoor);
						}
						dialog.dismiss(); // 销毁对话框
					}
				}).show();
	}
	
	/**
	 * The input view is inflated without a parent and attached with zero spacing. An empty name
	 * only shows a toast: the device name is left unchanged and no request is sent.
	 */
	private void showNameInputDialog(final DoorDevice sendDevice) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		final View view = getLayoutInflater().inflate(
				R.layout.bluetooth_light_input_name, null);
		
		EditText editText = (EditText) view.findViewById(R.id.et_name_input);
		editText.requestFocus();
		
		   
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The outer editText is not final, so the click listener looks the field up again
				// from the final view.
				EditText editText = (EditText) view
						.findViewById(R.id.et_name_input);
				Editable editable = editText.getText();
				String name = editable.toString();
				if (name == null || name.equals("")) {
					showToast("新名字不能为空哦");
				} else {
					// The new name is written to the device object held in the map before the
					// request goes out. The outcome comes back to this activity's onSendStatus
					// under the update action.
					sendDevice.setName(name);
					reName(sendDevice);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// An AlertDialog with a custom view blocks the soft keyboard by default; clearing these
		// flags and asking for a visible input state lets the keyboard open on the name field.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  
		dialog.setTitle("请输入名称");
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * 删除门磁信息
	 */
	private void delDoorinfo(final DoorDevice sendDevice) {					//删除门磁传感器
		((UploadDoorDeviceInfoManager) deviceManager).operateDevice(
				"action_remove_doorsenor",
				sendDevice, new IDeviceOperateManagerListener() {
					@Override
					public void onSendStatus(String action, int status,
							String reason, Map<String, DoorDevice> devices) {
						// On RESPONSE_FAILED the reason text is shown. On success the
						// list is rebuilt from the manager's cache first. Then the local Bluetooth
						// record is deleted, and finally the cloud history is cleared.
						if (action
								.equals("action_remove_doorsenor")) {
							// Only RESPONSE_FAILED counts as a failure here; any other status is
							// handled as a successful removal.
							if (status == UploadDoorInfoManager.RESPONSE_FAILED) {
								showMessage = reason;
							} else {
								showMessage = "移除设备成功！";
								refreshUI(
										((UploadDoorDeviceInfoManager) deviceManager)
												.getDevices(),
										((UploadDoorDeviceInfoManager) deviceManager)
												.isNeedLoad());
								// 删除本地蓝牙数据
								mDoorActionHandler.deleteDoor(sendDevice);
								// The removal date, formatted as year-month-day, and the stamp are
								// set on the device before it is handed to the cloud history
								// delete.
								SimpleDateFormat Datefmt = new SimpleDateFormat(
										"yyyy-MM-dd");
								sendDevice.beginTime = Datefmt.format(new Date());
								sendDevice.stamp = sendDevice.eqptType + "-"
										+ sendDevice.getMac();
								deleteDeviceData(sendDevice); // 删除历史记录
							}
							// The toast is shown for both outcomes, with either the server's
							// reason or the success text.
							showToast(showMessage);
						}
					}
				});
	}

	/**
	 * The cloud result only changes showMessage when the status is 1: auth 1 gives the success
	 * text and any other auth gives the check-failed text. Any other status leaves showMessage as
	 * it was.
	 */
	protected void deleteDeviceData(final DoorDevice sendDevice) { // 删除历史记录
		CloudCommunicateManager
				.getInstance()
				.deleteDeviceUploadData(UserAccountManager.getInstance().getAccount(), sendDevice, 
							new RemoteProcessListener() {
									@Override
									public void onProcessStatus(int type, int auth,int status, Object result) {
										if (status == 1) {
											if (auth == 1) {
												if (status == 1) {
													showMessage = "删除成功";
												} else {
													showMessage = "删除失败 status:"+ status;
												}
											} else {
												showMessage = "合法性校验失败";
											}
										}
									}
								});
	}

	/**
	 * Passes this activity as the listener, so the result is handled in onSendStatus under
	 * "action_update_doorsenor".
	 */
	private void reName(DoorDevice sendDevice) {
		((UploadDoorDeviceInfoManager) deviceManager).operateDevice(
				"action_update_doorsenor",
				sendDevice, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		ALog.i("");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The module right is requested on every resume and released in onPause. The status
		// callback is keyed by the class's simple name, which onPause must reuse.
		mDoorActionHandler.requestDoorModuleRight(); // 申请权限
		mDoorActionHandler.addDoorStatusChangedCallback(
				BluetManageDoorSenorActivity.class.getSimpleName(), this);// 添加蓝牙操作事件回调
		mDoorActionHandler.setDoorActionResultCallback(this);
		// With an empty cache the full query runs and its reply renders the list. Otherwise the
		// cache is rendered straight away, and the manager's need-load flag decides whether each
		// door is asked for its status.
		if (((UploadDoorDeviceInfoManager) deviceManager).getDevicesCount() <= 0) {
			ALog.i("onresume### loade");
			loadAllDevices();
		} else {
			refreshUI(((UploadDoorDeviceInfoManager) deviceManager)
					.getDevices(),
					((UploadDoorDeviceInfoManager) deviceManager).isNeedLoad());
		}
	}

	/**
	 * The query template carries only kind, house id and equipment type, with no MAC or stamp,
	 * because it asks for all sensors of the house.
	 */
	private void loadAllDevices() {
		DoorDevice device = new DoorDevice();
		device.kind = 2;
		device.id = UserAccountManager.getInstance().getAccount().house.id;
		device.eqptType = "doors";
		((UploadDoorDeviceInfoManager) deviceManager).operateDevice(
				"action_query_all_doorsenors",
				device, this);
	}

	@Override
	public void onRequestModuleSuccess() 
	{
	}
	
	@Override
	public void onActionResultFail(String action, String result, String extraData) 
	{
		// Only failures of the try-connect action are handled, and each known result maps to one
		// handler message. Any other action or result is ignored without a message.
		if(action != null && !action.equals(""))
		{
			if(action.equals("action_try_connect_door"))
			{
				if(result.equals("action_fail_no_thus_device"))
				{
					Message msg = handler.obtainMessage();
					msg.what = MSG_TRY_DISCONNECT;
					handler.sendMessage(msg);
				}
				else if(result.equals("connect_time_out"))
				{
					Message msg = handler.obtainMessage();
					msg.what = MSG_CONNECT_TIME_OUT;
					handler.sendMessage(msg);
				}
				else if(result.equals("connect_hourseid_error"))
				{
					Message msg = handler.obtainMessage();
					msg.what = MSG_CONNECT_HOURSEID_ERROR;
					handler.sendMessage(msg);
				}
			}
		}
		
	}

	@Override
	public void onDoorStatusChanged(String status, final String mac, String name) {
		ALog.i("onDoorStatusChanged mac" + mac + "status" + status);
		final DoorDevice sDevice = allBondDevice.get(mac);
		ALog.i("onDoorStatusChanged device==null"
				+ (sDevice == null ? "yes" : "no"));
		if (sDevice != null) {
			if ("door_status_disconnect".equals(status)) {
				refreshDoorsAdapter(mac, false);
			} else if ("door_status_connect".equals(status)) {
				refreshDoorsAdapter(mac, true);
				mDoorActionHandler.requestDoorStatus(sDevice);
			} else if ("door_inner_status_alarm_on".equals(status)
					|| "door_external_status_alarm_on".equals(status)
					|| "door_inner_external_status_alarm_on".equals(status)) {
				
			} else if ("door_status_people_moved".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_moved), mac, name);
			} else if ("door_status_people_voice".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_voice), mac, name);
			} else if ("door_status_openwith_people_enter".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_people_enter), mac, name);
			} else if ("door_status_open".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_open), mac, name);
			} else if ("door_status_closewith_people_leave".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_people_leave), mac, name);
			} else if ("door_status_close".equals(status)) {
				addAnRecord(getResources().getString(R.string.door_close), mac, name);
			}
		}
	}

	/**
	 * Runs on the UI thread and looks the MAC up again there, because refreshUI may have replaced
	 * the map's contents in the meantime. Any event also marks the device as connected, and the
	 * shown text is the current time, a space, then the event name.
	 */
	private void addAnRecord(final String event, final String mac, String name) {
		if (mac != null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DoorDevice sDevice = allBondDevice.get(mac);
					if (sDevice != null) {
						if (!sDevice.isConnected()) {
							sDevice.setConnected(true);
						}
						sDevice.setCurrentEvent(Utils.ConverTimeToString(new Date())
								+ " " + event);
						listViewAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		
	}

	/**
	 * Sets the connection flag on the map's object and hands that same object to the manager's
	 * cache, so a later resume that renders from the cache shows the same state.
	 */
	private void refreshDoorsAdapter(final String mac, final boolean isConnect) { 
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 更新门磁状态(已连接/未连接)
				if (allBondDevice.get(mac) != null) {
					allBondDevice.get(mac).setConnected(isConnect);
				}
				UploadDoorDeviceInfoManager.getInstance().updateDoorDevice(
						allBondDevice.get(mac));
			
				listViewAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResponseCmd(String status, final DoorDevice device) { // 门磁状态回复
		ALog.i("onResponseCmd status" + status);

		if (device != null && device.getMac() != null) 
		{ 
			if ("door_response_app_door_status".equals(status)) 
			{
				// 更新本地内存信息
				((UploadDoorDeviceInfoManager) deviceManager).updateDoorDevice(device);  
				ALog.i("onResponseCmd status gon on" + device.getBatteryLevel());
				BluetManageDoorSenorActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						 //更新内存中该门磁传感器状态
						DoorDevice sDevice = allBondDevice.get(device.getMac());
						if(sDevice != null)
						{
							String originName = sDevice.getName();
							if(originName != null)
							{
								device.setName(originName);
							}
							allBondDevice.put(device.getMac(), device);
							listViewAdapter.notifyDataSetChanged();
						}
						
					}
				});
				
			
			} 
		}
	}

	@Override
	public void onVersion(String mac, String hardWareVersion,
			String softWareVersion) {
	}

	@Override
	public void onBattery(String mac, String batteryLevel, int charingStatus) { // 跟新电量后的回调
		final DoorDevice sDevice = allBondDevice.get(mac);
		if (sDevice != null) {
			if (charingStatus == CHARING) {
				// 充电
				sDevice.setCharingStatus(CHARING);
				sDevice.setBatteryLevel("28");
			} else if (charingStatus == CHARING_COMPLETE) {
				// 充电完成
				sDevice.setCharingStatus(CHARING_COMPLETE);
				sDevice.setBatteryLevel("100");
			} else if (charingStatus == NO_CHARGE) {
				sDevice.setCharingStatus(NO_CHARGE);
				sDevice.setBatteryLevel(batteryLevel);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listViewAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Safe to call from callback threads, since the toast is always created on the UI thread.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BluetManageDoorSenorActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	

	@Override
	public void onStop() {
		super.onStop();
		ALog.i("");
	}

	@Override
	protected void onPause() {
		// Unregisters everything set up in onResume, so no callback arrives while the activity
		// isn't in the foreground.
		ALog.i("");
		super.onPause();

		// The callback key must equal the one used in onResume, otherwise the status callback is
		// not removed.
		mDoorActionHandler.removeDoorStatusChangedCallback(
				BluetManageDoorSenorActivity.class.getSimpleName(), this);
		mDoorActionHandler.setDoorActionResultCallback(null);
		mDoorActionHandler.releaseDoorModuleRight();
	}

	/**
	 * A rename fails with RESPONSE_FAILED, a query with any status but RESPONSE_SUCCESS. A successful
	 * rename re-renders from the manager's cache. A successful query renders the returned map and
	 * always requests door status.
	 */
	@Override
	public void onSendStatus(String action, int status, final String reason,
			final Map<String, DoorDevice> devices) {
		if (action
				.equals("action_update_doorsenor")) {
			if (status == UploadDoorInfoManager.RESPONSE_FAILED) {
				showMessage = reason;
			} else {
				showMessage = "更改设备名称成功！";
				refreshUI(
						((UploadDoorDeviceInfoManager) deviceManager)
								.getDevices(),
						((UploadDoorDeviceInfoManager) deviceManager)
								.isNeedLoad());
			}
			showToast(showMessage);
		} else if (action
				.equals("action_query_all_doorsenors")) {
			if (status != UploadDoorInfoManager.RESPONSE_SUCCESS) {
				showToast("查询设备失败" + reason);
			} else {
				refreshUI(devices, true);
			}
		}
	}

	/**
	 * Replaces the whole map with the given devices on the UI thread, with the view update. With
	 * requestStatus set, it asks every listed door for its status and clears the manager's
	 * need-load flag, so later resumes show the cache without querying doors again.
	 */
	private void refreshUI(final Map<String, DoorDevice> devices, boolean requestStatus) {
		BluetManageDoorSenorActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing first means devices that are no longer in the given map disappear from
				// the list.
				allBondDevice.clear();
				if (devices != null && devices.size() >= 0) {
					allBondDevice.putAll(devices);
				}
				ALog.i("allBondDevice sizee"+allBondDevice.size());
				myListView.setVisibility(View.VISIBLE);
				loadingDevice.setVisibility(View.INVISIBLE);
				ALog.i("");
				listViewAdapter.notifyDataSetChanged();
				// A non-empty result changes the add hint text. An empty one opens the search
				// screen, but only on the first render of this instance.
				if (devices.size() > 0) {
					addDeviceTxt.setText("点击继续添加门窗卫士");
				} else {
					if (isFirstEnter) {
						Intent intent = new Intent();
						intent.setClass(BluetManageDoorSenorActivity.this,
								BLuetDoorListActivity.class);
						startActivity(intent);
						isFirstEnter = false;
					}
				}
			}
		});
		ALog.i("allBondDevice size" + allBondDevice.size()
				+ (requestStatus ? "yes" : "no"));
		if (requestStatus) {

			// Iterates the given map rather than allBondDevice, because the UI runnable above may
			// not have filled the map yet when this loop runs.
			for (DoorDevice d : devices.values()) {
				mDoorActionHandler.requestDoorStatus(d);
			}
			((UploadDoorDeviceInfoManager) deviceManager).setNeedLoad(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the loader's cache so the event data cached for this screen's rows goes away with
		// the activity.
		super.onDestroy();
		if (mDataLoader != null) {
			mDataLoader.clearCache();
		}
	}
	
	/**
	 * Renders allBondDevice by index. getItem and getItemId carry no data, so the click handlers
	 * read allBondDevice.valueAt(position) directly.
	 */
	public class DeviceListViewAdpter extends BaseAdapter {
		private LayoutInflater listContainer;
		/**
		 * A scratch holder reused by getView; it always points to the holder of the row bound most
		 * recently.
		 */
		ListItemView listItemView = null;

		public DeviceListViewAdpter(Context context) {
			listContainer = LayoutInflater.from(context);
		}
		
		public DeviceListViewAdpter() {
		}

		@Override
		public int getCount() {
			return allBondDevice.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row gets a holder that is stored as the view tag and also tagged onto the
			// connect image, so onConnClickListener can reach the device. A recycled row reuses
			// that holder.
			if (convertView == null) 
			{
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.door_debicelist_item, null);
				listItemView.mName = (TextView) convertView.findViewById(R.id.item_ble_door_god_title_text);
				listItemView.mConnImg = (ImageView) convertView.findViewById(R.id.item_smart_safe_door_god_connect_img);
				listItemView.event = (TextView) convertView.findViewById(R.id.item_door_current_event_text);
				listItemView.batteryview = (DoorBatteryView) convertView.findViewById(R.id.ble_door_battery_linelay);
				listItemView.mConnImg.setOnClickListener(onConnClickListener);
				listItemView.mConnImg.setTag(listItemView);
				listItemView.mMac = (TextView) convertView.findViewById(R.id.item_ble_door_mac_text);
				convertView.setTag(listItemView);
			} 
			else 
			{
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.sDevice = allBondDevice.valueAt(position);
			if (listItemView.sDevice != null) 
			{
				listItemView.mName.setText(NameMappingUtil.mapDoorName(listItemView.sDevice));
				listItemView.mMac.setText("(" + Utils.getStringMac(listItemView.sDevice.getMac()) + ")");
				if (listItemView.sDevice.isConnected()) 
				{
					listItemView.mConnImg.setImageResource(R.drawable.safe_doorsenor_icon_on);
					if (listItemView.sDevice.getBatteryLevel() != null) 
					{
						listItemView.batteryview.setVisibility(View.VISIBLE);
						// The battery level string is parsed to an int, so "28" draws 28 along
						// with the charging status. Disconnected devices hide the battery view
						// whatever level they have.
						listItemView.batteryview.setBattery(Integer.valueOf(listItemView.sDevice.getBatteryLevel()), listItemView.sDevice.getCharingStatus());
					}
					else
					{
						listItemView.batteryview.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					listItemView.mConnImg.setImageResource(R.drawable.ic_door_connect_selector);
					listItemView.batteryview.setVisibility(View.INVISIBLE);
				}
				  // The loader fills the row's event text from this device's data.
				  mDataLoader.showDetailevent(listItemView.sDevice, listItemView.event, false);
			}
			return convertView;
		}

		/**
		 * Holds a row's views plus the device bound to it last, so that click handlers can resolve
		 * the row's device.
		 */
		public class ListItemView { // 自定义控件集合
			public TextView mName;
			public ImageView mConnImg;
			public TextView event;
			public DoorBatteryView batteryview;
			public DoorDevice sDevice;
			public TextView mMac;
		}

	}
}
