/*
 * Shows the sensor page. The title names the address saved under "ble_address" in ETSave, and the
 * grid lists et_more_items. Each cell position calls one activity action with the tapped view, and
 * any position past 3 exits. Back opens the device list of the first group.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;

import java.util.Arrays;

/** The IR sensor page: pick the sensor, its info, rename it, forget it, or leave the remote. */
public class FragmentMore extends FragmentBack {
	private ActivityMainP2P mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActivityMainP2P) getActivity();
		// This page shows the bottom bar and the temperature/humidity view;
		// FragmentDevice.onItemClick hides them again when a remote opens.
		mActivity.ShowBottom();
		mActivity.ShowTempHumi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateGrid(inflater, container);
		mTitle.setText(getString(R.string.et_sensor, ETSave.getInstance(mActivity).get("ble_address")));
		setItems(Arrays.asList(getResources().getStringArray(R.array.et_more_items)));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order of et_more_items, so reordering that array changes which
		// action each cell runs.
		switch (position) {
		case 0:
			mActivity.scanDevice(view);
			break;
		case 1:
			mActivity.showInfo(view);
			break;
		case 2:
			mActivity.editName(view);
			break;
		case 3:
			mActivity.disconnectClear(view);
			break;
		default:
			mActivity.exit(view);
			break;
		}
	}

	@Override
	public void Back() {
		FragmentDevice fragment = new FragmentDevice();
		Bundle args = new Bundle();
		// Back always returns to group 0, whichever group was open before.
		args.putInt("group", 0);
		fragment.setArguments(args);
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}
}
