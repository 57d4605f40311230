package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;

/** The IR sensor page: pick the sensor, its info, rename it, forget it, or leave the remote. */
public class FragmentMore extends SherlockFragment implements IBack, AdapterView.OnItemClickListener {
	private ActivityMainP2P mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActivityMainP2P) getActivity();
		mActivity.ShowBottom();
		mActivity.ShowTempHumi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.et_key_grid, container, false);
		((TextView) view.findViewById(R.id.et_grid_title)).setText(getString(R.string.et_sensor,
				ETSave.getInstance(mActivity).get("ble_address")));
		GridView grid = (GridView) view.findViewById(R.id.et_grid);
		grid.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.et_more_items)));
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
		args.putInt("group", 0);
		fragment.setArguments(args);
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Back();
		}
	};
}
