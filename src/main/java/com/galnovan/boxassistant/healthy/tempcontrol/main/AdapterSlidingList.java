package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The sliding menu's rows; device rows are indented under their group. */
public class AdapterSlidingList extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final ArrayList<AdapterSlidingItem> mItems;

	public AdapterSlidingList(Context context, ArrayList<AdapterSlidingItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		AdapterSlidingItem item = mItems.get(position);
		view.setText(item.getTitle());
		int pad = view.getPaddingRight();
		view.setPadding(item.isGroup() ? pad : pad * 3, view.getPaddingTop(), pad, view.getPaddingBottom());
		return view;
	}
}
