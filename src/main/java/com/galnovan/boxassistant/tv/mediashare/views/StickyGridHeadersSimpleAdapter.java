package com.galnovan.boxassistant.tv.mediashare.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/** Adapter whose consecutive items with equal header ids are grouped under one header. */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
