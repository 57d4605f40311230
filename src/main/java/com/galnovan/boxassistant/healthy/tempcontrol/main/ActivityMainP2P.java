/*
 * Runs the main screen for a remote-control and temperature-device setup: it swaps device and
 * remote-panel fragments into one container, keeps a sliding side menu of the first group's
 * devices, and shows battery, humidity and device-info readings. Connection callbacks from
 * BluetoothTempActionHandler set or clear the shared channel ETGlobal.mTg and announce the result
 * by broadcast to the activity's own RecvReceiver. Learn requests arrive as broadcasts and start a
 * single StudyTask, which writes a command on that channel, reads until data, failure or the
 * shared mIsTimeOut flag, and hands results to mHandler for dialogs. Callbacks and the receiver
 * are registered in onStart/onResume and dropped in onStop, so learning needs onStart's timer
 * handler to exist.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempListBuilder;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.FragmentP2P;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.TempP2PIo;
import com.galnovan.boxassistant.healthy.tempcontrol.slidingmenulib.SlidingMenu;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import et.song.jni.ir.ETIR;
import et.song.tool.ETTool;
import et.song.tool.ETWindow;

import java.util.ArrayList;
import java.util.Arrays;

/** 文件名	：	ActivityMainP2P @n */
/** 描述	：	显示用户子组的主界面@n */
@SuppressLint("NewApi")
public class ActivityMainP2P extends SherlockFragmentActivity implements View.OnClickListener,
		BluetoothTempActionHandler.TempStatusChangedCallback, BluetoothTempActionHandler.TempActionResultCallback,
		HomeSafetyCommandHandler.HomeSafetyScanListener, BluetoothTempActionHandler.TempHumiChangedCallBack,
		ConnectionManager.OnConnectionListener {
	/**
	 * Log tag shared by every ALog call in this activity.
	 */
	private final static String TAG = "ActivityMainP2P";

	/**
	 * The current learn task, or null before the first one; a new task starts only when this is
	 * null or FINISHED, so overlapping learn requests are ignored.
	 */
	private StudyTask mStudyTask = null;
	/**
	 * Created in onStart and used by StudyTask to post the 30-second timeout, so a learn task
	 * needs onStart to have run first.
	 */
	private Handler mHandlerTimer = null;
	/**
	 * Background builder of the side-menu list; onDestroy cancels it if it is still running.
	 */
	private SlidingTaskLeft mSlidingTaskLeft = null;
	private SlidingMenu mSlidingLeft = null;
	private ListView mListViewLeft = null;
	
	private Activity mActivity = null;
	/**
	 * Set by the timeout runnable and by a disconnect, and read in StudyTask's background read
	 * loop, so it is volatile to make the write visible across threads.
	 */
	private volatile boolean mIsTimeOut = false;
	/**
	 * The semi-transparent, non-cancelable "learning" dialog; mHandler message 1 shows it and
	 * message 2 hides it.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Bottom bar that device panels hide through HideBottom.
	 */
	private View mBottom = null;

	//蓝牙模块
	private BluetoothTempActionHandler mTempActionHandler;
	private BluetoothTempListBuilder mTempListBuilder;
	/**
	 * Learned code after ETIR.StudyCode; the "finish" dialog's test button writes it to the
	 * channel and its save button sends it as hex.
	 */
	private byte[] keyBuf = null;
	
	private RecvReceiver mReceiver;
	/**
	 * True between a matching connect callback or successful open broadcast and a disconnect or
	 * failed open; showInfo and editName act only while it is true.
	 */
	public boolean mConnectionState = false; //连接状态
	
	/**
	 * Address of the connected device, cleared to null on disconnect.
	 */
	public String mAddress = null;
	/**
	 * Address stored under "ble_address"; when present, onResume asks for the connect list and
	 * copies it into mDeviceInfo so callbacks can be matched by address.
	 */
	private String mSaveAddress = null;

	private DeviceInfo mDeviceInfo;
	private ImageView mBattImage;
	private TextView mBattText;
	/**
	 * Last battery status code; it starts at 3, and onBattChanged applies level readings only
	 * while it is 3.
	 */
	private int mBatteryStatus = 3;
	/**
	 * Gates the low-battery warning in onBattChanged.
	 */
	private boolean isShowBattDialog = true;
	private AlertDialog battWarnDialog;
	/**
	 * Shown RSSI text; onRemoteRssi updates it and keeps polling only while it is non-null and the
	 * info dialog is showing.
	 */
	private TextView mDeviceRssi;
	private AlertDialog deviceInfoDialog;
	private LinearLayout tempHumi;
	private TextView mHumiText;

	/**
	 * Posted 30 seconds after a learn task starts; setting the flag makes StudyTask's read loop
	 * exit on its next pass.
	 */
	Runnable runnableTimeOut = new Runnable(){
        @Override
        public void run() {
		    mIsTimeOut = true;
        }
    };

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@SuppressLint("InflateParams")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (!mAlertDialog.isShowing()) {
					mAlertDialog.show();
				}
				break;
			case 2:
				if (mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
				break;
			case 5:
				Bundle bundle = msg.getData();
				// This is StudyTask's own read buffer; the task breaks out of its loop right after
				// sending, so the array is not refilled afterward.
				final byte buffer[] = bundle.getByteArray("buffer");
				final String select = bundle.getString("select");
				final int k = bundle.getInt("key", 0);
				ALog.i(TAG, "buffer length:" + buffer.length);
				// The code array is two bytes longer than the read buffer, with the extra two left
				// zero before StudyCode processes it; for example a 110-byte read gives a 112-byte
				// array.
				keyBuf = new byte[buffer.length + 2];
				for (int i = 0; i < buffer.length; i++) {
					keyBuf[i] = buffer[i];
				}
				keyBuf = ETIR.StudyCode(keyBuf, keyBuf.length);
				LayoutInflater mInflater = LayoutInflater.from(mActivity);
				View view = mInflater.inflate(R.layout.fragment_study_finish, null);
				TextView textViewTest = (TextView) view.findViewById(R.id.text_study_test);
				textViewTest.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rebuilds the code from the raw buffer on each test tap instead of
						// reusing keyBuf, so repeated tests always start from the same bytes.
						keyBuf = new byte[buffer.length + 2];
						for (int i = 0; i < buffer.length; i++) {
							keyBuf[i] = buffer[i];
						}
						keyBuf = ETIR.StudyCode(keyBuf, keyBuf.length);
						try {
							// Throws if the channel was closed and set to null after a disconnect;
							// the exception is only printed.
							ETGlobal.mTg.write(keyBuf, keyBuf.length);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				new AlertDialog.Builder(mActivity).setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.str_study_finish).setView(view)
						.setPositiveButton(R.string.str_study_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Saving sends the hex code as END.LEARN; RecvReceiver passes
									// it on as PASS.LEARN with the same select and key.
									String msg = ETTool.BytesToHexString(keyBuf);
									Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
									intent.putExtra("select", select);
									intent.putExtra("msg", msg);
									intent.putExtra("key", k);
									sendBroadcast(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton(R.string.str_study_repeat, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Repeat goes back through RecvReceiver's START.LEARN branch,
								// which starts a new StudyTask only if none is running.
								Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
								intent.putExtra("select", select);
								intent.putExtra("key", k);
								sendBroadcast(intent);
							}
						}).create().show();
				break;
			case 7:
				new AlertDialog.Builder(mActivity).setMessage(R.string.str_update_5)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
				break;
			case 10:
				((ActivityMainP2P) mActivity).HideTempHumi();
				((ActivityMainP2P) mActivity).HideBottom();
				FragmentP2P fragmentP2p = new FragmentP2P();
				FragmentTransaction transactionBle = getSupportFragmentManager().beginTransaction();
				transactionBle.setCustomAnimations(R.anim.push_left_in_temp,
						R.anim.push_left_out, R.anim.push_left_in_temp,
						R.anim.push_left_out);
				transactionBle.replace(R.id.fragment_container, fragmentP2p);
				transactionBle.commit();
				break;
			case 11: // 学习失败，超时
				// Sent by StudyTask when the device returns the three-byte reply the code logs as
				// a study timeout; select and key are kept so a retry repeats the same request.
				Bundle mbundle = msg.getData();
				final String mselect = mbundle.getString("select");
				final int mk = mbundle.getInt("key", 0);

				LayoutInflater mmInflater = LayoutInflater.from(mActivity);
				View mview = mmInflater.inflate(R.layout.study_error_timeout, null);
				new AlertDialog.Builder(mActivity).setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.study_failed)
						.setView(mview)
						.setPositiveButton(R.string.no_study, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNegativeButton(R.string.str_study_repeat, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
								intent.putExtra("select", mselect);
								intent.putExtra("key", mk);
								sendBroadcast(intent);
							}
						}).create().show();
				break;
			case 12:
				LayoutInflater mInflaterdeviceinfo = LayoutInflater.from(mActivity);
				View deviceInfoView = mInflaterdeviceinfo.inflate(R.layout.fragment_device_info, null);
				
				TextView mTextName = (TextView)deviceInfoView.findViewById(R.id.devicename);
				mTextName.setText(mDeviceInfo.getmDeviceName());
				TextView mTextMac = (TextView)deviceInfoView.findViewById(R.id.macaddress);
				mTextMac.setText(mDeviceInfo.getmMacAddress());
				TextView mTextSoft = (TextView)deviceInfoView.findViewById(R.id.sfversion);
				mTextSoft.setText(mDeviceInfo.getmSoftVersion());
				TextView mTextHard = (TextView)deviceInfoView.findViewById(R.id.hdversion);
				mTextHard.setText(mDeviceInfo.getmHardVersion());
				TextView mTextNum = (TextView)deviceInfoView.findViewById(R.id.devicenumber);
				mTextNum.setText(mDeviceInfo.getmSerialNumber());
				
				// Kept in a field so dismissDialog and onRemoteRssi can check whether it is still
				// open; it is non-cancelable and closes only through its button.
				deviceInfoDialog = new AlertDialog.Builder(mActivity)
						.setTitle(R.string.linking_device_info)
						.setView(deviceInfoView)
						.setPositiveButton(R.string.str_other_back, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				deviceInfoDialog.setCancelable(false);
				deviceInfoDialog.show();
				break;
			case 13:
				LayoutInflater mInflaterEdit = LayoutInflater.from(mActivity);
				View mView = mInflaterEdit.inflate(R.layout.temp_control_edit_name, null);
				final EditText editText = (EditText) mView.findViewById(R.id.input_name);
				// The name is prefilled with the text before the first "-"; for example "Box-01"
				// becomes "Box".
				editText.setText(mDeviceInfo.getmDeviceName().split("-")[0], null);
				new AlertDialog.Builder(mActivity).setTitle(R.string.input_device_name).setView(mView)
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Editable editAble = editText.getText();
								String name = editAble.toString();
								// An empty name is ignored, so the rename request is sent only for
								// non-empty input.
								if(name != null && !name.equals("")){
									mTempActionHandler.changeTempName(mDeviceInfo, name);
								}
							}
						}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Side-menu clicks: a group row opens FragmentDevice with the group position under "pos", and
	 * a device row maps its type code to a panel fragment with "group" and "device" indices.
	 */
	AdapterView.OnItemClickListener ItemClickLeft = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AdapterSlidingItem item = (AdapterSlidingItem) parent.getItemAtPosition(position);
			if (item.isGroup() == true) {
				((ActivityMainP2P) mActivity).HideTempHumi();
				FragmentDevice fragmentDevice = new FragmentDevice();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				Bundle args = new Bundle();
				args.putInt("pos", item.getGroupPos());
				fragmentDevice.setArguments(args);
				transaction.replace(R.id.fragment_container, fragmentDevice);
				transaction.commit();
			} else {
				((ActivityMainP2P) mActivity).HideTempHumi();
				((ActivityMainP2P) mActivity).HideBottom();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				Fragment fragment = null;
				Bundle args = new Bundle();
				args.putInt("group", item.getGroupPos());
				args.putInt("device", item.getDevicePos());
				ALog.i(TAG, "ItemClickLeft->type:" + item.getType());
				// Each type code selects one panel class; an unknown code is only logged, nothing
				// replaces the container and the menu stays open.
				switch (item.getType()) {
				case 8192:
					fragment = new FragmentTV();
					break;
				case 8448:
					fragment = new FragmentIPTV();
					break;
				case 16384:
					fragment = new FragmentSTB();
					break;
				case 8960:
					fragment = new FragmentDC();
					break;
				case 24576:
					fragment = new FragmentDVD();
					break;
				case 49152:
					fragment = new FragmentAIR();
					break;
				case 32768:
					fragment = new FragmentFans();
					break;
				case 40960:
					fragment = new FragmentPJT();
					break;
				case 57344:
					fragment = new FragmentLight();
					break;
				case 11008:
					fragment = new FragmentPOWER();
					break;
				case ETDevice.TYPE_CUSTOM:
					fragment = new FragmentCustom();
					break;
				default:
					ALog.i(TAG, "type:" + item.getType() + " no no no");
					break;
				}
				if (fragment != null) {
					fragment.setArguments(args);
					transaction.replace(R.id.fragment_container, fragment);
					transaction.commit();
					// Closes the sliding menu only after a panel was committed.
					mSlidingLeft.showContent();
				}
			}
		}
	};

	@SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView, or the
		// framework rejects them.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
		mTempListBuilder = BluetoothTempListBuilder.getInstance();
		
		// Loads the page and group model from the database before the first fragment or side menu
		// reads it.
		ETPage.getInstance(this).Load(ETDB.getInstance(this));
		setProgressBarIndeterminateVisibility(false);
		ETWindow.ScreenON(this);
		mActivity = this;

		mBottom = findViewById(R.id.fragment_bottom);

		LinearLayout channel1 = (LinearLayout) findViewById(R.id.channel1);
		channel1.setOnClickListener(this);

		LinearLayout channel3 = (LinearLayout) findViewById(R.id.channel3);
		channel3.setOnClickListener(this);

		tempHumi = (LinearLayout) findViewById(R.id.temphumi_id);
		mHumiText = (TextView)findViewById(R.id.humiture_id);
		
		mBattImage= (ImageView) findViewById(R.id.battery_image);
		mBattText = (TextView) findViewById(R.id.battery_text);
		
		mDeviceInfo = DeviceInfo.getInstance();
		
		mSaveAddress = ETSave.getInstance(mActivity).get("ble_address");
		ALog.i(TAG, "save addr:" + mSaveAddress);
		
		View studyView = LayoutInflater.from(this).inflate(R.layout.fragment_about_study, null);
		// The learning dialog is built once here and reused for every learn task through mHandler
		// messages 1 and 2.
		mAlertDialog = new AlertDialog.Builder(this).setView(studyView).create();

		Window window = mAlertDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Makes the learning dialog 70% opaque.
		lp.alpha = 0.7f;
		window.setAttributes(lp);

		mAlertDialog.setCancelable(false);

		mSlidingLeft = new SlidingMenu(this);
		mSlidingLeft.setMode(0);
		mSlidingLeft.setShadowDrawable(R.drawable.drawer_shadow);
		mSlidingLeft.setTouchModeAbove(0);
		mSlidingLeft.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.menu_width));
		mSlidingLeft.attachToActivity(this, 0);
		mSlidingLeft.setMenu(R.layout.sliding_menu_left);
		mSlidingLeft.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// The menu list is rebuilt every time the menu opens, so it reflects devices added
				// since the last opening.
				fillLeftMenu();
			}
		});
		mSlidingLeft.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
			}
		});

		mListViewLeft = (ListView) mSlidingLeft.findViewById(R.id.page_list);
		mListViewLeft.setOnItemClickListener(ItemClickLeft);
		
		

		if (findViewById(R.id.fragment_container) != null) {
			// On recreation the fragment manager restores the shown fragment, so the initial
			// fragment is not added again; this early return also skips the hint dialog below.
			if (savedInstanceState != null) {
				return;
			}
			
			// 载入最后一组
			ETGroup group = (ETGroup) ETPage.getInstance(this).GetItem(ETPage.getInstance(this).GetCount() - 1);
			if (group.GetCount() == 0) {
				group.Inster(ETDB.getInstance(this));
			}
			FragmentDevice fragmentDevice = new FragmentDevice();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			args.putInt("group", 0);
			fragmentDevice.setArguments(args);
			transaction.add(R.id.fragment_container, fragmentDevice);
			transaction.commit();
		}
		
		// The hint keeps appearing on each fresh start until the user taps yes, which stores
		// "isSlidingMenu" as "1".
		if (!ETSave.getInstance(this).get("isSlidingMenu").equals("1")) {
			Dialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.str_study_start_info_4)
					.setIcon(R.drawable.ic_launcher)
					.setNegativeButton(R.string.str_info_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(R.string.str_info_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ETSave.getInstance(mActivity).put("isSlidingMenu", "1");
						}
					}).create();
			alertDialog.show();
		}
	}

	// 状态改变
	public void onStart() {
		super.onStart();
		
		// Window size is clamped to at least 320 by 240; a 300-pixel-wide window, for example, is
		// stored as W = 320.
		ETGlobal.W = ETWindow.GetWindowWidth(this);
		ETGlobal.H = ETWindow.GetWindowHeight(this);
		if (ETGlobal.W < 320) {
			ETGlobal.W = 320;
		}
		if (ETGlobal.H < 240) {
			ETGlobal.H = 240;
		}
		
		ALog.i("W", String.valueOf(ETGlobal.W));
		ALog.i("H", String.valueOf(ETGlobal.H));

		mHandlerTimer = new Handler();
		
		// A fresh receiver is registered on every start and unregistered in onStop, so broadcasts
		// reach it only while the activity is started.
		mReceiver = new RecvReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSUPDATE.START");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSUPDATE.LOADING");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBUY.YES");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBUY.NO");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.OPEN.FINISH");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.REPEAT.LEARN");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSFOUND.COL");
		registerReceiver(mReceiver, filter);
		
	}
	
	protected void onResume() {
		super.onResume();
		// Callbacks are set on resume and cleared in onStop, so device events arrive only while
		// the activity is in the foreground.
		ConnectionManager.getInstance().addOnConnectionListener(this);
		mTempActionHandler.setTempStatusChangedCallback(this);
		mTempActionHandler.setmTempHumiCallback(this);
		mTempActionHandler.setTempActionResultCallback(this);
		HomeSafetyCommandHandler.getInstance().registerScanListener(this);
		mTempActionHandler.requestTempModuleRight();
		// With a saved address the device list is requested, and the address is copied into
		// mDeviceInfo so later callbacks can be matched against it.
		if(mSaveAddress != null){
			mTempListBuilder.getBluetootTempConnectList();
			mDeviceInfo.setmMacAddress(mSaveAddress);
		}
		// Closes a leftover device-info dialog and stops its RSSI polling.
		dismissDialog();
		
	}
	
	public void onStop() {
		super.onStop();
		ConnectionManager.getInstance().removeOnConnectionListener(this);
		// Releases the module right requested in onResume before clearing the callbacks.
		mTempActionHandler.releaseTempModuleRight();
		mTempActionHandler.setTempStatusChangedCallback(null);
		mTempActionHandler.setmTempHumiCallback(null);
		mTempActionHandler.setTempActionResultCallback(null);
		HomeSafetyCommandHandler.getInstance().removeScanListener(this);
		unregisterReceiver(mReceiver);
		// Closes the shared channel when the activity stops, so the next connect callback has to
		// set it again.
		if (ETGlobal.mTg != null) {
			try {
				ETGlobal.mTg.close();
				ETGlobal.mTg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 状态改变2
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels the side-menu task so it does not set an adapter after the activity is gone.
		if (mSlidingTaskLeft != null) {
			if (!mSlidingTaskLeft.isCancelled()) {
				mSlidingTaskLeft.cancel(true);
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back and volume keys are turned into broadcasts for the shown fragment and consumed by
		// returning true, so Back does not finish the activity by default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RSBACK");
			sendBroadcast(intent);
		}
		else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.VOLUME_UP");
			sendBroadcast(intent);
		}
		else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.VOLUME_DOWN");
			sendBroadcast(intent);
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	/**
	 * Opens the panel stored in saved settings under DeviceType, DeviceIndex and GroupIndex; a
	 * missing or empty type returns without change.
	 */
	public void jumpFragment() {
		String strType = ETSave.getInstance(this).get("DeviceType");
		if (strType == null || strType.equals("")) {
			return;
		}
		
		Fragment fragment = null;
		int type = Integer.valueOf(strType);
		// Integer.valueOf throws NumberFormatException if a saved index is missing or not numeric.
		int deviceIndex = Integer.valueOf(ETSave.getInstance(this).get("DeviceIndex"));
		int groupIndex = Integer.valueOf(ETSave.getInstance(this).get("GroupIndex"));
					
		Bundle args = new Bundle();
		args.putInt("group", groupIndex);
		args.putInt("device", deviceIndex);
		
		switch (type) {
		case 8192:
			fragment = new FragmentTV();
			fragment.setArguments(args);
			break;
		case 8448:
			fragment = new FragmentIPTV();
			fragment.setArguments(args);
			break;
		case 16384:
			fragment = new FragmentSTB();
			fragment.setArguments(args);
			break;
		case 8960:
			fragment = new FragmentDC();
			fragment.setArguments(args);
			break;
		case 24576:
			fragment = new FragmentDVD();
			fragment.setArguments(args);
			break;
		case 49152:
			fragment = new FragmentAIR();
			fragment.setArguments(args);
			break;
		case 32768:
			fragment = new FragmentFans();
			fragment.setArguments(args);
			break;
		case 40960:
			fragment = new FragmentPJT();
			fragment.setArguments(args);
			break;
		case 57344:
			fragment = new FragmentLight();
			fragment.setArguments(args);
			break;
		case 11008:
			fragment = new FragmentPOWER();
			fragment.setArguments(args);
			break;
		case ETDevice.TYPE_CUSTOM:
			fragment = new FragmentCustom();
			fragment.setArguments(args);
			break;
		default:
			break;
		}

		// The chosen panel replaces the container, then both status bars are hidden because panels
		// use the full screen.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		fragment.setArguments(args);
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
		HideBottom();
		HideTempHumi();
	}

	
	public void HideBottom() {
		mBottom.setVisibility(View.GONE);
	}
	
	public void ShowBottom() {
		mBottom.setVisibility(View.VISIBLE);
	}
	
	public void HideTempHumi() {
		tempHumi.setVisibility(View.GONE);
	}
	
	public void ShowTempHumi() {
		tempHumi.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks the action handler for the battery status; the answer comes back through
	 * onBatteryStatusChanged.
	 */
	public void getBatteryStatus() {
		mTempActionHandler.getBattStatus(mDeviceInfo);
	}
	
	/**
	 * The RSSI answer arrives through onRemoteRssi.
	 */
	public void getDeviceRssi() {
		mTempActionHandler.getDeviceRssi(mDeviceInfo);
	}
	/**
	 * The level answer arrives through onBattChanged.
	 */
	public void getBatteryValue() {
		mTempActionHandler.getBattValue(mDeviceInfo);
	}

	public boolean ismConnectionState() {
		return mConnectionState;
	}

	public void setmConnectionState(boolean mConnectionState) {
		this.mConnectionState = mConnectionState;
	}

	/**
	 * Starts a menu build only when no task exists or the last one finished, so opening the menu
	 * again during a build does not start a second one.
	 */
	private void fillLeftMenu() {
		if (mSlidingTaskLeft == null ||
				mSlidingTaskLeft.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mSlidingTaskLeft = new SlidingTaskLeft();
			mSlidingTaskLeft.execute();
		}
	}

	/**
	 * Finishes without closing the channel; used by connectedFailed.
	 */
	public void exit() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The transaction is begun before the switch; for an unrecognized view id it is never
		// committed.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.channel1:
			FragmentDevice fragmentDevice = new FragmentDevice();
			Bundle args = new Bundle();
			args.putInt("group", 0);
			fragmentDevice.setArguments(args);
			transaction.replace(R.id.fragment_container, fragmentDevice);
			transaction.commit();
			break;
		case R.id.channel3:
			FragmentMore fragmenMore = new FragmentMore();
			transaction.replace(R.id.fragment_container, fragmenMore);
			transaction.commit();
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	class SlidingTaskLeft extends AsyncTask<String, Void, Void> {
		ArrayList<AdapterSlidingItem> items = new ArrayList<AdapterSlidingItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Only group index 0 is listed.
			int i = 0;
			ETGroup group = (ETGroup) ETPage.getInstance(getApplication()).GetItem(i);
			// The header count is one less than the group's item count; for example a group of 4
			// items shows "(3)".
			items.add(new AdapterSlidingItem(group.GetName(), "(" + String.valueOf(group.GetCount() - 1) + ")", true,
					group.GetRes(), group.GetType(), i, 0));
			for (int j = 0; j < group.GetCount(); j++) {
				ETDevice device = (ETDevice) group.GetItem(j);
				// Items of TYPE_ADD are left out of the device rows.
				if (device.GetType() != ETDevice.TYPE_ADD) {
					items.add(new AdapterSlidingItem("", device.GetName(), false, device.GetRes(), device.GetType(), i, j));
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			AdapterSlidingList mAdapter = new AdapterSlidingList(ActivityMainP2P.this, items);
			mListViewLeft.setAdapter(mAdapter);
		}
	}

	/**
	 * Turns app broadcasts into state changes, learn tasks and handler messages; it runs on the
	 * main thread while registered between onStart and onStop.
	 */
	public class RecvReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("ET.SONG.BROADCAST.APP.HXD.RS.OPEN.FINISH")) {
				String data = null;
				String state = intent.getStringExtra("state");
				// The state values "success" and "faile" match what onTempStatusChanged sends; any
				// other value does nothing.
				if (state.equals("success")) {
					mConnectionState = true;
					mAddress = intent.getStringExtra("address");
					data = getString(R.string.str_success_open_device) + mAddress;
					Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					// Once connected, battery status and level are requested; the answers arrive
					// through the battery callbacks.
					getBatteryStatus();
					getBatteryValue();
				} else if (state.equals("faile")) {
					dismissDialog();
					mConnectionState = false;
					// A failed open resets the battery display to 0% and the humidity text to its
					// default string.
					refreshBatteryUi(mBattText, mBattImage, "0", R.drawable.stat_sys_battery, View.VISIBLE);
					mHumiText.setText(R.string.temperature);
					Toast.makeText(context, getString(R.string.str_error_open_device), Toast.LENGTH_SHORT).show();
				}

			}

			else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSFOUND.COL")) {
				String select = intent.getStringExtra("select");
				int k = intent.getIntExtra("key", 0);
				// This branch, START.LEARN and REPEAT.LEARN all start a learn task with the same
				// guard, so requests made while a task is running are dropped.
				if (mStudyTask == null || mStudyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

					mStudyTask = new StudyTask();
					mStudyTask.execute(select, String.valueOf(k));
				}
			} else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN")) {
				String select = intent.getStringExtra("select");
				int k = intent.getIntExtra("key", 0);
				if (mStudyTask == null || mStudyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					mStudyTask = new StudyTask();
					mStudyTask.execute(select, String.valueOf(k));
				}
			} else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RS.REPEAT.LEARN")) {
				String select = intent.getStringExtra("select");
				int k = intent.getIntExtra("key", 0);
				if (mStudyTask == null || mStudyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					mStudyTask = new StudyTask();
					mStudyTask.execute(select, String.valueOf(k));
				}
			} else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN")) {
				String select = intent.getStringExtra("select");
				String data = intent.getStringExtra("msg");
				int k = intent.getIntExtra("key", 0);
				// Re-sends the learned code under PASS.LEARN with the same select, key and hex
				// message.
				Intent intentPass = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.PASS.LEARN");
				intentPass.putExtra("select", select);
				intentPass.putExtra("key", k);
				intentPass.putExtra("msg", data);
				sendBroadcast(intentPass);
			}

			else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RS.DATABASE.LOAD")) {
				
			}

			else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSBUY.YES")) {
				mHandler.sendEmptyMessage(8);
			}

			else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSBUY.NO")) {
				mHandler.sendEmptyMessage(10);
			}

			else if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSUPDATE.START")) {
				mHandler.sendEmptyMessage(6);
			}
		}

	}

	/**
	 * Sends a learn command on the shared channel, then reads until data arrives, the read throws,
	 * or mIsTimeOut becomes true through the 30-second timer or a disconnect.
	 */
	class StudyTask extends AsyncTask<String, Integer, Void> {
		private byte[] buffer = null;
		private byte[] key = null;
		private int k = 0;
		private String select = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Resets the flag before posting the timer, so a timeout left from an earlier task
			// does not end this one at once.
			mIsTimeOut = false;
			mHandlerTimer.postDelayed(runnableTimeOut, 30 * 1000);
		}

		@SuppressLint("InflateParams")
		@Override
		protected Void doInBackground(String... params) {
			ALog.i(TAG, "Start Learn  1");
			k = Integer.valueOf(params[1]);
			ALog.i(TAG, "params[0]:" + params[0]);
			// Select "0" and "99" use a 110-byte buffer and one command, and "1" and "100" use a
			// 230-byte buffer and another; any other value returns at once, and onPostExecute
			// still clears the timer and hides the dialog.
			if (params[0].equals("0")) {
				select = "0";
				buffer = new byte[110];
				key = new byte[] { 0x30, 0x10, 0x40 };
			} else if (params[0].equals("1")) {
				select = "1";
				buffer = new byte[230];
				key = new byte[] { 0x30, 0x20, 0x50 };
			} else if (params[0].equals("99")) {
				select = "99";
				buffer = new byte[110];
				key = new byte[] { 0x30, 0x10, 0x40 };
			} else if (params[0].equals("100")) {
				select = "100";
				buffer = new byte[230];
				key = new byte[] { 0x30, 0x20, 0x50 };
			} else 
				return null;

			try {
				ETGlobal.mTg.write(key, key.length);
				// Waits 200 ms after the command before showing the dialog and starting to read.
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			boolean isException = false;
			mHandler.sendEmptyMessage(1);
			while (!mIsTimeOut) {
				// The buffer is zeroed before every read, so bytes left over from an earlier read
				// do not remain.
				Arrays.fill(buffer, (byte) 0);
				try {
					int nRead = ETGlobal.mTg.read(buffer, buffer.length);
					ALog.i(TAG, "buffer:" + buffer[0] + "," + buffer[1] + "," + buffer[2] + "," + buffer[3] + "," + buffer[4]);
					// Zero or negative read results are logged by code and the loop tries again;
					// only a positive count ends it.
					if (nRead > 0) {
						if (nRead == 3 && (buffer[0] & 0xFF) == 0x0A
								&& (buffer[1] & 0xFF) == 0x00
								&& (buffer[2] & 0xFF) == 0x01) {
							ALog.i(TAG, "study time out");
							Bundle bundle = new Bundle();
							bundle.putString("select", select);
							bundle.putInt("key", k);

							Message msg = new Message();
							msg.what = 11;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} else if (select.equals("99") || select.equals("100")) {
							String msg = ETTool.BytesToHexString(buffer);
							Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
							intent.putExtra("select", select);
							intent.putExtra("msg", msg);
							intent.putExtra("key", k);
							sendBroadcast(intent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putByteArray("buffer", buffer);
							bundle.putString("select", select);
							bundle.putInt("key", k);

							Message msg = new Message();
							msg.what = 5;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
						break;
					} else {
						if (nRead == -1001) {
							ALog.i("Study", "Study  4");
						} else if (nRead == -10007) {
							ALog.i("Study", "Study  6");
						} else {
							ALog.i("Study", "Study  5");
						}
					}
				} catch (Exception e) {
					// A read exception ends the loop, and the channel is closed and set to null
					// below.
					isException = true;
					break;
				}
			}

			if (isException) {
				try {
					ETGlobal.mTg.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ETGlobal.mTg = null;
			}

			// The timer is removed here and again in onPostExecute, so a timeout posted during
			// this task cannot reach a later task.
			mHandlerTimer.removeCallbacks(runnableTimeOut);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandlerTimer.removeCallbacks(runnableTimeOut);
			// Hides the learning dialog however the task ended.
			mHandler.sendEmptyMessage(2);
		}
	}

	
	@Override
	public void onRequestModuleSuccess() {
		
	}
	
	@Override
	public void onActionResultFail(String result, String extraData) {
	}

	/**
	 * Ignores reports for any address other than the one in mDeviceInfo.
	 */
	@Override
	public void onTempStatusChanged(String status, String mac) {
		if(mac.equals(mDeviceInfo.getmMacAddress())){
			if (status.equals("temp_status_connect")) {
				mConnectionState = true;
				mAddress = mac;
				mDeviceInfo.setConnecting(true);
				// On connect the shared channel becomes the TempP2PIo instance, which StudyTask
				// and the test button then use.
				ETGlobal.mTg = TempP2PIo.getInstance();

				Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.OPEN.FINISH");
				intent.putExtra("address", mac);
				intent.putExtra("state", "success");
				sendBroadcast(intent);
			} else if (status.equals("temp_status_disconnect")) {
				mConnectionState = false;
				mAddress = null;
				mDeviceInfo.setConnecting(false);
				// Setting the timeout flag ends any running learn loop before the channel is
				// closed.
				mIsTimeOut = true;
	
				if (ETGlobal.mTg != null) {
					try {
						ETGlobal.mTg.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ETGlobal.mTg = null;
				}
				
				// Sent so RecvReceiver resets the connection state and the battery and humidity
				// displays.
				Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.OPEN.FINISH");
				intent.putExtra("state", "faile");
				sendBroadcast(intent);
				
			}
			
		}
		
	}

	@Override
	public void onLeScanStart() {
	}

	@Override
	public void onLeScanStop() {
	}

	@Override
	public void onBattChanged(String level, String mac) {
		// Levels are applied only while the status is 3, its starting value; other status codes
		// are handled by onBatteryStatusChanged.
		if(mBatteryStatus == 3){
			mDeviceInfo.setmBattLevel(level);
			refreshBatteryUi(mBattText, mBattImage, level, R.drawable.stat_sys_battery, View.VISIBLE);
			
			// parseInt throws on non-numeric text; levels 1 through 9 raise the low-battery
			// warning, so "5" warns while "0" and "10" do not.
			int battLevel = Integer.parseInt(level);
			if (battLevel > 0 && battLevel < 10 && isShowBattDialog) {
			    handler.sendEmptyMessage(4);
			 }
		}
	}

	@SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

          public void handleMessage(android.os.Message msg) {
              super.handleMessage(msg);

              switch (msg.what) {
              case 1:
                   String value = msg.getData().getString("BATT");
                   mBattText.setText(value);
                   break;
              case 2:
                   String tempHumi = msg.getData().getString("HUMI");
                   mHumiText.setText(tempHumi);
                   break;
              case 3:
                  Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show();
                  break;
              case 4:
                  // The warning dialog is built once and reused, and is shown only when it is not
                  // already showing.
                  if (battWarnDialog == null) {
                       battWarnDialog = new AlertDialog.Builder(mActivity).setTitle("电量提醒").setMessage("温控器电量不足，请及时充电").setPositiveButton("返回",null).create();
                  }

                  if (!battWarnDialog.isShowing()) {
                      battWarnDialog.show();
                  }
                  break;
              default:
                   break;
             }
         }; 
	};

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public void onTempHumiChanged(String tempHumi, String mac) {
		ALog.i(TAG, "temp humi : "+ tempHumi);
		// The reading is posted to the main-thread handler so the text is set on the UI thread.
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("HUMI", tempHumi);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	@Override
	public void connectedSuccess(BoxInfo box) {
		ALog.i(TAG, "p2p connectedSuccess");
	}

	@Override
	public void connectedFailed(BoxInfo box, int errorcode) {
		ALog.i(TAG, "p2p connectedFailed errorcode:"+errorcode);
		Toast.makeText(mActivity, "连接断开", Toast.LENGTH_SHORT).show();
		// A failed box connection closes this screen after the toast.
		exit();
	}

	@Override
	public void connectProgress(BoxInfo box, int progress) {
		
	}
	
	@Override
	public void disconnected(BoxInfo box) {
		ALog.i(TAG, "p2p disconnected");
	}

	@Override
	public void onBatteryStatusChanged(String status, String mac) {
		ALog.i(TAG, "status: "+status);
		// Status is applied only for the current device; parseInt throws on non-numeric text.
		if(mac.equals(mDeviceInfo.getmMacAddress())){
			int value = Integer.parseInt(status);
			mBatteryStatus = value;
			switch(value){
			// Code 1 shows the level-20 icon and hides the percent text, and code 2 shows a full
			// 100% icon.
			case 1:
				refreshBatteryUi(mBattText, mBattImage, "20", R.drawable.stat_sys_battery_charge, View.INVISIBLE);
				break;
			case 2:
				refreshBatteryUi(mBattText, mBattImage, "100", R.drawable.stat_sys_battery_charge_anim5, View.VISIBLE);
				break;
			case 3:
				String battValue = mDeviceInfo.getmBattLevel();
				// Code 3 shows the cached level when present, or requests a fresh one, which then
				// arrives through onBattChanged.
				if(battValue != null && battValue != ""){
					refreshBatteryUi(mBattText, mBattImage, mDeviceInfo.getmBattLevel(), R.drawable.stat_sys_battery, View.VISIBLE);
				}else{
					getBatteryValue();
				}
				break;
				default:
					break;
			}
		}
		
	}
	
	public void dismissDialog(){
		if (deviceInfoDialog != null && deviceInfoDialog.isShowing()) {
			// Pending RSSI reads are removed before dismissing, which ends the polling loop
			// started by onRemoteRssi.
			mHandler.removeCallbacks(mReadRssiRunnable);
			deviceInfoDialog.dismiss();
		}
	}
	
	private void refreshBatteryUi(final TextView batteryText, final ImageView batteryImag, 
			final String batteryLeval, final int drawable, final int visblility){
		// Posts the update to the UI thread so this can be called from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				batteryText.setVisibility(visblility);
				batteryText.setText(batteryLeval+"%");
				batteryImag.setImageResource(drawable);
				// The drawable level is the same number as the text; for example "45" gives "45%"
				// and level 45, and non-numeric text throws.
				batteryImag.getDrawable().setLevel(Integer.valueOf(batteryLeval));
			}
		});
	}

	@Override
	public void onRemoteKeyAckSign(String ackSign, String mac) {
		if(ackSign.equals("SUCCESS")){
		   // Only the exact acknowledgement "SUCCESS" shows the toast; other values are ignored.
		   handler.sendEmptyMessage(3);
		}
	}
	
	public void scanDevice(View view){
		// Opens the P2P fragment through the same handler path as RSBUY.NO.
		mHandler.sendEmptyMessage(10);
	}
	
	public void disconnectClear(View view){
		// Forgets the saved address, closes the shared channel and asks the handler to delete the
		// device.
		ETSave.getInstance(mActivity).clear("ble_address");
		if (ETGlobal.mTg != null) {
			try {
				ETGlobal.mTg.close();
				ETGlobal.mTg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mTempActionHandler.deleteTemp(mDeviceInfo);
	}
	
	public void showInfo(View view){
		if(mConnectionState){
		   // The info dialog is shown only while connected.
		   mHandler.sendEmptyMessage(12);
		}
	}
	
	public void editName(View view){
		if(mConnectionState){
			mHandler.sendEmptyMessage(13);
		}
	}
	
	public void update(View view){
	}
	
	public void exit(View view){
		// Closes the shared channel before finishing, unlike exit().
		if (ETGlobal.mTg != null) {
			try {
				ETGlobal.mTg.close();
				ETGlobal.mTg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}
	
	/**
	 * Asks for RSSI once; onRemoteRssi re-posts it, so it repeats every 3 seconds while the info
	 * dialog is open.
	 */
	Runnable mReadRssiRunnable = new Runnable() {
		@Override
		public void run() {
			getDeviceRssi();
		}
	};
	
	@Override
	public void onRemoteRssi(final String rssi, String mac) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Polling continues only while the info dialog is showing; once it closes no
				// further read is scheduled.
				if(deviceInfoDialog != null && deviceInfoDialog.isShowing()){
					if(mDeviceRssi != null){
					   mDeviceRssi.setText(rssi);
					   // parseInt throws if the reported RSSI is not a whole number.
					   mDeviceInfo.setmRssi(Integer.parseInt(rssi));
					   mHandler.postDelayed(mReadRssiRunnable, 3000);
					}
				}
			}
		});
	}
}
