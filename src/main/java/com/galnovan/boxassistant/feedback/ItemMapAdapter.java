/*
 * Base for the feedback grid adapters: it counts cells and looks them up in a list of maps, where
 * each cell's item is the value under key "item"; subclasses supply getView.
 */
package com.galnovan.boxassistant.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * The feedback grids' adapters: each cell's item sits under key "item" of its map.
 */
abstract class ItemMapAdapter<T> extends BaseAdapter {
	protected final LayoutInflater inflater;
	private final List<HashMap<String, T>> items;

	ItemMapAdapter(Context context, List<HashMap<String, T>> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list gives zero cells, so the grid asks for no items.
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// Returns null for a map with no "item" entry.
		return items.get(position).get("item");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
