/*
 * SimpleAdapter for editable channel rows, where each row's map holds a Boolean "checked" and an
 * optional checkbox is shown. getView lets SimpleAdapter bind first and then rebinds the from and
 * to fields itself from mMapList. mMapList can be swapped out by changeDateSetChanged. Clicking a
 * checkbox flips that row's "checked" value and refreshes the list. Checkbox visibility is a
 * static flag, so it is shared by every instance.
 */
package com.galnovan.boxassistant.tv.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditChannelAdapter extends SimpleAdapter {
	private Context mContext;
	/**
	 * Maps must be HashMaps with a Boolean under "checked" whenever checkboxes are shown, toggled
	 * or set all at once. A missing key fails when unboxed.
	 */
	private List<? extends Map<String, ?>> mMapList;

	private boolean mStartLayoutAnimation;
	/**
	 * Static, so enabling checkboxes on one adapter enables them on every EditChannelAdapter.
	 */
	private static boolean isCheckBoxAvailable = false;
	private boolean all_checked;
	private String[] from;
	private int[] to;

	private class ViewHolder {
		int position;
		CheckBox mBox;
	}
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ALog.i("");
			// The holder comes from the checkbox tag, which getView sets only while checkboxes are
			// visible.
			ViewHolder vh = (ViewHolder) v.getTag();
			boolean checked = !((Boolean) ((Map<String, Object>)mMapList.get(vh.position)).get("checked"));
			((HashMap) mMapList.get(vh.position)).put("checked", checked);
			mStartLayoutAnimation = false;
			EditChannelAdapter.this.notifyDataSetChanged();
		}
	};

	public EditChannelAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mMapList = data;
		mStartLayoutAnimation = true;
		this.from = from;
		this.to = to;
	}

	@Override
	public View getView(int pos, View view, ViewGroup par) {
		// SimpleAdapter binds from the list given to the constructor, and its row count also comes
		// from that list.
		View v = super.getView(pos, view, par);
		ViewHolder vh;
		if (v.getTag() == null) {
			vh = new ViewHolder();
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		vh.mBox = (CheckBox) v.findViewById(R.id.edit_channel_checkbox);
		// Guards rows beyond a shorter list set by changeDateSetChanged; such rows keep
		// SimpleAdapter's binding and skip checkbox setup.
		if (mMapList == null || mMapList.size() <= pos){
			return v;
		}

		vh.position = pos;
		if (isCheckBoxAvailable) {			
			vh.mBox.setVisibility(View.VISIBLE);
			boolean checked = ((Boolean) mMapList.get(pos).get("checked")).booleanValue();
			ALog.i("position " + pos + " checked = " + checked);
			vh.mBox.setTag(vh);
			vh.mBox.setChecked(checked);
		}else{
			vh.mBox.setVisibility(View.GONE);
		}
		Map<String, ?> bundle = mMapList.get(pos);
		// Pairs to[i] with from[i] and stops at the shorter array. A TextView value must be a
		// String and an ImageView value an Integer resource id, or the cast throws.
		for (int i = 0; i < to.length; i++) {
			View tempView = v.findViewById(to[i]);
			if (from.length <= i)
				break;
			if (tempView instanceof TextView) {
				((TextView) tempView).setText((String) bundle.get(from[i]));
			} else if (tempView instanceof ImageView) {
				((ImageView) tempView).setImageResource(((Integer) bundle
						.get(from[i])).intValue());
			}
		}
		
		vh.mBox.setOnClickListener(mOnClickListener);

		return v;
	}

	public void startAnimation(boolean bTrue) {
		mStartLayoutAnimation = bTrue;
		this.notifyDataSetChanged();
	}

	public void setCheckBoxAvailable(boolean bVisable) {
		mStartLayoutAnimation = false;
		isCheckBoxAvailable = bVisable;
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces only the list this class reads from, not the one SimpleAdapter counts rows from.
	 */
	public void changeDateSetChanged(List<? extends Map<String, ?>> mapList) {
		mMapList = mapList;
		this.notifyDataSetChanged();
	}

	public boolean getCheckBoxAvailable() {
		return isCheckBoxAvailable;
	}

	public void setAllChecked(boolean bChecked){
		// Records the value of the last call only; toggling single rows afterwards does not update
		// it.
		all_checked = bChecked;    
		for(int i=0; i < mMapList.size(); i++){
			((HashMap) mMapList.get(i)).put("checked", all_checked);	
		}
		mStartLayoutAnimation = false;
		this.notifyDataSetChanged();
	}

	public boolean getAllChecked(){
		return all_checked;
	}
}
