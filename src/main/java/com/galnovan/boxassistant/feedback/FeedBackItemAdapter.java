package com.galnovan.boxassistant.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.HashMap;
import java.util.List;

/**
 * Problem checklist cells (PhoneFeedback, STBFeedback): the item under key "item" shows its
 * picture, title and tick. vorkName ("Phone:"/"Stb:") prefixes each cell's content description.
 */
public class FeedBackItemAdapter extends BaseAdapter {
	public String vorkName = "";
	private final LayoutInflater inflater;
	private final List<HashMap<String, FeedbackGridviewItem>> items;

	public FeedBackItemAdapter(Context context, List<HashMap<String, FeedbackGridviewItem>> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position).get("item");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.feedback_grid_item, parent, false);
		FeedbackGridviewItem item = items.get(position).get("item");
		((ImageView) view.findViewById(R.id.feedback_item_image)).setImageBitmap(item.mainBitmap);
		((TextView) view.findViewById(R.id.feedback_item_title)).setText(item.title);
		((ImageView) view.findViewById(R.id.img_checked)).setImageBitmap(item.bChecked ? item.checkBitmap : item.unCheckBitmap);
		view.setContentDescription(vorkName + item.title);
		return view;
	}
}
