/*
 * Draws AdapterSlidingItem rows as simple text lines showing each item's title.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The sliding menu's rows; device rows are indented under their group. */
public class AdapterSlidingList extends ArrayAdapter<AdapterSlidingItem> {
	public AdapterSlidingList(Context context, ArrayList<AdapterSlidingItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		AdapterSlidingItem item = getItem(position);
		view.setText(item.getTitle());
		// The right padding is the unit. A group row gets it on the left, a device row gets three
		// times it: with 8px a device row starts 16px further in. The padding is set on every call
		// because a recycled view may carry the other kind's padding.
		int pad = view.getPaddingRight();
		view.setPadding(item.isGroup() ? pad : pad * 3, view.getPaddingTop(), pad, view.getPaddingBottom());
		return view;
	}
}
