package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

/** The brand list, sorted by pinyin; its sections are the index letters A-Z and #. */
public class AdapterBrandList extends BaseAdapter implements SectionIndexer {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private static final String[] SECTIONS = LETTERS.split("(?!^)");

	private final LayoutInflater mInflater;
	private final List<AdapterPYinItem> mItems;

	public AdapterBrandList(Context context, List<AdapterPYinItem> items) {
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
		view.setText(mItems.get(position).getBrand());
		return view;
	}

	@Override
	public Object[] getSections() {
		return SECTIONS;
	}

	/** The first brand under that letter, or -1 when there is none. */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < mItems.size(); i++) {
			if (LETTERS.indexOf(mItems.get(i).getLetter()) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return LETTERS.indexOf(mItems.get(position).getLetter());
	}
}
