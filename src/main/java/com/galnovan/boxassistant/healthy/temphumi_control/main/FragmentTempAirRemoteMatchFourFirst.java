/*
 * Runs one step of an air-conditioner remote matching wizard: it requests a key capture, ranks
 * candidate code columns from a bundled asset table, sends the power code of the column the user
 * picks, and then opens a control dialog to test and confirm it. Key bytes come from the IR model
 * built in onCreateView and are written to the paired device through the shared P2P I/O singleton,
 * addressed by mPairMac. The capture reply arrives as a broadcast that RecvReceiver turns into the
 * list through GetCol, so the receiver registered in onStart must be live before the request is
 * sent. performUiRefresh reads power, mode and temperature back from the same model after keys are
 * searched, so the model in mIR is the state the list click, the dialog buttons and the refresh
 * share. Confirming hands row, column, name, MAC and model to the host activity, while Back or a
 * back broadcast swaps in the previous wizard fragment.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.home.view.EntryImageView;

import et.song.device.FastComparator;
import et.song.device.FastItem;
import et.song.jni.ir.ETIR;
import et.song.remote.face.IR;
import et.song.remote.instance.AIR;
import et.song.tool.ETTool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements IBack so back navigation can be routed here, and TempStatusChangedCallback to hear
 * acknowledgements for keys it writes; it is registered for those only between onResume and
 * onPause.
 */
