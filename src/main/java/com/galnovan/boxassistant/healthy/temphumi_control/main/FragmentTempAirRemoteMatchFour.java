/*
 * Reuses the parent's brand list as the first step of learn-matching. onCreate reads the
 * arguments, defaulting type to 0xC000 and pair_mac to the activity's current sensor, and sets the
 * title. A brand click packs type, group, the brand's position and name, and the sensor into
 * arguments for FragmentTempAirRemoteMatchFourFirst. That fragment is pushed onto the back stack.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.main.AdapterPYinItem;

/**
 * Learn-match step 1: the same brand list as FragmentTempAirRemoteMatchTwo (args type, group,
 * pair_mac); the chosen brand goes to FragmentTempAirRemoteMatchFourFirst, which learns a key and
 * scores the brand's codes against it.
 */
public class FragmentTempAirRemoteMatchFour extends FragmentTempAirRemoteMatchTwo {
	private int mType;
	private int mGroup;
	private String mPairMac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must have been set before onCreate. FragmentTempAirRemoteMatchOne always sets
		// them for this screen.
		Bundle args = getArguments();
		mType = args.getInt("type", 0xC000);
		mGroup = args.getInt("group");
		TempHumiControlManagerActivity activity = (TempHumiControlManagerActivity) getActivity();
		// Falls back to the sensor the activity currently holds when no pair_mac was passed.
		mPairMac = args.getString("pair_mac", activity.getmCurMac());
		activity.setTextTitle(getString(R.string.temp_match_learn_title));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// getItemAtPosition accounts for list headers, so the clicked row maps to the right brand
		// item.
		AdapterPYinItem item = (AdapterPYinItem) l.getItemAtPosition(position);
		Bundle args = new Bundle();
		args.putInt("type", mType);
		args.putInt("group", mGroup);
		// The brand's own position value is passed on, not the row index in the sorted list.
		args.putInt("index", item.getPos());
		args.putString("name", item.getBrand());
		args.putString("pair_mac", mPairMac);
		FragmentTempAirRemoteMatchFourFirst fragment = new FragmentTempAirRemoteMatchFourFirst();
		fragment.setArguments(args);
		// Pushed onto the back stack, so Back returns to this brand list.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.temp_fragment_container, fragment).addToBackStack(null).commit();
	}
}
