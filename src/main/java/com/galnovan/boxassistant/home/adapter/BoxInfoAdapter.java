/*
 * Binds each entry of a list of maps to a row view and turns the row's button into a rename
 * action. getView fills the row's TextViews and ImageViews from the from/to pairs, keeps a
 * ViewHolder on both the row and its button, and records the row's BoxInfo and position. A button
 * click reads that holder back, asks ConnectionManager to test the box and opens a rename dialog.
 * The chosen name is written into the same map under "name" and the list is refreshed, so the data
 * list is state shared by getView and the dialog callback.
 */
package com.galnovan.boxassistant.home.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.home.view.RenameController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This Adapter is used to display the information of the box scanned
 * 扫描盒子的显示适配器类
 * 
 */
public class BoxInfoAdapter extends SimpleAdapter {

	private Context mContext;
	/**
	 * Same list handed to the superclass; kept so the rename callback can write the new name back
	 * into the row's map.
	 */
	private List<? extends Map<String, ?>> mMapList;
	/**
	 * Parallel to to: from[i] is the map key bound to the view with id to[i], and getView indexes
	 * both with the same i, so from must be at least as long as to.
	 */
	private String[] from;
	private int[]to;
	private AlertDialog mJumpGalnovanNetDialog;

	public BoxInfoAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.mMapList = data;
		this.mContext = context;
		this.from = from;
		this.to = to;
	}

	/**
	 * One listener shared by all row buttons; it relies on getView having set the button's tag to
	 * its ViewHolder.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			ConnectionManager.getInstance().testBox(holder.box);
			// A dialog needs an Activity context; with any other context the box is still tested
			// but no rename dialog appears.
			if (mContext instanceof Activity){
				final RenameController renameController = new RenameController(mContext);
				final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK).setView(renameController).setCancelable(true).setTitle(R.string.rename).create();
				dialog.show();
				renameController.rename(holder.box,new RenameController.RenameListener() {

					@Override
					public void rename(String rename) {
						((HashMap)mMapList.get(holder.position)).put("name", rename);
						notifyDataSetChanged();
						if (mContext instanceof MainActivity){
							// The window title follows the new name only while a box is connected.
							if (ConnectionManager.getInstance().isConnected()){
								((MainActivity) mContext).setTitle(rename);
							}
						}
						
						dialog.dismiss();
					}
				});
				
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) view.getTag();

		// A recycled row already carries a holder from an earlier bind; a fresh row gets a new
		// one.
		if (view.getTag() == null) {
			holder = new ViewHolder();
		}

		holder.checkBtn = (Button) view.findViewById(R.id.device_btn);
		for (int i = 0; i < to.length; i++) {
			View ve = view.findViewById(to[i]);
			if (ve instanceof TextView) {
				// Each non-null column sets the button to rename, while a null value in the last
				// column shows the differ_wlan text and switches the button to remote login. The
				// loop runs in order, so a name present and the last key null ends with remote
				// login.
				if (mMapList.get(position).get(from[i]) != null) {
					((TextView) ve).setText(mMapList.get(position).get(from[i])
							.toString());
					holder.checkBtn.setText(mContext.getString(R.string.rename));
				} else if (mMapList.get(position).get(from[i]) == null
						&& i == (to.length - 1)) {
					((TextView) ve).setText(mContext.getString(R.string.differ_wlan));
					holder.checkBtn.setText(mContext.getString(R.string.remote_login));
				}
			} else if (ve instanceof ImageView
					&& mMapList.get(position).get(from[i]) != null) {
				((ImageView) ve).setImageResource((Integer) mMapList.get(
						position).get(from[i]));
			}
		}

		holder.stbNameTextView = (TextView) view.findViewById(R.id.device_name);
		// The click listener finds the box and row position through this tag.
		holder.checkBtn.setTag(holder);
		holder.box = (BoxInfo)mMapList.get(position).get("box");
		holder.checkBtn.setVisibility(View.VISIBLE);
		holder.checkBtn.setOnClickListener(mOnClickListener);
		holder.position = position;
		view.setTag(holder);
		return view;
	}

	private class ViewHolder {
		TextView stbNameTextView;
		Button checkBtn;
		BoxInfo box;
		int position;
	}
}