public class FragmentTempAirRemoteMatchFourFirst extends SherlockListFragment
		implements View.OnClickListener, IBack, BluetoothTempActionHandler.TempStatusChangedCallback {

	private static final String TAG = FragmentTempAirRemoteMatchFourFirst.class.getSimpleName();
	
	/**
	 * Holds the control dialog built in showNextDialog; the No and Yes views inside it and
	 * addDevice cancel it through this field.
	 */
	private AlertDialog mDialog = null;
	private TempHumiControlManagerActivity mActivity;
	private TempHumiControlP2PIo mTempIo;

	/**
	 * Device type from the arguments; it selects the IR model in ETIR.Builder and gates the dialog
	 * refresh in onClick.
	 */
	private int mType;
	private int mGroupIndex;
	/**
	 * Row from the "index" argument; it names the asset file air/<row>.db and is the first
	 * coordinate of every key search.
	 */
	private int mRow;
	/**
	 * Column of the chosen candidate; it stays 0 until onListItemClick sets it, so a key searched
	 * before any choice uses column 0.
	 */
	private int mCol;
	/**
	 * Built from mType in onCreateView and cast to AIR in several methods, so the builder must
	 * return an AIR for this type or those casts throw ClassCastException.
	 */
	private IR mIR = null;
	private String mName;
	/**
	 * Candidates shown in the list; each capture reply replaces it wholesale.
	 */
	private List<FastItem> mList = new ArrayList<FastItem>();
	private ListView mListView = null;
	private TextView mAirModeImg;
	private EntryImageView mAirModeAutoImg;
	private EntryImageView mAirModeCoolImg;
	private EntryImageView mAirModeDryingImg;
	private EntryImageView mAirModeWindImg;
	private EntryImageView mAirModeWarmImg;
	private TextView mAirModeAutoTxt;
	private TextView mAirModeCoolTxt;
	private TextView mAirModeDryingTxt;
	private TextView mAirModeWindTxt;
	private TextView mAirModeWarmTxt;
	private EntryImageView mAirAddImg;
	private EntryImageView mAirSubImg;
	private TextView mAirRemoteValue;
	/**
	 * Opaque colour for unselected or disabled entries, set against head_title_color for the
	 * active one.
	 */
	private final int mScreenTextFaultColor = 0xff2d9be9; 
	private ImageView mAirDegree;
	/**
	 * Power switch created inside the control dialog; each toggle sends the power key.
	 */
	private FragmentSwitchView mFragmentSV;

	/**
	 * MAC of the paired device; it is the write target for keys and the filter for
	 * acknowledgements.
	 */
	private String mPairMac;
	
	private RecvReceiver mReceiver;
	
	private BluetoothTempActionHandler mTempActionHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required here; a missing int reads as 0 and a missing string as null.
		mType = getArguments().getInt("type");
		mGroupIndex = getArguments().getInt("group");
		mRow = getArguments().getInt("index");
		mName = getArguments().getString("name");

		mPairMac = getArguments().getString("pair_mac");
		
		// The host must be a TempHumiControlManagerActivity or this cast throws.
		mActivity = (TempHumiControlManagerActivity)this.getActivity();
		mTempIo = TempHumiControlP2PIo.getInstance();
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_temp_air_remote_match_four_first, container,
				false);
		mListView = (ListView) v.findViewById(android.R.id.list);
		TextView textTest = (TextView) v.findViewById(R.id.text_test);
		textTest.setOnClickListener(this);

		// The model is built once per view creation, so its state carries across every key sent
		// from this view.
		mIR = ETIR.Builder(mType);

		mActivity.setTextTitle(mName);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A fresh receiver on each start; onStop unregisters this same instance, so the two calls
		// must stay paired or Android throws on unregister or the receiver leaks.
		mReceiver = new RecvReceiver();
		IntentFilter recvFilter = new IntentFilter();
		recvFilter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.PASS.LEARN");
		recvFilter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		getActivity().registerReceiver(mReceiver, recvFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Sets the singleton's callback to null, not only this fragment's entry, so acks arriving
		// while paused are dropped.
		mTempActionHandler.setTempStatusChangedCallback(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mTempActionHandler.setTempStatusChangedCallback(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any items, so this step shows no action items of its own.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ALog.i("Home", "Home");
		boolean bFlag = false;
		switch (item.getItemId()) {
		// The Up button behaves like the wizard back step.
		case android.R.id.home:
			Back();
			bFlag = true;
			break;
		default:
			bFlag = super.onOptionsItemSelected(item);
			break;
		}

		return bFlag;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View view) {
		// k stays 0 for views that send no IR key; the codes below are key ids handed to
		// mIR.Search with mRow and mCol.
		int k = 0;
		switch (view.getId()) {
		case R.id.text_air_power:
			k = 0xc001;
			break;
		case R.id.air_remote_sub:
			k = 0xc00d;
			break;
		case R.id.air_remote_add:
			k = 0xc00b;
			break;
		case R.id.air_mode_img:
			k = 0xc003;
			break;
		case R.id.text_test:
			// Requests a key capture; the reply is the PASS.LEARN broadcast carrying the same
			// select value "99", which RecvReceiver turns into the list.
			Intent intentStartLearn = new Intent(
					"ET.SONG.BROADCAST.APP.HXD.RSFOUND.COL");
			intentStartLearn.putExtra("select", "99");
			intentStartLearn.putExtra("key", 0);
			FragmentTempAirRemoteMatchFourFirst.this.getActivity()
					.sendBroadcast(intentStartLearn);
			break;
		case R.id.text_four_no:
			// No in the control dialog only closes it, leaving the list for another pick.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
			break;
		case R.id.text_four_yes:
			addDevice();
			break;
		}
		// A null key returns before the refresh; a thrown exception is only printed and the
		// refresh still runs.
		if (k != 0) {
			try {
				byte[] key = mIR.Search(mRow, mCol, k);
				if (key == null)
					return;
				mTempIo.write(mPairMac, key, key.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 49152 equals 0xc000; only for this type is the model read as AIR to redraw the
			// dialog.
			if (mType == 49152) {
				performUiRefresh();
			}
		}
	}

	@Override
	public void Back() {
		// Replaces this step with FragmentTempAirRemoteMatchFour carrying type and group; the
		// transaction is not added to the back stack, so popping the stack does not return here.
		FragmentTempAirRemoteMatchFour fragment = new FragmentTempAirRemoteMatchFour();
		FragmentTransaction mFragmentTransaction = this.getActivity()
				.getSupportFragmentManager().beginTransaction();

		Bundle bundle = new Bundle();
		bundle.putInt("type", mType);
		bundle.putInt("group", mGroupIndex);
		fragment.setArguments(bundle);
		mFragmentTransaction.replace(R.id.temp_fragment_container, fragment);
		mFragmentTransaction.commit();
	}

	/**
	 * Handles the back broadcast and the capture reply; it lives only between onStart and onStop.
	 */
	public class RecvReceiver extends BroadcastReceiver {
		@SuppressLint("InflateParams")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) {
				Back();
			} else if (action
					.equals("ET.SONG.BROADCAST.APP.HXD.RS.PASS.LEARN")) {
				try {
					ALog.i("Recv", "Recv");
					// Any exception here, such as a missing extra or asset, is caught below before
					// the adapter is set, leaving the old list on screen.
					String select = intent.getStringExtra("select");
					String msg = intent.getStringExtra("msg");
					ALog.i("Key", String
							.valueOf(ETTool.HexStringToBytes(msg).length));
					if (select.equals("99")) {
						mList = GetCol(mType, mRow, msg);
					} else if (select.equals("100")) {
					}
					// A new adapter on every reply so the list shows the newly ranked candidates.
					mListView.setAdapter(new AdapterList(getActivity(), mList));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item's col becomes mCol, which later keys and addDevice use.
		FastItem item = (FastItem) l.getItemAtPosition(position);
		mCol = item.col;
		int k = 0;
		k = 0xc001;
		if (k != 0) {
			try {
				byte[] key = mIR.Search(mRow, mCol, k);
				AIR mIR_AC = (AIR) mIR;
				
				//强制现在电源关状态，空调现电源为开状态时，发送空调开命令，使得空调都为开的状态
				if(mIR_AC.GetPower() == 0) {
					key = mIR.Search(mRow, mCol, k);
				}
				
				// A null key from the last search stops here, so no prompt is shown.
				if (key == null)
					return;
				mTempIo.write(mPairMac, key, key.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After the power code is sent, asks whether the appliance reacted; Yes opens the full
			// control dialog, No closes only this prompt.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle(mName);
			builder.setMessage(R.string.str_wizards_info_4_1);
			builder.setPositiveButton(R.string.str_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showNextDialog();
						}
					});
			builder.setNegativeButton(R.string.str_no_back,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@SuppressLint("InflateParams")
	public void showNextDialog() {
		// Cancels an earlier control dialog so at most one is tracked in mDialog.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		View v = LayoutInflater
				.from(this.getActivity())
				.inflate(R.layout.fragment_temp_air_remote_match_one_second, null);
		
		LinearLayout mAirPowerSwitch = (LinearLayout) v.findViewById(R.id.air_power_switch);
		ALog.i(TAG, "text_yes text");
		mFragmentSV = new FragmentSwitchView(mActivity, false);
		mFragmentSV.setOnCheckedChangeListener(new FragmentSwitchView.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(boolean isChecked) {
				
				ALog.i(TAG, "isChecked:" + isChecked);
				// Each toggle sends the same power key whatever isChecked holds; the switch
				// position is not read.
				onPowerCheckChange();
				
			}
		});
		
		mAirPowerSwitch.addView(mFragmentSV);
		
		mAirModeAutoImg = (EntryImageView) v.findViewById(R.id.air_mode_auto_img);
		mAirModeCoolImg = (EntryImageView) v.findViewById(R.id.air_mode_cool_img);
		mAirModeDryingImg = (EntryImageView) v.findViewById(R.id.air_mode_drying_img);
		mAirModeWindImg = (EntryImageView) v.findViewById(R.id.air_mode_wind_img);
		mAirModeWarmImg = (EntryImageView) v.findViewById(R.id.air_mode_warm_img);
		mAirModeImg = (TextView) v.findViewById(R.id.air_mode_img);
		mAirModeImg.setOnClickListener(this);
		
		mAirModeAutoTxt = (TextView) v.findViewById(R.id.air_mode_auto_txt);
		mAirModeCoolTxt = (TextView) v.findViewById(R.id.air_mode_cool_txt);
		mAirModeDryingTxt = (TextView) v.findViewById(R.id.air_mode_drying_txt);
		mAirModeWindTxt = (TextView) v.findViewById(R.id.air_mode_wind_txt);
		mAirModeWarmTxt = (TextView) v.findViewById(R.id.air_mode_warm_txt);
		
		// These listeners are set here, but performUiRefresh may clear them again depending on
		// power and mode.
		mAirAddImg = (EntryImageView) v.findViewById(R.id.air_remote_add);
		mAirAddImg.setOnClickListener(this);
		mAirAddImg.setbPressColorFiler(true);
		mAirSubImg = (EntryImageView) v.findViewById(R.id.air_remote_sub);
		mAirSubImg.setOnClickListener(this);
		mAirSubImg.setbPressColorFiler(true);
		mAirDegree = (ImageView) v.findViewById(R.id.air_degree_centigrade);
		mAirRemoteValue = (TextView) v.findViewById(R.id.air_remote_value);
		
		// No and Yes route to onClick, where they cancel the dialog or add the device.
		TextView mNoTxt = (TextView) v.findViewById(R.id.text_four_no);
		mNoTxt.setOnClickListener(this);
		
		TextView mYesTxt = (TextView) v.findViewById(R.id.text_four_yes);
		mYesTxt.setOnClickListener(this);
		
		mDialog = new AlertDialog.Builder(this.getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.str_wizards_info_4_1).setView(v).create();

		mDialog.show();

		// Runs only after every dialog view is found; performUiRefresh writes to all the mAirMode*
		// fields and would throw if called before this dialog existed.
		performUiRefresh();
	}

	/**
	 * Closes the control dialog and passes the matched row, column, name, MAC and model to the
	 * host activity to store.
	 */
	private void addDevice() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		
		((TempHumiControlManagerActivity)getActivity()).addDevice(mGroupIndex, mRow, mCol, mName, mPairMac, mIR);
	}
	
	@SuppressLint("InflateParams")
	private void addDevice_NOT_USED() {
		View v2 = LayoutInflater.from(this.getActivity()).inflate(
				R.layout.dialog_set_name, null);
		final EditText name = (EditText) v2.findViewById(R.id.edit_name);

		int len = 0;
		if (mName.length() <= 10) {
			len = mName.length();
		} else {
			len = 10;
		}
		name.setText(mName.substring(0, len));

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}

		mDialog = new AlertDialog.Builder(this.getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(R.drawable.ic_launcher)
				.setView(v2)
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ETGroup group = (ETGroup) ETPage.getInstance(
										FragmentTempAirRemoteMatchFourFirst.this
												.getActivity()).GetItem(
										mGroupIndex);

								ETDevice device = new ETDeviceAIR(mRow, mCol);
								device.SetName(name.getText().toString());
								device.SetType(49152);
								device.SetRes(0);
								device.SetGID(group.GetID());
								((ETDeviceAIR) device).setmPairMac(mPairMac);
								((ETDeviceAIR) device)
										.SetTemp(((AIR) mIR).GetTemp());
								((ETDeviceAIR) device)
										.SetMode(((AIR) mIR).GetMode());
								((ETDeviceAIR) device)
										.SetPower(((AIR) mIR).GetPower());
								((ETDeviceAIR) device)
										.SetWindRate(((AIR) mIR).GetWindRate());
								((ETDeviceAIR) device)
										.SetWindDir(((AIR) mIR).GetWindDir());
								((ETDeviceAIR) device)
										.SetAutoWindDir(((AIR) mIR).GetAutoWindDir());

								device.Inster(ETDB
										.getInstance(FragmentTempAirRemoteMatchFourFirst.this
												.getActivity()));

								FragmentTempDeviceManager fragment = new FragmentTempDeviceManager();
								FragmentTransaction mFragmentTransaction = FragmentTempAirRemoteMatchFourFirst.this
										.getActivity().getSupportFragmentManager()
										.beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putInt("group", mGroupIndex);
								fragment.setArguments(bundle);
								mFragmentTransaction.replace(
										R.id.temp_fragment_container, fragment);
								mFragmentTransaction.addToBackStack(null);
								mFragmentTransaction.commit();
							}
						}).create();
		mDialog.setTitle(R.string.str_dialog_set_name_title);
		mDialog.show();
	}

	/**
	 * Scores every line of assets/air/<row>.db against the learned key: each line is hex-decoded
	 * and scored with ETTool.Dice against the key bytes, and its zero-based line index becomes the
	 * item's col. For example a 12-line file yields cols 0 to 11, sorted by FastComparator before
	 * trimming. A missing asset makes open throw, which the caller catches.
	 */
	public List<FastItem> GetCol(int type, int row, String key) throws Exception {
		byte[] k = ETTool.HexStringToBytes(key);
		List<FastItem> mList = new ArrayList<FastItem>();
		InputStream in = getActivity().getAssets()
				.open("air/" + row + ".db");
		if (in != null) {
			BufferedReader mBufferedReader = new BufferedReader(
					new InputStreamReader(in));
			int i = 0;
			while (true) {
				String mIrInfo = mBufferedReader.readLine();
				if (mIrInfo == null) {
					break;
				}
				byte[] info = ETTool.HexStringToBytes(mIrInfo);
				mList.add(new FastItem(row, i++, "", ETTool.Dice(info, k)));
			}
			mBufferedReader.close();
			Collections.sort(mList, new FastComparator());
			// min(7, size) entries survive: with 3 lines all three stay, with 12 the first seven
			// after sorting.
			mList = mList.subList(0, 7 < mList.size() ? 7 : mList.size()); // 列表最多只要7项，多余的不要
			
			return mList;
		}
		
		return mList;
	}
	
	/**
	 * Mirrors the AIR model into the control dialog. With power 1 the mode button is enabled and
	 * modes 1 to 5 light one entry, in auto, cool, drying, wind, warm view order; another mode
	 * value leaves the entries as they were. Any power value other than 1 greys everything.
	 * Temperature and the plus and minus views are live only for modes 2 and 5; mode 3, for
	 * example, greys them and removes their listeners so no temperature key can be sent.
	 */
	public void performUiRefresh() {
		ALog.i(TAG, "get power:" + (int) ((AIR) mIR).GetPower());
		if (((AIR) mIR).GetPower() == 1) {
			ALog.i(TAG, "mode:" + (int) ((AIR) mIR).GetMode());
			mAirModeImg.setClickable(true);
			switch (((AIR) mIR).GetMode()) {
			case 1:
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
			case 2:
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
			case 3:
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
			case 4:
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
			case 5:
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
			if (((AIR) mIR).GetMode() == 2
					|| ((AIR) mIR).GetMode() == 5) {
				mAirRemoteValue.setTextColor(getResources().getColor(R.color.head_title_color));
				// The temperature byte is boxed and printed in decimal, so 26 shows as "26".
				mAirRemoteValue.setText(((Byte) ((AIR) mIR)
						.GetTemp()).toString());
				mAirAddImg.setImageResource(R.drawable.air_add);
				mAirAddImg.setOnClickListener(this);
				mAirAddImg.setbPressColorFiler(true);
				mAirSubImg.setImageResource(R.drawable.air_sub);
				mAirSubImg.setOnClickListener(this);
				mAirSubImg.setbPressColorFiler(true);
				mAirDegree.setImageResource(R.drawable.air_degree_centigrade);
			} else {
				// The number keeps its last text; only its colour dims.
				mAirRemoteValue.setTextColor(mScreenTextFaultColor);
				mAirAddImg.setImageResource(R.drawable.air_add_nofocus);
				mAirAddImg.setOnClickListener(null);
				mAirAddImg.setbPressColorFiler(false);
				mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
				mAirSubImg.setOnClickListener(null);
				mAirSubImg.setbPressColorFiler(false);
				mAirDegree.setImageResource(R.drawable.air_degree_centigrade_nofocus);
			}

		} else {
			// Power off: every mode is greyed, the mode button stops taking clicks, and the
			// temperature controls are disabled.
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
			mAirAddImg.setImageResource(R.drawable.air_add_nofocus);
			mAirAddImg.setOnClickListener(null);
			mAirAddImg.setbPressColorFiler(false);
			mAirSubImg.setImageResource(R.drawable.air_sub_nofocus);
			mAirSubImg.setOnClickListener(null);
			mAirSubImg.setbPressColorFiler(false);
			mAirDegree.setImageResource(R.drawable.air_degree_centigrade_nofocus);
		}
	}

	/**
	 * Sends the power key for the chosen row and column, then redraws from the model; a null key
	 * skips the redraw, a thrown exception does not.
	 */
	public void onPowerCheckChange() {
		int k = 0;
		k = 0xc001;
		if (k != 0) {
			try {
				byte[] key = mIR.Search(mRow, mCol, k);
				if (key == null)
					return;
				mTempIo.write(mPairMac, key, key.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			performUiRefresh();
		}
	}

	/**
	 * Temperature, battery and RSSI updates are not used by this step; these handlers are empty to
	 * satisfy the callback interface.
	 */
	@Override
	public void onTempStatusChanged(String status, String deviceMac) {
		
	}

	@Override
	public void onBattChanged(String batt, String deviceMac) {
		
	}

	@Override
	public void onBatteryStatusChanged(String status, String deviceMac) {
		
	}

	@Override
	public void onRemoteKeyAckSign(String ackSign, String pairMac) {
		// Acks for other devices are ignored; a matching SUCCESS is posted to mHandler so the
		// toast is shown on the handler's thread, not the caller's.
		if (pairMac.equals(mPairMac)) {
			if (ackSign.equals("SUCCESS")) {
				mHandler.sendEmptyMessage(AIR_REMOTE_SEND_SUCCESS);
			}
		}
	}

	@Override
	public void onRemoteRssi(String rssi, String pairMac) {
	}

	private final static int AIR_REMOTE_SEND_SUCCESS = 1;

	/**
	 * Built with the fragment, so it is bound to the Looper of the thread that creates the
	 * fragment; it only shows the success toast.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AIR_REMOTE_SEND_SUCCESS:
				Toast.makeText(mActivity, R.string.send_command_success, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Shows one row per candidate and holds the given list by reference, so that list must not
	 * change while the adapter is attached.
	 */
	public class AdapterList extends BaseAdapter {
		private List<FastItem> mItems = null;
		private LayoutInflater mInflater;

		public AdapterList(Context context, List<FastItem> list) {
			mInflater = LayoutInflater.from(context);
			mItems = list;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int id) {
			return id;
		}

		private class ViewHolder {
			TextView file_name;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View converView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered and keeps its holder in the
			// view tag for reuse.
			if (converView == null) {
				converView = mInflater.inflate(R.layout.fast_item, null);
				holder = new ViewHolder();
				holder.file_name = (TextView) converView
						.findViewById(R.id.text_name);
				converView.setTag(holder);
			} else {
				holder = (ViewHolder) converView.getTag();
			}

			// Name and col joined by a full-width colon, so name "AC" and col 4 show "AC ：4".
			holder.file_name.setText(mName + " ：" + mItems.get(position).col);

			return converView;
		}
	}
}
