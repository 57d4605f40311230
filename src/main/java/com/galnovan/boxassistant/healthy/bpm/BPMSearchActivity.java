/*
 * Scans for BLE blood pressure monitors, lists them, connects to the one the user taps and then
 * moves to MainActivity or the firmware update screen. BLE callbacks arrive through
 * OnDeviceDiscoverListener and mBleListener and are turned into messages on mHandler, so list and
 * dialog changes run on the main thread. onResume restarts scanning and arms a 15 second timer;
 * when it fires with an empty list and stored readings exist, the user is sent to the main window.
 * Android 18 or newer and BLE hardware are required; otherwise onCreate redirects or exits.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.ble.BleService;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;
import com.galnovan.boxassistant.healthy.bpm.ble.OnBleListener;
import com.galnovan.boxassistant.healthy.bpm.updateFw.UpdateFwActivity;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.widget.MyDialogFragment;

import java.util.ArrayList;

public class BPMSearchActivity extends Activity implements
		OnDeviceDiscoverListener {
	// ====DATA=====//
	// 是否已经开启搜索
	private boolean mScanning;
	// 蓝牙
	private BluetoothLeClass mBle;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private ListView mDiscoverListView;
	private LocalDatabaseManager mLocalDataManager;
	// ====DISPLAY===//

	private TextView Title;
	private TextView mVersion;
	private AlertDialog mSetNetDlg;
	private MyDialogFragment mDialogFragment;
	private MyDialogFragment mConnectDialog;
	// ==COMPONENT===//
	// 请求码
	private static final int REQUEST_CODE = 1;
	// 消息类型
	private final int MSG_REFRESH = 1001;
	private final int MSG_STOP_SCAN = 1002;
	private final int MSG_TYPE_CONNECT_DEVICE = 1003;
	private final int MSG_TYPE_GOTO_MAIN_WINDOW = 1004;

	private boolean mBJumpToWebSite = false;
	private int mScanTimes = 0;
	private boolean mBShowProgressDialog = false;
	private boolean mBShowConnectDialog = false;
	
	//版本是否支持
	private boolean mEditionSupport=false;
	// 更新界面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			iBeaconClass.iBeacon ib;
			switch (msg.what) {
			// 刷新设备列表
			case MSG_REFRESH:
				ib = (iBeaconClass.iBeacon) msg.obj;

				// The boolean from addDevice gates all the UI work below; when it is false only
				// the options menu is refreshed.
				if (mLeDeviceListAdapter.addDevice(ib)) {
					ALog.i("find device :" + ib.name + "mac:"
							+ ib.bluetoothAddress);
					mDiscoverListView.setAdapter(mLeDeviceListAdapter);
					mLeDeviceListAdapter.notifyDataSetChanged();
					((View) mDiscoverListView.getParent())
							.setVisibility(View.VISIBLE);
					invalidateOptionsMenu();
					// 隐藏对话框
					dismissProgressDialog();

					// 如果设备已经连接则停止扫描
					if (BPMDeviceManager.getInstance().checkIfConnected(ib)) {
						// 停止扫描
						mBle.stopScan();
					}
				}
				// 刷新列表
				invalidateOptionsMenu();
				break;
			case MSG_TYPE_GOTO_MAIN_WINDOW:
				// Drops any other queued timer message so a single firing leads to only one check.
				mHandler.removeMessages(MSG_TYPE_GOTO_MAIN_WINDOW);
				checkBGotoMainActivity();

				break;

			case MSG_STOP_SCAN:

				invalidateOptionsMenu();
				break;
			case MSG_TYPE_CONNECT_DEVICE:
				ALog.i("on connect device goto main window");
				gotoMainWindow();
				super.handleMessage(msg);
				// Returns right after calling super; no other case passes the message to the base
				// Handler.
				return;
			}
		}
	};
	private OnBleListener mBleListener = new OnBleListener() {

		@Override
		public void onCollectData(byte[] bloodData, int nLen) {

		}

		@Override
		public void onConnect() {
			// onConnect may be called off the main thread, so starting the next activity and
			// finishing this one is routed through the handler.
			mHandler.obtainMessage(MSG_TYPE_CONNECT_DEVICE).sendToTarget();

		}

		@Override
		public void onDisconnect() {

		}

		@Override
		public void onBatteryData(int currentPer, boolean bPlugin,
				boolean bFull, int ASLValue, float temper, int humidity) {

		}

		@Override
		public void onFinalData(int systolic, int diastolic, int pulse) {

		}

		@Override
		public void onErrorInfo(int status) {

		}

		@Override
		public void onAirPressure(int pressure) {

		}

		@Override
		public void onVersion(int hw, int sw) {

		}

		@Override
		public void onRoleChanged(int nRole) {

		}

		@Override
		public void onDeviceNameChanged(String name) {

		}

		@Override
		public void onFlagCheckMode(int result) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending 15 second timer so checkBGotoMainActivity cannot run after the
		// activity is destroyed.
		mHandler.removeMessages(MSG_TYPE_GOTO_MAIN_WINDOW);
		// Listeners and the wake lock are set up only when the version check passes, which is also
		// the only case in which mBle is non-null.
		if (mBle != null) {
			mBle.removeModuleHandler(mBleListener);
			mBle.removeDeviceDisconverListener(this);
			mDialogFragment = null;
			mConnectDialog = null;
			if (wl != null) {
				wl.release();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	// 确定是否是支持的android 版本
	private boolean checkBluetoothAndAndroidEdition(){
		
		// JELLY_BEAN_MR2 is API 18, the first level with the BLE central API; for example SDK_INT
		// 17 sets mEditionSupport to false.
		int editionNo = android.os.Build.VERSION.SDK_INT;
		
		if(editionNo<android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			this.mEditionSupport = false;
			ALog.i("android edition "+editionNo+" <18");
		}else{
			this.mEditionSupport = true;
		}
		
		return mEditionSupport;
	}
	//version name
	private String getVersionName() {
		String versionName;
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the method returns null, which the caller concatenates into the
			// version text as "null".
			versionName = null;
			e.printStackTrace();
		}
		return versionName;
	}

	private PowerManager.WakeLock wl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When finish() is called in onCreate, Android goes straight to onDestroy without
		// onResume, so the unset mBle is never used by onResume.
		if(!this.checkBluetoothAndAndroidEdition()){
			Intent intent = new Intent();
			intent.setClass(this,NotSupportNoticeActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			//获取蓝牙
			mBle = BluetoothLeClass.getInstance(this);
			if (!mBle.checkBSupportBLE()) {
				Toast.makeText(this, R.string.ble_not_support, Toast.LENGTH_SHORT)
						.show();
				// System.exit ends the whole process immediately, so no further lifecycle
				// callbacks run.
				System.exit(0);
			}
			//开启蓝牙
			Intent intent = new Intent(this,BleService.class);
			startService(intent);
			ALog.i("start Ble service");
			
			mBle.bluetoothEnable();
			//在检测到设备时响应
			
			mBle.setOnDeviceDiscoverListener(this);
			//配置ble 数据注册
			mBle.setModuleHandler(mBleListener);
			// 如果设备已经连接 则直接显示页面
			if (mBle.getConnectStatus()) {
				// gotoMainWindow finishes the activity, but the code below still runs;
				// showProgressDialog then shows nothing because isFinishing() is true.
				gotoMainWindow();
				ALog.i("go to monitor view");
				finish();
			}
			// 如果没有 跳出对话框 用于配置页面
			
			if (!mBShowProgressDialog) {
				showProgressDialog();
				mBShowProgressDialog = true;
			}
			// 设置屏幕常亮 便于连接时获取数据
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The screen-dim wake lock stays held until onDestroy releases it; onPause does not
			// release it, so it remains held while the activity is in the background.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
			wl.acquire();
			//====展示页面====//
			setContentView(R.layout.bpm_start_layout);
			mDiscoverListView = (ListView) findViewById(R.id.discovery_list);
			//获取标题
			Title =(TextView) findViewById(R.id.start_title);
			mVersion=(TextView)findViewById(R.id.software_version);
			String info = getResources().getString(R.string.version);
			mVersion.setText(info +":"+ getVersionName());
			//获取本地数据库实例
			mLocalDataManager = LocalDatabaseManager.getInstance();
			mLeDeviceListAdapter = new LeDeviceListAdapter(this);
			// 设置扫描结果点击时间
			mDiscoverListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {

							iBeaconClass.iBeacon bean = mLeDeviceListAdapter
									.getDevice(arg2);
							// Scanning stops before the connect attempt, and the connect dialog is
							// shown even when the tapped position yields no device.
							mBle.stopScan();
							if (bean != null) {
								mBle.connect(bean.bluetoothAddress);
							}
							showConnectDialog();
						}
					});
		}
		
	}

	private void setUpNetInfo() {
		if (!this.isFinishing()) {
			if (mSetNetDlg == null) {
				mSetNetDlg = DialogUtil.popOkCancelDialog(this, getResources()
						.getString(R.string.net_unaviable), getResources()
						.getString(R.string.warntitle),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_SETTINGS);
									startActivity(intent);
								} else {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(intent);
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								return;
							}
						}, null);
			} else {
				if (mSetNetDlg.isShowing()) {
					mSetNetDlg.dismiss();
				}
			}
			if (!this.isFinishing()) {
				mSetNetDlg.show();
			}
		}
	}

	/**
	 * 函数功能说明 ： 检查是否跳转到主界面
	 */
	private boolean checkBGotoMainActivity() {
		// Returns true without navigating when devices are already listed. Only an empty list
		// leads to the main window, and only when there is stored data: 0 devices and 3 stored
		// readings calls gotoMainWindow and returns true, while 0 and 0 returns false and the user
		// stays here.
		boolean bMainActivity = true;
		if (mLeDeviceListAdapter.getCount() <= 0) {
			ArrayList<MonitorData> dataList = mLocalDataManager.getDataList();
			if (dataList != null && dataList.size() > 0) {
				ALog.i("have history data goto mainwindow");
				gotoMainWindow();
			} else {
				bMainActivity = false;
			}
		}
		return bMainActivity;
	}

	private void changeAtyIntent() {
		Intent intent = new Intent();

		iBeaconClass.iBeacon ibean = mBle.getmIbean();
		// A missing beacon or a null oad_type falls back to MainActivity; only the value 'A'
		// selects UpdateFwActivity, which is started without the extra flags.
		if (ibean == null || ibean.oad_type == null) {
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else if ((char) ibean.oad_type == 'A') {

			intent.setClass(this, UpdateFwActivity.class);

		} else {
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
	

		// gotoMainWindow finishes this activity right after this start.
		startActivityForResult(intent, REQUEST_CODE);

	}

	private void showConnectDialog() {
		if (!this.isFinishing()) {
			String showInfo = this.getResources().getString(
					R.string.connect_device);
			mConnectDialog = new MyDialogFragment(showInfo);
			// Uses the same "progressDialog" tag as the search dialog.
			mConnectDialog.show(this.getFragmentManager(), "progressDialog");
		}

	}

	private void dismissConnectDialog() {
		// Dismisses only while the dialog is visible; a dialog that has been created but is not
		// yet visible keeps its reference.
		if (mConnectDialog != null && mConnectDialog.isVisible()) {

			mConnectDialog.dismiss();
			mConnectDialog = null;
		}

	}

	private void showProgressDialog() {
		if (!this.isFinishing()) {
			String showInfo = this.getResources().getString(R.string.search_BMG);
			mDialogFragment = new MyDialogFragment(showInfo);

			mDialogFragment.show(this.getFragmentManager(), "progressDialog");
		}

	}

	private void dismissProgressDialog() {
		// Unlike the connect dialog, this one is dismissed whenever the reference is set, whether
		// or not it is visible.
		if (mDialogFragment != null) {

			mDialogFragment.dismiss();
			mDialogFragment = null;
		}

	}

	private void gotoMainWindow() {
		changeAtyIntent();
		finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets onResume show the search dialog again after a pause.
		if (mBShowProgressDialog) {
			dismissProgressDialog();
			mBShowProgressDialog = false;
		}
		if (mBShowConnectDialog) {
			dismissConnectDialog();
			mBShowConnectDialog = false;
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mBle.scanLeDevice(true);
		// The dialog is shown again only when nothing has been found; for example, after a pause
		// with two devices listed it stays hidden.
		if (mLeDeviceListAdapter.getCount() <= 0 && !mBShowProgressDialog) {
			showProgressDialog();
			mBShowProgressDialog = true;
		}
		mHandler.removeMessages(MSG_TYPE_GOTO_MAIN_WINDOW);
		// Removing the message first keeps only one timer: a resume at 0s followed by another at
		// 10s makes the check run at 25s, not at 15s.
		mHandler.sendEmptyMessageDelayed(MSG_TYPE_GOTO_MAIN_WINDOW, 15 * 1000);

	}

	@Override
	public void onDeviceDiscovered(iBeaconClass.iBeacon ibean) {
		// The discovered iBeacon travels as msg.obj to the MSG_REFRESH case on the main thread.
		mHandler.obtainMessage(MSG_REFRESH, ibean).sendToTarget();
	}

	@Override
	public void onStopScanDevice() {
		mHandler.obtainMessage(MSG_STOP_SCAN).sendToTarget();
	}

	@Override
	public void onStartScanDevice() {

	}

}
