/*
 * Fills one checklist grid cell per item with its picture, its title and the checked or unchecked
 * tick bitmap, chosen by the item's bChecked flag; the item list and the map lookup come from
 * ItemMapAdapter.
 */
package com.galnovan.boxassistant.feedback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.HashMap;
import java.util.List;

/**
 * Problem checklist cells (PhoneFeedback, STBFeedback): the item under key "item" shows its
 * picture, title and tick. descriptionPrefix ("Phone:"/"Stb:") prefixes each cell's content description.
 */
public class FeedBackItemAdapter extends ItemMapAdapter<FeedbackGridviewItem> {
	/**
	 * Read on every getView call, so a change shows on cells bound afterwards, for example after
	 * notifyDataSetChanged.
	 */
	public String descriptionPrefix = "";

	public FeedBackItemAdapter(Context context, List<HashMap<String, FeedbackGridviewItem>> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is, and every field is set again below so that nothing
		// from its previous item stays visible.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.feedback_grid_item, parent, false);
		FeedbackGridviewItem item = getItem(position);
		((ImageView) view.findViewById(R.id.feedback_item_image)).setImageBitmap(item.mainBitmap);
		((TextView) view.findViewById(R.id.feedback_item_title)).setText(item.title);
		((ImageView) view.findViewById(R.id.img_checked)).setImageBitmap(item.bChecked ? item.checkBitmap : item.unCheckBitmap);
		view.setContentDescription(descriptionPrefix + item.title);
		return view;
	}
}
