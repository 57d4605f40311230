package com.galnovan.boxassistant.healthy.temphumi_control.main;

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
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;

/**
 * Matching step 1 for the sensor pair_mac (else the sensor last opened): choose the brand and test
 * its codes (FragmentTempAirRemoteMatchTwo), or learn a key from the AC's remote and score the
 * brand's codes (FragmentTempAirRemoteMatchFour).
 */
public class FragmentTempAirRemoteMatchOne extends SherlockFragment implements IBack, AdapterView.OnItemClickListener {
	private TempHumiControlManagerActivity mActivity;
	private String mPairMac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mActivity.HideButton();
		mActivity.setTextTitle(getString(R.string.temp_match_title));
		Bundle args = getArguments();
		mPairMac = args == null ? null : args.getString("pair_mac");
		if (mPairMac == null) {
			mPairMac = mActivity.getmCurMac();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.et_key_grid, container, false);
		GridView grid = (GridView) view.findViewById(R.id.et_grid);
		grid.setNumColumns(1);
		grid.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.temp_match_ways)));
		grid.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity.registerReceiver(mReceiver, new IntentFilter("ET.SONG.BROADCAST.APP.HXD.RSBACK"));
	}

	@Override
	public void onStop() {
		super.onStop();
		mActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment fragment;
		Bundle args = new Bundle();
		args.putString("pair_mac", mPairMac);
		if (position == 0) {
			fragment = new FragmentTempAirRemoteMatchTwo();
		} else {
			fragment = new FragmentTempAirRemoteMatchFour();
			args.putInt("type", 0xC000);
			args.putInt("group", 0);
		}
		fragment.setArguments(args);
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.temp_fragment_container, fragment)
				.commit();
	}

	@Override
	public void Back() {
		FragmentTempDeviceManager fragment = new FragmentTempDeviceManager();
		Bundle args = new Bundle();
		args.putInt("group", 0);
		fragment.setArguments(args);
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.temp_fragment_container, fragment)
				.commit();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Back();
		}
	};
}
