/*
 * Shows an air-conditioner remote for one device and sends its key codes. onCreate takes the group
 * and device indexes from the arguments, finds the device through the ETPage singleton and loads
 * it from ETDB. performUiRefresh then paints every control from the device's power, mode, wind
 * rate and wind-direction state. Taps and the power switch fetch the bytes for a key code from the
 * device, send them through HomeSafetyCommandHandler to the paired MAC and repaint. Callbacks from
 * the shared BluetoothTempActionHandler are attached only between onResume and onPause, and a
 * disconnect or the RSBACK broadcast returns to FragmentTempDeviceManager through Back().
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETKey;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.HashMap;

/**
 * IBack lets the host activity route back navigation into Back(), and the two
 * BluetoothTempActionHandler callback interfaces deliver link status, key acknowledgements and
 * temperature/humidity readings for whichever device sent them.
 */
public class FragmentTempAirRemote extends SherlockFragment implements
		IBack, View.OnClickListener, BluetoothTempActionHandler.TempStatusChangedCallback,
		BluetoothTempActionHandler.TempHumiChangedCallBack {

	private static final String TAG = "FragmentTempAirRemote";
	private TextView mAirRemoteValue;
	private ImageView mAirDegree;
	private EntryImageView mAirAddImg;
	private EntryImageView mAirSubImg;
	private EntryImageView mAirModeImg;
	private EntryImageView mAirModeAutoImg;
	private EntryImageView mAirModeCoolImg;
	private EntryImageView mAirModeDryingImg;
	private EntryImageView mAirModeWindImg;
	private EntryImageView mAirModeWarmImg;
	private EntryImageView mAirWindSmallImg;
	private EntryImageView mAirWindSweeperImg;
	private EntryImageView mAirWindDiretionImg;
	private TextView mAirModeTxt;
	private TextView mAirModeAutoTxt;
	private TextView mAirModeCoolTxt;
	private TextView mAirModeDryingTxt;
	private TextView mAirModeWindTxt;
	private TextView mAirModeWarmTxt;
	private TextView mAirWindSmallTxt;
	private TextView mAirWindSweeperTxt;
	private TextView mAirWindDiretionTxt;
	private LinearLayout mAirPowerSwitch;

	private ETGroup mGroup = null;
	private int mGroupIndex;
	private int mDeviceIndex;
	private ETDeviceAIR mDevice = null;
	private TempHumiControlManagerActivity mActivity;
	/**
	 * Fixed opaque color for labels of unselected modes and for the temperature text when
	 * adjustment is disabled; unlike the two colors below, it does not come from resources.
	 */
	private final int mScreenTextFaultColor = 0xff2d9be9;
	/**
	 * Filled from resources in onCreate: mFaultColor dims labels of disabled controls, and
	 * mFocusColor marks active ones.
	 */
	private int mFaultColor;
	private int mFocusColor;
	/**
	 * Initial state handed to the power switch; it is the inverse of the device's power flag, so
	 * it is true whenever GetPower() is not 1.
	 */
	private boolean isChecked = false;

	/**
	 * MAC that every incoming callback is compared against and that every outgoing key is
	 * addressed to.
	 */
	private String mPairMac;
	private BluetoothTempActionHandler mTempActionHandler;

	private FragmentSwitchView mFragmentSV;
	private TextView mAirCurTempHumiValue;
	/**
	 * Optional reading passed in the arguments; it is shown only when non-empty and is later
	 * replaced by live readings from onTempHumiChanged.
	 */
	private String mCurTempHumi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mActivity.HideButton();
		mGroupIndex = getArguments().getInt("group");
		mDeviceIndex = getArguments().getInt("device");
		mCurTempHumi = getArguments().getString("temp_humi");

		// Both casts throw ClassCastException if the indexed page item is not an ETGroup or the
		// group item is not an ETDeviceAIR.
		mGroup = (ETGroup) ETPage.getInstance(mActivity).GetItem(mGroupIndex);
		mDevice = (ETDeviceAIR) mGroup.GetItem(mDeviceIndex);
		ALog.i(TAG, "mDevice name:" + mDevice.GetName().toString());

		String name = getArguments().getString("device_name");
		mActivity.setTextTitle(name + "-" + mDevice.GetName().toString());
		// Load runs before mPairMac and the mode are read below, so those reads see whatever Load
		// brought from the database.
		mDevice.Load(ETDB.getInstance(getActivity()));

		mFaultColor = getResources().getColor(R.color.bg_gray);
		mFocusColor = getResources().getColor(R.color.tab_head_back);

		mPairMac = mDevice.getmPairMac();

		ALog.i(TAG, "oncreat-mode:" + mDevice.GetMode());
		mTempActionHandler = BluetoothTempActionHandler.getInstance();

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_temp_air_remote_layout, container, false);
		mAirRemoteValue = (TextView) view.findViewById(R.id.air_remote_value);
		mAirCurTempHumiValue = (TextView) view.findViewById(R.id.current_temp_humi_value);
		if (mCurTempHumi != null && !mCurTempHumi.isEmpty()) {
			mAirCurTempHumiValue.setText("当前实际" + mCurTempHumi);
		}
		mAirDegree = (ImageView) view.findViewById(R.id.air_degree_centigrade);
		mAirAddImg = (EntryImageView) view.findViewById(R.id.air_remote_add);
		mAirAddImg.setOnClickListener(this);
		mAirAddImg.setbPressColorFiler(true);
		mAirSubImg = (EntryImageView) view.findViewById(R.id.air_remote_sub);
		mAirSubImg.setOnClickListener(this);
		mAirSubImg.setbPressColorFiler(true);

		mAirModeAutoImg = (EntryImageView) view
				.findViewById(R.id.air_mode_auto_img);
		mAirModeCoolImg = (EntryImageView) view
				.findViewById(R.id.air_mode_cool_img);
		mAirModeDryingImg = (EntryImageView) view
				.findViewById(R.id.air_mode_drying_img);
		mAirModeWindImg = (EntryImageView) view
				.findViewById(R.id.air_mode_wind_img);
		mAirModeWarmImg = (EntryImageView) view
				.findViewById(R.id.air_mode_warm_img);

		mAirModeImg = (EntryImageView) view.findViewById(R.id.air_mode_img);
		mAirModeImg.setOnClickListener(this);
		mAirModeImg.setbPressColorFiler(true);

		mAirWindSmallImg = (EntryImageView) view
				.findViewById(R.id.air_wind_small_img);
		mAirWindSmallImg.setOnClickListener(this);
		mAirWindSmallImg.setbPressColorFiler(true);
		mAirWindSweeperImg = (EntryImageView) view
				.findViewById(R.id.air_wind_sweeper_img);
		mAirWindSweeperImg.setOnClickListener(this);
		mAirWindSweeperImg.setbPressColorFiler(true);
		mAirWindDiretionImg = (EntryImageView) view
				.findViewById(R.id.air_wind_diretion_img);
		mAirWindDiretionImg.setOnClickListener(this);
		mAirWindDiretionImg.setbPressColorFiler(true);

		mAirModeAutoTxt = (TextView) view.findViewById(R.id.air_mode_auto_txt);
		mAirModeCoolTxt = (TextView) view.findViewById(R.id.air_mode_cool_txt);
		mAirModeDryingTxt = (TextView) view
				.findViewById(R.id.air_mode_drying_txt);
		mAirModeWindTxt = (TextView) view.findViewById(R.id.air_mode_wind_txt);
		mAirModeWarmTxt = (TextView) view.findViewById(R.id.air_mode_warm_txt);
		mAirModeTxt = (TextView) view.findViewById(R.id.air_mode_txt);
		mAirWindSmallTxt = (TextView) view
				.findViewById(R.id.air_wind_small_txt);
		mAirWindSweeperTxt = (TextView) view
				.findViewById(R.id.air_wind_sweeper_txt);
		mAirWindDiretionTxt = (TextView) view
				.findViewById(R.id.air_wind_diretion_txt);

		mAirPowerSwitch = (LinearLayout) view
				.findViewById(R.id.air_power_switch);
		// Example: a device stored with power 1 gives isChecked false, and power 0 gives isChecked
		// true.
		if (mDevice.GetPower() == 1) {
			isChecked = false;
		} else {
			isChecked = true;
		}

		// The listener ignores the new checked value and always sends the power key; the screen
		// then follows the device state, not the switch position.
		mFragmentSV = new FragmentSwitchView(mActivity, isChecked);
		mFragmentSV.setOnCheckedChangeListener(new FragmentSwitchView.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(boolean isChecked) {
				onPowerCheckChange();
			}
		});
		mAirPowerSwitch.addView(mFragmentSV);

		// Runs last because it reattaches or removes the click listeners and press filters set
		// above, according to the power flag.
		performUiRefresh();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches both callbacks from the shared handler so a paused fragment gets no updates;
		// onResume attaches them again.
		mTempActionHandler.setTempStatusChangedCallback(null);
		mTempActionHandler.setmTempHumiCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mTempActionHandler.setmTempHumiCallback(this);
		mTempActionHandler.setTempStatusChangedCallback(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onStop; these calls must stay paired, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		IntentFilter item_RefreshView = new IntentFilter();
		item_RefreshView.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		mActivity.registerReceiver(mReceiver, item_RefreshView);
	}

	@Override
	public void onStop() {
		super.onStop();
		mActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void Back() {
		// Always opens the manager for group 0, whatever mGroupIndex was, and replaces this
		// fragment without adding to the back stack.
		FragmentTransaction transaction = mActivity.getSupportFragmentManager()
				.beginTransaction();
		FragmentTempDeviceManager fragmentDeviceManager = new FragmentTempDeviceManager();
		Bundle args = new Bundle();
		args.putInt("group", 0);
		fragmentDeviceManager.setArguments(args);
		transaction.replace(R.id.temp_fragment_container,
				fragmentDeviceManager);
		transaction.commit();
	}
	
	/**
	 * The only action listened for is the back request; it is handled exactly like the host
	 * calling Back().
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) {
				Back();
			}
		}
	};

	public void onClick(View v) {
		// Stays 0 for any view id not listed, and the send step below is then skipped.
		int key = 0;
		switch (v.getId()) {
		case R.id.text_air_power:
			key = 49153;
			break;
		case R.id.air_remote_sub:
			key = 49165;
			break;
		case R.id.air_remote_add:
			key = 49163;
			break;
		case R.id.air_mode_img:
			key = 49155;
			break;
		case R.id.air_wind_small_img:
			key = 49157;
			break;
		case R.id.air_wind_sweeper_img:
			key = 49161;
			break;
		case R.id.air_wind_diretion_img:
			key = 49159;
			break;
		default:
			break;
		}
		// The guard passes when the key's state is 1 or 4, when the key is the power code, or when
		// the device power is 1. Example: with power 0, a tap on the mode button goes through only
		// if its key state is 1 or 4.
		ETKey k = mDevice.GetKeyByValue(key);
		if (k.GetState() == 1 || k.GetState() == 4
				|| key == 49153 || mDevice.GetPower() == 1) {
			boolean isSend = true;
			// Power-on taps with an unmatched id reach here with key 0 and send nothing.
			if (key != 0) {
				try {
					byte[] keyValue = mDevice.GetKeyValue(key);
					// A null result means the device returned no bytes for this code, so the
					// method returns without sending or repainting.
					if (keyValue == null) {
						return;
					}
					sendKey(keyValue, keyValue.length);
					// Repaints after sending so the screen reflects the device state as it stands
					// after GetKeyValue; performUiRefresh also writes that state to ETDB.
					performUiRefresh();
					String keyValueStr = Conversion.BytetohexString(keyValue, keyValue.length);
					ALog.i(TAG, "key value:" + keyValueStr);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isSend) {
					showNoConnectDialog();
				}
			}
		}
	}

	/**
	 * Same send path as onClick with the code fixed at 49153, so the guard always passes through
	 * its key comparison.
	 */
	public void onPowerCheckChange() {
		int key = 49153;
		ETKey k = mDevice.GetKeyByValue(key);
		if (k.GetState() == 1 || k.GetState() == 4
				|| key == 49153 || mDevice.GetPower() == 1) {
			boolean isSend = true;
			if (key != 0) {
				try {
					byte[] keyValue = mDevice.GetKeyValue(key);
					if (keyValue == null) {
						return;
					}
					sendKey(keyValue, keyValue.length);
					performUiRefresh();
					String keyValueStr = Conversion.BytetohexString(keyValue, keyValue.length);
					ALog.i(TAG, "key value:" + keyValueStr);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isSend) {
					showNoConnectDialog();
				}
			}
		}
	}

	/**
	 * Called at view creation and after each sent key; it assumes onCreateView has bound every
	 * view field.
	 */
	@SuppressWarnings("deprecation")
	public void performUiRefresh() {
		// Power 1 enables the mode, wind and direction buttons; any other value takes the else
		// branch, which disables every control.
		if (mDevice.GetPower() == 1) {
			mAirModeImg.setImageDrawable(getResources().getDrawable(
					R.drawable.air_mode_2));
			mAirModeImg.setOnClickListener(this);
			mAirModeImg.setbPressColorFiler(true);
			mAirWindSmallImg.setOnClickListener(this);
			mAirWindSmallImg.setbPressColorFiler(true);
			mAirWindSweeperImg.setOnClickListener(this);
			mAirWindSweeperImg.setbPressColorFiler(true);
			mAirWindDiretionImg.setOnClickListener(this);
			mAirWindDiretionImg.setbPressColorFiler(true);
			mAirModeTxt.setTextColor(mFocusColor);
			
			ALog.i(TAG, "mode:" + mDevice.GetMode());
			// 1 auto, 2 cool, 3 drying, 4 wind, 5 warm
			switch (mDevice.GetMode()) {
			case 1:
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_2);
				mAirModeAutoTxt.setTextColor(getResources().getColor(
						R.color.head_title_color));
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				mAirModeDryingImg
						.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				break;
			case 2:
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_2);
				mAirModeCoolTxt.setTextColor(getResources().getColor(
						R.color.head_title_color));
				mAirModeDryingImg
						.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				break;
			case 3:
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				mAirModeDryingImg
						.setImageResource(R.drawable.air_mode_drying_2);
				mAirModeDryingTxt.setTextColor(getResources().getColor(
						R.color.head_title_color));
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				break;
			case 4:
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				mAirModeDryingImg
						.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_2);
				mAirModeWindTxt.setTextColor(getResources().getColor(
						R.color.head_title_color));
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				break;
			case 5:

				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				mAirModeDryingImg
						.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_2);
				mAirModeWarmTxt.setTextColor(getResources().getColor(
						R.color.head_title_color));
				break;

			default:
				break;
			}

			// 1 auto, 2 small, 3 middle, 4 big
			switch (mDevice.GetWindRate()) {
			case 1:
				mAirWindSmallImg.setImageResource(R.drawable.air_wind_auto_2);
				mAirWindSmallTxt
						.setText(R.string.air_mode_str_1);
				mAirWindSmallTxt.setTextColor(mFocusColor);
				break;
			case 2:
				mAirWindSmallImg.setImageResource(R.drawable.air_wind_small_2);
				mAirWindSmallTxt.setText(R.string.air_wind_small);
				mAirWindSmallTxt.setTextColor(mFocusColor);
				break;
			case 3:
				mAirWindSmallImg.setImageResource(R.drawable.air_wind_middle_2);
				mAirWindSmallTxt.setText(R.string.air_wind_middle);
				mAirWindSmallTxt.setTextColor(mFocusColor);
				break;
			case 4:
				mAirWindSmallImg.setImageResource(R.drawable.air_wind_big_2);
				mAirWindSmallTxt.setText(R.string.air_wind_big);
				mAirWindSmallTxt.setTextColor(mFocusColor);
				break;
			default:
				break;
			}

			// With auto sweep on, the direction control is painted dim, but the click listener
			// attached above stays on, so taps on it still send keys.
			if (mDevice.GetAutoWindDir() == 1) {
				mAirWindSweeperImg.setImageResource(R.drawable.air_wind_sweeper_2);
				mAirWindSweeperTxt.setTextColor(mFocusColor);
				setNoFocusWindDirection();
			} else {
				mAirWindSweeperImg.setImageResource(R.drawable.air_wind_sweeper_1);
				mAirWindSweeperImg.removeFilter();
				mAirWindSweeperTxt.setTextColor(mFaultColor);
				// 1 up, 2 middle, 3 down
				switch (mDevice.GetWindDir()) {
				case 1:
					mAirWindDiretionImg.setImageResource(R.drawable.air_wind_to_up_2);
					mAirWindDiretionTxt.setText(R.string.air_wind_direction_up);
					mAirWindDiretionTxt.setTextColor(mFocusColor);
					break;
				case 2:
					mAirWindDiretionImg.setImageResource(R.drawable.air_wind_to_middle_2);
					mAirWindDiretionTxt.setText(R.string.air_wind_direction_mid);
					mAirWindDiretionTxt.setTextColor(mFocusColor);
					break;
				case 3:
					mAirWindDiretionImg.setImageResource(R.drawable.air_wind_to_down_2);
					mAirWindDiretionTxt.setText(R.string.air_wind_direction_down);
					mAirWindDiretionTxt.setTextColor(mFocusColor);
					break;

				default:
					break;
				}

			}

			// temperature can only be adjusted in cool and warm mode
			if (mDevice.GetMode() == 2
					|| mDevice.GetMode() == 5) {
				mAirRemoteValue.setTextColor(getResources().getColor(
						R.color.head_title_color));
				mAirRemoteValue.setText(Byte.valueOf(mDevice.GetTemp())
						.toString());
				mAirAddImg.setImageResource(R.drawable.air_add);
				mAirAddImg.setOnClickListener(this);
				mAirAddImg.setbPressColorFiler(true);

				mAirSubImg.setImageResource(R.drawable.air_sub);
				mAirSubImg.setOnClickListener(this);
				mAirSubImg.setbPressColorFiler(true);

				mAirDegree.setImageResource(R.drawable.air_degree_centigrade);

			} else {
				mAirRemoteValue.setTextColor(mScreenTextFaultColor);

				mAirAddImg.setImageResource(R.drawable.air_add_nofocus);
				mAirAddImg.setOnClickListener(null);
				mAirAddImg.setbPressColorFiler(false);

				mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
				mAirSubImg.setOnClickListener(null);
				mAirSubImg.setbPressColorFiler(false);

				mAirDegree
						.setImageResource(R.drawable.air_degree_centigrade_nofocus);

			}
		} else {
			// Power off: every control is greyed and loses its click listener, leaving the power
			// switch as the only input.
			mAirModeImg.setImageResource(R.drawable.air_mode_1);
			mAirModeTxt.setTextColor(mFaultColor);
			mAirModeImg.setOnClickListener(null);
			mAirModeImg.setbPressColorFiler(false);

			mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
			mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
			mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
			mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
			mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_1);
			mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
			mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
			mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
			mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
			mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);

			setNoFocusWindValue();
			mAirWindSweeperImg
					.setImageResource(R.drawable.air_wind_sweeper_1);
			mAirWindSweeperImg.removeFilter();
			mAirWindSweeperImg.setOnClickListener(null);
			mAirWindSweeperImg.setbPressColorFiler(false);
			mAirWindSweeperTxt.setTextColor(mFaultColor);
			setNoFocusWindDirection();
			mAirWindDiretionImg.setOnClickListener(null);
			mAirWindDiretionImg.setbPressColorFiler(false);

			mAirRemoteValue.setTextColor(mScreenTextFaultColor);

			mAirAddImg.setImageResource(R.drawable.air_add_nofocus);
			mAirAddImg.setOnClickListener(null);
			mAirAddImg.setbPressColorFiler(false);

			mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
			mAirSubImg.setOnClickListener(null);
			mAirSubImg.setbPressColorFiler(false);

			mAirDegree
					.setImageResource(R.drawable.air_degree_centigrade_nofocus);
		}
		// Writes the device back to ETDB on every repaint, including the first one from
		// onCreateView.
		mDevice.Update(ETDB.getInstance(getActivity()));
	}

	/**
	 * Dims the direction icon for the current direction and greys its label. It does not touch the
	 * click listener; callers detach it when needed.
	 */
	private void setNoFocusWindDirection() {
		switch (mDevice.GetWindDir()) {
		case 1:
			mAirWindDiretionImg.setImageResource(R.drawable.air_wind_to_up_1);
			break;
		case 2:
			mAirWindDiretionImg
					.setImageResource(R.drawable.air_wind_to_middle_1);
			break;
		case 3:
			mAirWindDiretionImg.setImageResource(R.drawable.air_wind_to_down_1);
			break;

		default:
			break;
		}
		mAirWindDiretionImg.removeFilter();
		mAirWindDiretionTxt.setTextColor(mFaultColor);
	}

	/**
	 * Unlike setNoFocusWindDirection, this also detaches the click listener, because it is only
	 * used in the power-off branch.
	 */
	private void setNoFocusWindValue() {
		switch (mDevice.GetWindRate()) {
		case 1:
			mAirWindSmallImg.setImageResource(R.drawable.air_wind_auto_1);
			break;
		case 2:
			mAirWindSmallImg.setImageResource(R.drawable.air_wind_small_1);
			break;
		case 3:
			mAirWindSmallImg.setImageResource(R.drawable.air_wind_middle_1);
			break;
		case 4:
			mAirWindSmallImg.setImageResource(R.drawable.air_wind_big_1);
			break;
		default:
			break;
		}
		mAirWindSmallImg.setOnClickListener(null);
		mAirWindSmallImg.setbPressColorFiler(false);
		mAirWindSmallTxt.setTextColor(mFaultColor);
	}

	/**
	 * The positive button broadcasts a device-scan request; the negative button only dismisses the
	 * dialog.
	 */
	private void showNoConnectDialog() {
		Dialog alertDialog = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setMessage(R.string.str_study_start_info_6)
				.setNegativeButton(R.string.scan_device_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton(R.string.scan_device_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"ET.SONG.BROADCAST.SCAN.DEVICE");
								getActivity().sendBroadcast(intent);
							}
						}).create();
		alertDialog.show();
	}

	@Override
	public void onTempStatusChanged(String status, String mac) {
		// Throws NullPointerException if mac or status is null. Statuses other than the disconnect
		// string and other devices' MACs are ignored.
		if (mac.equals(mPairMac) && status.equals("temp_status_disconnect")) {
			mHandler.sendEmptyMessage(2);
		}
	}
	/**
	 * A Handler built without a Looper argument posts to the thread that constructs the fragment,
	 * so the toasts and Back() run there rather than on the calling thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 2 comes from a disconnect: it toasts and leaves this screen.
			case 2:
				Toast.makeText(mActivity,"当前温控器断开连接",
						Toast.LENGTH_SHORT).show();
				Back();
				break;
			// Message 1 comes from a successful key acknowledgement.
			case 1:
				Toast.makeText(mActivity,
						R.string.send_command_success, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Battery and signal-strength reports are not used on this screen.
	 */
	@Override
	public void onBattChanged(String level, String mac) {}

	@Override
	public void onBatteryStatusChanged(String status, String mac) {}

	@Override
	public void onRemoteKeyAckSign(String ackSign, String mac) {
		// Only the exact string "SUCCESS" from the paired MAC produces the success toast; other
		// acknowledgements are dropped.
		if (mac.equals(mPairMac) && ackSign.equals("SUCCESS")) {
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onRemoteRssi(String rssi, String mac) {}

	public void sendKey(byte[] keyValue, int length) {
		// The bytes go out as a hex string, and the length travels separately as a decimal string.
		// Example: a 4-byte key sends "4" under temp_remote_key_length.
		String keyData = Conversion.BytetohexString(keyValue, length);
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("device_mac", mPairMac);
		keyValueMap.put("temp_remote_key_length", length + "");
		keyValueMap.put("temp_remote_key", keyData);
		HomeSafetyCommandHandler.getInstance().send(
				"temp_send_remote_key", keyValueMap);
	}

	@Override
	public void onTempHumiChanged(final String tempHumi, final String mac) {
		// The view update is posted to the UI thread, and the MAC and empty-reading checks run
		// inside the posted runnable.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mac.equals(mPairMac) && tempHumi != null && tempHumi.length() > 0) {
					mAirCurTempHumiValue.setText("当前实际"+tempHumi);
				}
			}
		});
	}
	
}
