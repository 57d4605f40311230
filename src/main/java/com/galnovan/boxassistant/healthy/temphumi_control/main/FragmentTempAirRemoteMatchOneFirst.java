/*
 * Walks the user through picking a matching infrared code set for the paired device. mIR, built
 * from the type argument, reports how many sets a row has, and the wizard dialogs move mIndex and
 * mCount through those sets. At each step a key code is looked up with mIR.Search and sent as hex
 * through HomeSafetyCommandHandler. Button clicks post messages to mHandler, which moves the
 * position, updates the activity title and sends; a second dialog offers power, mode and
 * temperature keys whose effect performUiRefresh mirrors from the AIR state. Confirming calls the
 * activity's addDevice, while Back, the home button or an RSBACK broadcast return to
 * FragmentTempAirRemoteMatchOne.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.annotation.SuppressLint;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import et.song.jni.ir.ETIR;
import et.song.remote.face.IR;
import et.song.remote.instance.AIR;

import java.util.HashMap;

/**
 * 匹配步骤4：
 * ----------------------------------------------------------------------------------
 * 尝试一些遥控命令对空调的控制，如果匹配成功则记录下用户选择遥控器的索引index
 * 
 */
public class FragmentTempAirRemoteMatchOneFirst extends SherlockFragment
		implements View.OnClickListener, IBack, BluetoothTempActionHandler.TempStatusChangedCallback {
	private static final String TAG = "FragmentTempAirRemoteMatchOneFirst";
	
	/**
	 * Text color for unselected mode labels and the inactive temperature value; the selected mode
	 * label uses R.color.head_title_color instead.
	 */
	private final int mScreenTextFaultColor = 0xFF2D9BE9;
	
	private TempHumiControlManagerActivity mActivity;

	/**
	 * Shared singleton fetched in onCreate; this fragment is its status callback only while
	 * resumed.
	 */
	private BluetoothTempActionHandler mTempActionHandler;
	/**
	 * Receiver for RSBACK broadcasts, created in onStart and unregistered in onStop.
	 */
	private RecvReceiver mReceiver;
	
	/**
	 * Holds the wizard dialog currently shown; each new dialog cancels the previous one first, so
	 * only one stays on screen.
	 */
	private AlertDialog mDialog = null;
	/**
	 * mType selects the IR implementation in ETIR.Builder and decides whether key clicks refresh
	 * the panel; mRow comes from the "index" argument and is the row for every GetBrandCount and
	 * Search call.
	 */
	private int mType, mRow;
	/**
	 * Passed through unchanged to addDevice when the user confirms.
	 */
	private int mGroupIndex;
	private String mName;
	private String mPairMac;  //配对设备的MAC，从参数传入

	/**
	 * Key code sent by handler message 1; onCreateView sets it to 49153, the same code the power
	 * button uses, so "test" and "again" resend the power key.
	 */
	private int mKey = 0;
	/**
	 * mCount is the 1-based position shown in the title as mCount/mTotal, and mIndex is the
	 * 0-based index passed to Search; the handler moves both together, so mIndex stays mCount - 1.
	 * With mTotal 3, pressing down twice goes 1/3, 2/3, 3/3, and further presses stay at 3/3.
	 */
	private int mTotal = 0, mCount = 1, mIndex = 0;
	/**
	 * Built in onCreateView; performUiRefresh and message 1 cast it to AIR to read power, mode and
	 * temperature.
	 */
	private IR mIR = null;

	
	/// temp air remote match one 2.
	private TextView mAirModeImg;
	/**
	 * These view fields are bound only when the text_yes dialog is inflated, so performUiRefresh
	 * must not run before that dialog has been built.
	 */
	private EntryImageView mAirModeAutoImg;             //空调遥控器自动模式Img
	private TextView mAirModeAutoTxt;					//空调遥控器自动模式txt
	private EntryImageView mAirModeCoolImg;				//空调遥控器制冷模式Img
	private TextView mAirModeCoolTxt;					//空调遥控器制冷模式txt
	private EntryImageView mAirModeDryingImg;			//空调遥控器除湿模式Img
	private TextView mAirModeDryingTxt;					//空调遥控器除湿模式txt
	private EntryImageView mAirModeWindImg;				//空调遥控器送风模式Img
	private TextView mAirModeWindTxt;					//空调遥控器送风模式txt
	private EntryImageView mAirModeWarmImg;				//空调遥控器制热模式Img
	private TextView mAirModeWarmTxt;					//空调遥控器制热模式txt
	private TextView mAirRemoteValue;					//空调遥控器温度值
	private ImageView mAirDegree;						//摄氏度
	private EntryImageView mAirSubImg;					//空调遥控器温度下降设置
	private EntryImageView mAirAddImg;					//空调遥控器温度上升设置
	private FragmentSwitchView mFragmentSV;				//第一步自定义的开关

	// 空调电源按键SendKey
	public void onPowerCheckChange() {
		// Sends the power key for the current set when the switch in the second dialog changes,
		// using the same lookup, send and refresh path as onClick; a null code returns before
		// refreshing, while a thrown exception is printed and the refresh still runs.
		boolean bSend = true;
		
		int key = 49153;
		if (key != 0) {
			try {
				byte[] dataKey = mIR.Search(mRow, mIndex, key);
				if (dataKey != null) {
					sendKey(dataKey, dataKey.length);
				} else {
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mType == 49152) {
				performUiRefresh();
			}
			
			if (bSend != true) {
				Dialog dlg = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(R.string.str_study_start_info_6)
					.setIcon(R.drawable.ic_launcher)
					.setNegativeButton(R.string.scan_device_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					})
					.setPositiveButton(R.string.scan_device_yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (mDialog != null && mDialog.isShowing()) {mDialog.cancel();}
							Intent intent = new Intent("ET.SONG.BROADCAST.SCAN.DEVICE");
							getActivity().sendBroadcast(intent);
						}
					})
					.create();
				dlg.show();
			}
		}
	}
	
	/**
	 * Message 0 moves to the next set and 2 to the previous, and both then post 1, which looks up
	 * and sends mKey for the current set; 3 shows the success toast for an acknowledged key.
	 * Running these as messages keeps index changes and sends in post order on the handler's
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					try {						
						// Clamped at mTotal so the index never passes the last set; the title is
						// still rewritten when nothing moved.
						if (mCount != mTotal) {
							mCount++;
							mIndex++;
						}
						mActivity.setTextTitle(mName + "(" + mCount + "/" + mTotal + ")");
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
					}				
					break;
				}
				case 1: {
					try {
						if (mKey != 0) {							
							byte[] dataKey = mIR.Search(mRow, mIndex, mKey);
							// For the power key, if the AIR state reports power 0 after the first
							// Search, Search is called again and its result replaces the first
							// before sending.
							if (mKey == 49153) {
								if (((AIR) mIR).GetPower() == 0) {
									ALog.i("Air Power", "Close");
									dataKey = mIR.Search(mRow, mIndex, mKey);
								}
							}
							if (dataKey != null) {
								ALog.i(TAG, "what->length:" + dataKey.length);
								// Dumps the code bytes to standard output; bytes 0x01 and 0xA2
								// print as "0x01 0xa2 ".
								for (byte i : dataKey) {
									System.out.print(String.format("0x%02x", i));
									System.out.print(" ");
								}	
								sendKey(dataKey, dataKey.length);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 2: {
					try {						
						// Clamped at 1 so mIndex never drops below 0.
						if (mCount != 1) {
							mCount--;
							mIndex--;
						}
						mActivity.setTextTitle(mName + "(" + mCount + "/" + mTotal + ")");
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
					}					
					break;
				}
				case 3: {		
					Toast.makeText(mActivity, R.string.send_command_success, Toast.LENGTH_SHORT).show();
					break;
				}
				
				default:
					break;
			}		
		}
	};  
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing int arguments read as 0 and missing string arguments as null, per Bundle
		// behavior.
		mType = getArguments().getInt("type"); 
		mGroupIndex = getArguments().getInt("group");
		mRow = getArguments().getInt("index");
		mName = getArguments().getString("name");
		mPairMac = getArguments().getString("pair_mac");
		// The host must be a TempHumiControlManagerActivity; title updates and addDevice go
		// through it.
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_temp_air_remote_match_one_first, container, false);
		TextView txTest = (TextView) view.findViewById(R.id.text_test);
		txTest.setOnClickListener(this);
		// mIR exists only once the view is created; if Builder returns null, mTotal stays 0 and
		// the title is not set here.
		mIR = ETIR.Builder(mType);
			
		// setup key for power.
		mKey = 49153;
		txTest.setText(R.string.str_other_power);
		
		if (mIR != null) {
			try {
				// Number of code sets for the row, used as the upper bound for mCount.
				mTotal = mIR.GetBrandCount(mRow);
				mActivity.setTextTitle(mName + "(" + mCount + "/" + mTotal + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return view;
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		// A fresh receiver is registered on each start, so onStart and onStop must stay paired for
		// unregisterReceiver to find it.
		mReceiver = new RecvReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the callback stops key acknowledgements from reaching a paused fragment.
		mTempActionHandler.setTempStatusChangedCallback(null);
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		/**
		 * 重新显示温控UI Fragment时，设置回调函数
		 */
		mTempActionHandler.setTempStatusChangedCallback(this);
		
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so the action bar shows no items during this step.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ALog.i("Home", "Home");
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar home button acts the same as Back.
				Back();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}



	/**
	 * Wizard buttons only open dialogs or post handler messages. Only the four key buttons set key,
	 * and key = 0 skips the send block below.
	 */
	@SuppressLint("InflateParams")
	public void onClick(View v) {
		
		int key = 0;
		boolean bSend = true;
		
		LayoutInflater factory = LayoutInflater.from(getActivity());
		
		// text_test sends the current key and then opens the first wizard, and text_four_no in the
		// second dialog reopens that wizard; its up, down and again buttons post messages 2, 0 and
		// 1.
		switch (v.getId()) { 
			case R.id.text_test:
				mHandler.sendEmptyMessage(1);
				// falls through: show the wizard dialog after the test key
			case R.id.text_four_no: {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
				// Each wizard view is inflated fresh and its buttons are rebound to this fragment,
				// because the cancelled dialog's views are not reused.
				final View wizards = factory.inflate(R.layout.fragment_wizards_four_1, null);
				TextView txUp = (TextView) wizards.findViewById(R.id.text_up);
				txUp.setOnClickListener(this);
				txUp.setBackgroundResource(R.drawable.ic_button_cast_selector);
				
				TextView txDown = (TextView) wizards.findViewById(R.id.text_down);
				txDown.setOnClickListener(this);
				txDown.setBackgroundResource(R.drawable.ic_button_cast_selector);
				
				TextView txAgain = (TextView) wizards.findViewById(R.id.text_again);
				txAgain.setOnClickListener(this);
				txAgain.setBackgroundResource(R.drawable.ic_button_cast_selector);
				
				TextView txYes = (TextView) wizards.findViewById(R.id.text_yes);
				txYes.setOnClickListener(this);
				txYes.setBackgroundResource(R.drawable.ic_button_cast_selector);
				
				mDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.str_wizards_info_4_1)
				.setView(wizards)
				.create();
				mDialog.show();
				break;
			}
			case R.id.text_four_yes:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
				
				//add device
				mActivity.addDevice(mGroupIndex, mRow, mIndex, mName,mPairMac, mIR);
				break;
			case R.id.text_up: 
				mHandler.sendEmptyMessage(2);
				break;
			case R.id.text_again: 
				mHandler.sendEmptyMessage(1);
				break;
			case R.id.text_down: 
				mHandler.sendEmptyMessage(0);
				break;
			case R.id.text_yes: {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}

				// The second dialog holds the power switch, mode and temperature keys plus no/yes
				// buttons; the fields bound here are what performUiRefresh updates.
				final View wizards = factory.inflate(R.layout.fragment_temp_air_remote_match_one_second, null);
				
				/// addView fragment here.
				LinearLayout mAirPowerSwitch = (LinearLayout) wizards.findViewById(R.id.air_power_switch);
				ALog.i(TAG, "text_yes text");
				// The switch starts off and is added to the air_power_switch container; every
				// change, on or off, sends the same power key.
				mFragmentSV = new FragmentSwitchView(mActivity, false);
				mFragmentSV.setOnCheckedChangeListener(new FragmentSwitchView.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(boolean isChecked) {
						ALog.i(TAG, "isChecked:" + isChecked);
						onPowerCheckChange();
					}
					
				});
				mAirPowerSwitch.addView(mFragmentSV);
									
				mAirModeAutoImg = (EntryImageView) wizards.findViewById(R.id.air_mode_auto_img);
				mAirModeCoolImg = (EntryImageView) wizards.findViewById(R.id.air_mode_cool_img);
				mAirModeDryingImg = (EntryImageView) wizards.findViewById(R.id.air_mode_drying_img);
				mAirModeWindImg = (EntryImageView) wizards.findViewById(R.id.air_mode_wind_img);
				mAirModeWarmImg = (EntryImageView) wizards.findViewById(R.id.air_mode_warm_img);
				mAirModeImg = (TextView) wizards.findViewById(R.id.air_mode_img);
				mAirModeImg.setOnClickListener(this);
				mAirModeAutoTxt = (TextView) wizards.findViewById(R.id.air_mode_auto_txt);
				mAirModeCoolTxt = (TextView) wizards.findViewById(R.id.air_mode_cool_txt);
				mAirModeDryingTxt = (TextView) wizards.findViewById(R.id.air_mode_drying_txt);
				mAirModeWindTxt = (TextView) wizards.findViewById(R.id.air_mode_wind_txt);
				mAirModeWarmTxt = (TextView) wizards.findViewById(R.id.air_mode_warm_txt);
				mAirAddImg = (EntryImageView) wizards.findViewById(R.id.air_remote_add);
				mAirAddImg.setOnClickListener(this);
				mAirAddImg.setbPressColorFiler(true);
				mAirSubImg = (EntryImageView) wizards.findViewById(R.id.air_remote_sub);
				mAirSubImg.setOnClickListener(this);
				mAirSubImg.setbPressColorFiler(true);
				mAirDegree = (ImageView) wizards.findViewById(R.id.air_degree_centigrade);
				mAirRemoteValue = (TextView) wizards.findViewById(R.id.air_remote_value);
				
				TextView txFourNo = (TextView) wizards.findViewById(R.id.text_four_no);
				txFourNo.setOnClickListener(this);
				TextView txFourYes = (TextView) wizards.findViewById(R.id.text_four_yes);
				txFourYes.setOnClickListener(this);
				
				mDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.str_wizards_info_4_1)
				.setView(wizards)
				.create();
				mDialog.show();
				
				//then perform ui refresh
				performUiRefresh();
				break;
			}
			case R.id.text_air_power:
				key = 49153;
				break;
			case R.id.air_mode_img:
				key = 49155;
				break;
			case R.id.air_remote_add:{
				key = 49163;
				break;
			}
			case R.id.air_remote_sub:{
				key =  49165;
				break;
			}
			
			default:
				break;
		}

		// Lookup and send for the key buttons: Search takes the row, the current index and the
		// key, and a null result ends the click without refreshing the panel.
		if (key != 0) {
			byte[] dataKey;
			try {
				dataKey = mIR.Search(mRow, mIndex, key);
				if (dataKey != null) {
					sendKey(dataKey, dataKey.length);
				} else {
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 更新空调遥控器控件(内含实现空调UI界面与设备的数据同步)
			if (mType == 49152) {
				performUiRefresh();
			}

			if (bSend != true) {
				Dialog dlg = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(R.string.str_study_start_info_6)
					.setIcon(R.drawable.ic_launcher)
					.setNegativeButton(R.string.scan_device_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					})
					.setPositiveButton(R.string.scan_device_yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (mDialog != null && mDialog.isShowing()) {mDialog.cancel();}
							Intent intent = new Intent("ET.SONG.BROADCAST.SCAN.DEVICE");
							getActivity().sendBroadcast(intent);
						}
					})
					.create();
				dlg.show();
			}
		}		
	}
	
	//实现空调UI界面DataView
	public void performUiRefresh() {
			
		// Power 1 enables the mode button and highlights the one mode that matches GetMode, 1
		// through 5. Any other power value greys every mode, makes the mode button unclickable and
		// disables the temperature controls. A mode outside 1 to 5 leaves the mode images
		// unchanged.
		ALog.i(TAG, "get power:" + ((AIR) mIR).GetPower());
		if (((AIR) mIR).GetPower() == 1) {
			ALog.i(TAG, "mode:" + ((AIR) mIR).GetMode());
			mAirModeImg.setClickable(true);
			switch (((AIR) mIR).GetMode()){
			
			case 1:{//自动
				
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_2);
				mAirModeAutoTxt.setTextColor(getResources().getColor(R.color.head_title_color));
				
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				
				break;
			}
			case 2:{//制冷
				
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_2);
				mAirModeCoolTxt.setTextColor(getResources().getColor(R.color.head_title_color));
				
				mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				
				break;
			}
			case 3:{//除湿
				
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_2);
				mAirModeDryingTxt.setTextColor(getResources().getColor(R.color.head_title_color));
				
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				
				break;
			}
			case 4:{//送风
					
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_2);
				mAirModeWindTxt.setTextColor(getResources().getColor(R.color.head_title_color));
				
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_1);
				mAirModeWarmTxt.setTextColor(mScreenTextFaultColor);
				
				break;
			}
			case 5:{//制热
				
				mAirModeAutoImg.setImageResource(R.drawable.air_mode_auto_1);
				mAirModeAutoTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeCoolImg.setImageResource(R.drawable.air_mode_cool_1);
				mAirModeCoolTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeDryingImg.setImageResource(R.drawable.air_mode_drying_1);
				mAirModeDryingTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWindImg.setImageResource(R.drawable.air_mode_wind_1);
				mAirModeWindTxt.setTextColor(mScreenTextFaultColor);
				
				mAirModeWarmImg.setImageResource(R.drawable.air_mode_warm_2);
				mAirModeWarmTxt.setTextColor(getResources().getColor(R.color.head_title_color));
				
				break;
			}
			}//switch
			
			// Temp adjust on UI, only in cool and warm mode
			if (((AIR) mIR).GetMode() == 2 || ((AIR) mIR).GetMode() == 5) {
				// Shows the AIR temperature byte as decimal text, so 26 displays "26", and
				// reattaches the add and sub click listeners.
				mAirRemoteValue.setTextColor(getResources().getColor(R.color.head_title_color));
				mAirRemoteValue.setText(Byte.valueOf(((AIR) mIR).GetTemp()).toString());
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
				// With the listeners removed, add and sub taps never reach onClick, so no
				// temperature key is sent in other modes.
				mAirAddImg.setOnClickListener(null);
				mAirAddImg.setbPressColorFiler(false);
				mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
				mAirSubImg.setOnClickListener(null);
				mAirSubImg.setbPressColorFiler(false);
				mAirDegree.setImageResource(R.drawable.air_degree_centigrade_nofocus);
			}
		} else {
			// power off
			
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
			
			mAirModeImg.setClickable(false);

			mAirRemoteValue.setTextColor(mScreenTextFaultColor);
			// Removing these listeners also keeps temperature keys from being sent while the power
			// is off.
			mAirAddImg.setImageResource(R.drawable.air_add_nofocus);
			mAirAddImg.setOnClickListener(null);
			mAirAddImg.setbPressColorFiler(false);
			mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
			mAirSubImg.setOnClickListener(null);
			mAirSubImg.setbPressColorFiler(false);
			mAirDegree.setImageResource(R.drawable.air_degree_centigrade_nofocus);
		}
		
	}

	@Override
	public void Back() {
		// Replaces this step in temp_fragment_container with the previous matching step, passing
		// an empty Bundle, so no position from this step is carried back.
		FragmentTempAirRemoteMatchOne mFragment = new FragmentTempAirRemoteMatchOne();
		
		FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		Bundle data = new Bundle();
		mFragment.setArguments(data);
		mFragmentTransaction.replace(R.id.temp_fragment_container, mFragment);
		mFragmentTransaction.commit();
	}
	
		
	
	public class RecvReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any RSBACK broadcast returns to the previous step; the intent carries nothing else
			// that is checked.
			if (intent.getAction().equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) {
				Back();
			}
		}
	}



	/**
	 * Temperature, battery and RSSI callbacks are ignored in this step; only key acknowledgements
	 * are acted on.
	 */
	@Override
	public void onTempStatusChanged(String value, String macAddr) {
		
	}



	@Override
	public void onBattChanged(String value, String macAddr) {
		
	}



	@Override
	public void onBatteryStatusChanged(String value, String macAddr) {
		
	}
	
	public void onRemoteKeyAckSign(String value, String macAddr) {
		// Only a "SUCCESS" acknowledgement from the paired address counts; the toast is shown
		// through handler message 3 rather than directly in the callback.
		if (macAddr.equals(mPairMac) && value.equals("SUCCESS")) {
			mHandler.sendEmptyMessage(3);
		}
	}



	@Override
	public void onRemoteRssi(String value, String macAddr) {

	}

	
	/**
	 *    send the remote key as a hex string to the paired device
	 */	
	public void sendKey(byte[] byKey, int length) {
		// Packs the code for HomeSafetyCommandHandler as the first length bytes in hex, the length
		// as decimal text and the paired address, under the command "temp_send_remote_key"; a
		// 4-byte code sends "4" as its length.
		String hexString = Conversion.BytetohexString(byKey, length);
		HashMap<String, String> keyValueMap = new HashMap<>();
		keyValueMap.put("device_mac", mPairMac);
		keyValueMap.put("temp_remote_key_length", "" + length);
		keyValueMap.put("temp_remote_key", hexString);
		HomeSafetyCommandHandler.getInstance().send("temp_send_remote_key", keyValueMap);
	}
	
}
