/*
 * Binds recorded-program rows to swipeable list items, each with a delete and a play action.
 * setDataChange rebuilds the row maps from EpgService records and notifies the list. getView wraps
 * each row in a SlideView and caches its two action views in a holder. It tags both action views
 * with the row position so one shared click listener can tell rows apart. It then copies each
 * value from a key in from into the view with the matching id in to. Listeners must be set before
 * rows are first built, because they are attached only at creation.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.widget.SlideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordedAdapter extends SimpleAdapter {

	private class ViewHolder {
		View deleteView;
		View playView;
		int position;
	}

	private int appMode;
	private Context mContext;
	private String[] from;
	private List<HashMap<String, Object>> mMapList;
	private SlideView.OnSlideListener mSlideListener;
	private int[] to;
	private View.OnClickListener mOnClickListener;

	public RecordedAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		// This is a cast, not a copy: setDataChange and deleteItem edit the caller's list in
		// place.
		mMapList = (List<HashMap<String, Object>>) data;
		mContext = context;
		this.from = from;
		this.to = to;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = (SlideView) convertView;
		// Only new rows get the SlideView wrapper and mSlideListener, so a slide listener set
		// later reaches only rows created afterwards.
		if (v == null) {
			v = new SlideView(mContext);
			View viewContent = LayoutInflater.from(mContext).inflate(R.layout.live_recorded_item, null, true);
			((SlideView) v).setContentView(viewContent);
			((SlideView) v).setOnSlideListener(mSlideListener);
		}
		ALog.i((new StringBuilder("position = ")).append(position).toString());
		ViewHolder tag = (ViewHolder) v.getTag();
		// The holder is built once per row view, and click listeners are attached only here; a
		// recycled row keeps whatever listener it was given first.
		if (v.getTag() == null) {
			RecordedAdapter.ViewHolder holder = new RecordedAdapter.ViewHolder();
			holder.deleteView = v.findViewById(com.galnovan.boxassistant.R.id.move_view);
			((TextView) holder.deleteView).setText(com.galnovan.boxassistant.R.string.delete);
			holder.playView = v.findViewById(com.galnovan.boxassistant.R.id.epg_view);
			((TextView) holder.playView).setText(com.galnovan.boxassistant.R.string.play);
			if (mOnClickListener != null) {
				holder.deleteView.setOnClickListener(mOnClickListener);
				holder.playView.setOnClickListener(mOnClickListener);
			}
			v.setTag(holder);
		}
		RecordedAdapter.ViewHolder rowHolder = (RecordedAdapter.ViewHolder) v.getTag();
		rowHolder.position = position;
		// Rebound on every call because recycled rows change position; the click listener reads
		// this Integer tag to find the item.
		rowHolder.deleteView.setTag(Integer.valueOf(position));
		rowHolder.playView.setTag(Integer.valueOf(position));
		int i = 0;
		// Index i pairs key from[i] with view id to[i]. Values are rendered via toString, so a key
		// absent from the row map yields null and throws here.
		while (i < to.length) {
			View view = v.findViewById(to[i]);
			if (view instanceof TextView) {
				((TextView) view).setText(mMapList.get(position).get(from[i]).toString());
			} else if (view instanceof ImageView) {
				((ImageView) view).setImageResource(Integer.parseInt(mMapList.get(position).get(from[i]).toString()));
			} else if (view instanceof Button) {
				((ImageButton) view).setImageResource(Integer.parseInt(mMapList.get(position).get(from[i]).toString()));
			}
			i++;
		}

		return v;
	}

	public void setAppMode(int appMode) {
		this.appMode = appMode;
	}

	/**
	 * A null list leaves the rows untouched; otherwise every map is discarded and rebuilt.
	 */
	public void setDataChange(ArrayList<EpgService> list) {
		if (list != null) {
			mMapList.clear();
			for (int i = 0; i < list.size(); i++) {
				EpgService epgItem = list.get(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("channel_name", epgItem.serviceName);
				item.put("epg", epgItem.eventName_zh);
				item.put("time", (new StringBuilder(String.valueOf(epgItem.date))).append(" ").append(epgItem.time).toString());
				long length = epgItem.fileLength;
				String length_mode = "B";
				// Whole units, truncated by shifting: 3,500,000 >>> 20 = 3 gives "3MB", 5000 >>>
				// 10 = 4 gives "4KB", and anything under 1024 stays in bytes.
				if (epgItem.fileLength >>> 20 > 0L) {
					length = epgItem.fileLength >>> 20;
					length_mode = "MB";
				} else if (epgItem.fileLength >> 10 > 0L) {
					length = epgItem.fileLength >>> 10;
					length_mode = "KB";
				}
				item.put("file_length", (new StringBuilder(String.valueOf(length))).append(length_mode).toString());
				item.put("local_path", epgItem.localPath);
				item.put("http_path", epgItem.httpPath);
				// The full record is kept under "item" so a click handler can fetch it back
				// through getItem(position).
				item.put("item", epgItem);
				mMapList.add(item);
			}

			notifyDataSetChanged();
		}
	}

	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
	}

	public void setOnSlideListenter(SlideView.OnSlideListener l) {
		mSlideListener = l;
	}

	/**
	 * Out-of-range positions are ignored rather than throwing.
	 */
	public void deleteItem(int position) {
		if (position >= 0 && position < mMapList.size()) {
			mMapList.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null instead of throwing when i is outside the list.
	 */
	public HashMap<String, Object> getItem(int i) {
		HashMap<String, Object> item = null;
		if (mMapList.size() > i && i >= 0)
			item = mMapList.get(i);
		return item;
	}
}
