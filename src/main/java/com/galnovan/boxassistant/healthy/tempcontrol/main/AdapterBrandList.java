/*
 * Shows AdapterPYinItem brands as plain one-line rows with a fast-scroll index. An item's section
 * is where its getLetter() falls in LETTERS. A section's position is found by a linear scan for
 * the first item with that letter, so the index jumps in order only if the list is grouped by
 * letter.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

/** The brand list, sorted by pinyin; its sections are the index letters A-Z and #. */
public class AdapterBrandList extends ArrayAdapter<AdapterPYinItem> implements SectionIndexer {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	/**
	 * Splitting with the lookahead cuts between every character without an empty first element,
	 * which gives "A" through "Z" and then "#".
	 */
	private static final String[] SECTIONS = LETTERS.split("(?!^)");

	public AdapterBrandList(Context context, List<AdapterPYinItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super inflates or reuses the TextView, and its text is replaced with the brand instead
		// of the item's toString().
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getBrand());
		return view;
	}

	@Override
	public Object[] getSections() {
		return SECTIONS;
	}

	/** The first brand under that letter, or -1 when there is none. */
	@Override
	public int getPositionForSection(int section) {
		// For example, with letters A, A, B, section 1 ("B") returns 2, while section 2 ("C")
		// finds nothing.
		for (int i = 0; i < getCount(); i++) {
			if (LETTERS.indexOf(getItem(i).getLetter()) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// getLetter only yields A-Z or '#', so the result is in 0..26.
		return LETTERS.indexOf(getItem(position).getLetter());
	}
}
