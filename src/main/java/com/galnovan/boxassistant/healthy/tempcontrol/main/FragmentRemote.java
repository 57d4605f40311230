/*
 * Base of every device remote. A subclass only supplies its key-label array and may override
 * title(), learnSelect() and onKeySent(). onCreate finds the device through the group and device
 * indices in ETPage, so ETPage must still hold the lists FragmentDevice counted them in. A learn
 * result that arrives while the page is started is stored on the key it names, and the device is
 * then saved.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETKey;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;

import et.song.tool.ETTool;

import java.util.Arrays;

/**
 * A device's remote (args group, device): its keys in a grid. Key i has the code (device type |
 * 2i+1); a press sends the device's value for it through the picked IR sensor (ETGlobal.mTg), a
 * long press learns it from the original remote (the activity's learn broadcasts) and stores it.
 */
public abstract class FragmentRemote extends FragmentBack implements AdapterView.OnItemLongClickListener {
	/** Device types in the order of R.array.et_device_types. */
	static final int[] TYPES = { 8192, 8448, 16384, 8960, 24576, 49152, 32768, 40960, 57344, 11008,
			ETDevice.TYPE_CUSTOM };

	/**
	 * The label order fixes each key's code, so inserting a label in the middle changes the codes
	 * of all later keys and they no longer match stored ones.
	 */
	private final int mKeysRes;
	private int mGroupIndex;
	protected ETDevice mDevice;

	protected FragmentRemote(int keysRes) {
		mKeysRes = keysRes;
	}

	/** The remote fragment for a device type, or null. */
	static Fragment forType(int type) {
		// Returning null here makes FragmentDevice ignore the tap on such a device.
		switch (type) {
		case 8192:
			return new FragmentTV();
		case 8448:
			return new FragmentIPTV();
		case 16384:
			return new FragmentSTB();
		case 8960:
			return new FragmentDC();
		case 24576:
			return new FragmentDVD();
		case 49152:
			return new FragmentAIR();
		case 32768:
			return new FragmentFans();
		case 40960:
			return new FragmentPJT();
		case 57344:
			return new FragmentLight();
		case 11008:
			return new FragmentPOWER();
		case ETDevice.TYPE_CUSTOM:
			return new FragmentCustom();
		default:
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FragmentDevice always sets both "group" and "device" before opening a remote.
		mGroupIndex = getArguments().getInt("group");
		ETGroup group = (ETGroup) ETPage.getInstance(getActivity()).GetItem(mGroupIndex);
		mDevice = (ETDevice) group.GetItem(getArguments().getInt("device"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateGrid(inflater, container);
		mTitle.setText(title());
		setItems(Arrays.asList(getResources().getStringArray(mKeysRes)));
		mGrid.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(mReceiver, new IntentFilter("ET.SONG.BROADCAST.APP.HXD.RS.PASS.LEARN"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}

	protected String title() {
		return mDevice.GetName();
	}

	/** "0" learns a short code (110 bytes), "1" a long one (230). */
	protected String learnSelect() {
		return "0";
	}

	/** Called after a key went out. */
	protected void onKeySent() {
	}

	int keyCode(int position) {
		// For example, type 8192 and position 2 give 8192 | 5 = 8197. The numbered types in TYPES
		// are multiples of 256, so for up to 128 keys (codes up to 255) the OR does not touch the
		// type bits.
		return mDevice.GetType() | (2 * position + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (ETGlobal.mTg == null) {
			Toast.makeText(getActivity(), R.string.et_no_sensor, Toast.LENGTH_SHORT).show();
			return;
		}
		int code = keyCode(position);
		byte[] value = null;
		try {
			// A key with no row gives null without calling GetKeyValue. An exception from the
			// lookup also leaves null, and the user sees the not-learned toast.
			value = mDevice.GetKeyByValue(code) == null ? null : mDevice.GetKeyValue(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (value == null) {
			Toast.makeText(getActivity(), R.string.et_not_learned, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Write errors are only logged, and onKeySent runs after the attempt either way.
			ETGlobal.mTg.write(value, value.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		onKeySent();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (ETGlobal.mTg == null) {
			Toast.makeText(getActivity(), R.string.et_no_sensor, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
			intent.putExtra("select", learnSelect());
			// The receiver reads the key code back from the result's "key" extra, so the result is
			// stored on the key named there.
			intent.putExtra("key", keyCode(position));
			getActivity().sendBroadcast(intent);
		}
		// The long press is reported as handled even when no sensor is picked.
		return true;
	}

	/** Stores a learned code (hex of the framed code) as the key's own value (state 1). */
	void saveLearned(int code, String hex) {
		ETKey key = mDevice.GetKeyByValue(code);
		// A key learned for the first time is created and attached to the device before its value
		// is set.
		if (key == null) {
			key = new ETKey();
			key.SetKey(code);
			mDevice.SetKey(key);
		}
		key.SetValue(ETTool.HexStringToBytes(hex));
		// State 1 makes the stored bytes the key's source, replacing any code-set source it had.
		key.SetState(1);
		// The key changes only in memory until this update; without it the next ETPage.Load would
		// read the old value back.
		mDevice.Update(ETDB.getInstance(getActivity()));
		Toast.makeText(getActivity(), R.string.et_learned, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void Back() {
		FragmentDevice fragment = new FragmentDevice();
		Bundle args = new Bundle();
		// Back returns to the list of the group this remote was opened from.
		args.putInt("group", mGroupIndex);
		fragment.setArguments(args);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.commit();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String select = intent.getStringExtra("select");
			String msg = intent.getStringExtra("msg");
			// 99/100 are the AC match's learns, not a key of this remote
			if (("0".equals(select) || "1".equals(select)) && msg != null) {
				// The code comes from the intent, not from the last cell long-pressed; without a
				// "key" extra it is 0.
				saveLearned(intent.getIntExtra("key", 0), msg);
			}
		}
	};
}
