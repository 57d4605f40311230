/*
 * Base for pages that show a title over a grid of strings. A subclass calls inflateGrid in
 * onCreateView before it touches mTitle or mGrid, then calls setItems with its labels; grid clicks
 * go to the subclass's onItemClick. From onStart to onStop the page listens for one broadcast
 * action and answers it with its own Back(), so only a started page reacts.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;

import java.util.List;

/**
 * A page of titled items in a grid (et_key_grid); the page gets its items' clicks, and goes Back()
 * on the back broadcast while it is started.
 */
public abstract class FragmentBack extends SherlockFragment implements IBack, AdapterView.OnItemClickListener {
	protected TextView mTitle;
	protected GridView mGrid;

	protected View inflateGrid(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.et_key_grid, container, false);
		mTitle = (TextView) view.findViewById(R.id.et_grid_title);
		mGrid = (GridView) view.findViewById(R.id.et_grid);
		// The abstract class leaves onItemClick to each subclass.
		mGrid.setOnItemClickListener(this);
		return view;
	}

	protected void setItems(List<String> items) {
		// Each call sets a new adapter, which replaces the grid's whole content.
		mGrid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered in onStart and removed in onStop to keep the pair balanced,
		// since unregistering a receiver that is not registered throws.
		getActivity().registerReceiver(mBackReceiver, new IntentFilter("ET.SONG.BROADCAST.APP.HXD.RSBACK"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mBackReceiver);
	}

	private final BroadcastReceiver mBackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Back();
		}
	};
}
