package com.galnovan.boxassistant.tv.mediashare.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a StickyGridHeadersSimpleAdapter out for a GridView: each group starts on a new row with
 * its header in the first cell; empty cells fill the rest of header rows and of a group's last row.
 */
public class StickyGridHeadersSimpleAdapterWrapper extends BaseAdapter {
	private static final int FILLER = -1;
	private final StickyGridHeadersSimpleAdapter delegate;
	private int numColumns = 1;
	/** Per cell: item index, or FILLER. */
	private final List<Integer> cellItem = new ArrayList<Integer>();
	/** Per cell: whether it is a header (its cellItem is the group's first item). */
	private final List<Boolean> cellHeader = new ArrayList<Boolean>();

	public StickyGridHeadersSimpleAdapterWrapper(StickyGridHeadersSimpleAdapter adapter) {
		delegate = adapter;
		delegate.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				rebuild();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				rebuild();
				notifyDataSetInvalidated();
			}
		});
		rebuild();
	}

	void setNumColumns(int columns) {
		numColumns = Math.max(1, columns);
		rebuild();
		notifyDataSetChanged();
	}

	private void add(int item, boolean header) {
		cellItem.add(item);
		cellHeader.add(header);
	}

	private void fillRow() {
		while (cellItem.size() % numColumns != 0)
			add(FILLER, false);
	}

	private void rebuild() {
		cellItem.clear();
		cellHeader.clear();
		for (int i = 0; i < delegate.getCount(); i++) {
			if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
				fillRow();
				add(i, true);
				fillRow();
			}
			add(i, false);
		}
	}

	/** Item index of a grid position, or -1 for header and empty cells. */
	public int translatePosition(int position) {
		return position < 0 || position >= cellItem.size() || cellHeader.get(position) ? -1 : cellItem.get(position);
	}

	@Override
	public int getCount() {
		return cellItem.size();
	}

	@Override
	public Object getItem(int position) {
		int item = translatePosition(position);
		return item < 0 ? null : delegate.getItem(item);
	}

	@Override
	public long getItemId(int position) {
		int item = translatePosition(position);
		return item < 0 ? -1 : delegate.getItemId(item);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int item = translatePosition(position);
		return item >= 0 && delegate.isEnabled(item);
	}

	@Override
	public int getViewTypeCount() {
		return delegate.getViewTypeCount() + 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (cellHeader.get(position))
			return delegate.getViewTypeCount();
		int item = cellItem.get(position);
		return item == FILLER ? delegate.getViewTypeCount() + 1 : delegate.getItemViewType(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int item = cellItem.get(position);
		if (cellHeader.get(position))
			return delegate.getHeaderView(item, convertView, parent);
		if (item == FILLER) {
			Filler filler = convertView instanceof Filler ? (Filler) convertView : new Filler(parent.getContext());
			filler.column = position % numColumns;
			return filler;
		}
		return delegate.getView(item, convertView, parent);
	}

	/** An empty cell as tall as the first cell of its row (the grid spaces rows by a row's last cell). */
	private static class Filler extends View {
		int column;

		Filler(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup row = (ViewGroup) getParent();
			int first = row == null ? -1 : row.indexOfChild(this) - column;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), first >= 0 ? row.getChildAt(first).getMeasuredHeight() : 0);
		}
	}
}
