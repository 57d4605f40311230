/*
 * Shows the two ways of matching an air conditioner remote and starts the chosen one for a sensor.
 * onCreate fixes the sensor MAC, using the argument or else the activity's current sensor.
 * onCreateView lists the ways from a string array in one column. A click on row 0 opens
 * FragmentTempAirRemoteMatchTwo, and any other row opens FragmentTempAirRemoteMatchFour with type
 * 0xC000 and group 0. Back replaces the screen with the device manager.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.main.FragmentBack;

import java.util.Arrays;

/**
 * Matching step 1 for the sensor pair_mac (else the sensor last opened): choose the brand and test
 * its codes (FragmentTempAirRemoteMatchTwo), or learn a key from the AC's remote and score the
 * brand's codes (FragmentTempAirRemoteMatchFour).
 */
public class FragmentTempAirRemoteMatchOne extends FragmentBack {
	private TempHumiControlManagerActivity mActivity;
	private String mPairMac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mActivity.HideButton();
		mActivity.setTextTitle(getString(R.string.temp_match_title));
		Bundle args = getArguments();
		// The arguments may be absent. A missing or null pair_mac falls back to the activity's
		// current sensor.
		mPairMac = args == null ? null : args.getString("pair_mac");
		if (mPairMac == null) {
			mPairMac = mActivity.getmCurMac();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateGrid(inflater, container);
		// One column, so each matching way fills a full row.
		mGrid.setNumColumns(1);
		setItems(Arrays.asList(getResources().getStringArray(R.array.temp_match_ways)));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment fragment;
		Bundle args = new Bundle();
		args.putString("pair_mac", mPairMac);
		// Row 0 is the first entry of temp_match_ways. Every other row leads to the learn path.
		if (position == 0) {
			fragment = new FragmentTempAirRemoteMatchTwo();
		} else {
			fragment = new FragmentTempAirRemoteMatchFour();
			// These are the type and group the learn path reads. Without them it would fall back
			// to 0xC000 and group 0 on its own.
			args.putInt("type", 0xC000);
			args.putInt("group", 0);
		}
		fragment.setArguments(args);
		// Not added to the back stack; returning is handled by the Back override instead.
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.temp_fragment_container, fragment)
				.commit();
	}

	@Override
	public void Back() {
		FragmentTempDeviceManager fragment = new FragmentTempDeviceManager();
		Bundle args = new Bundle();
		// The device manager is reopened for group 0.
		args.putInt("group", 0);
		fragment.setArguments(args);
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.temp_fragment_container, fragment)
				.commit();
	}
}
