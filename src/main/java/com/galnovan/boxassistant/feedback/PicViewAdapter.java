/*
 * Binds each photo cell: the photo at the item's backPicPath, sized to a 100 dp square, becomes
 * the cell background, and the tick reflects bChecked.
 */
package com.galnovan.boxassistant.feedback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;

import java.util.HashMap;
import java.util.List;

/**
 * Photo cells of FeedBackPicView: the photo at backPicPath as background (PhotoDrawable loads it
 * in the background) with the tick over it.
 */
public class PicViewAdapter extends ItemMapAdapter<PictureViewItem> {
	private final int cellPx;

	public PicViewAdapter(Context context, List<HashMap<String, PictureViewItem>> items) {
		super(context, items);
		// 100 dp converted to pixels; a density of 2.0 gives 200 px per side.
		cellPx = (int) (100 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.feedback_pic_item, parent, false);
		PictureViewItem item = getItem(position);
		// The view's tag holds the path it already shows, so a recycled cell bound again to the
		// same photo keeps its drawable and starts no new load. A null path leaves whatever
		// background the recycled view already had.
		if (item.backPicPath != null && !item.backPicPath.equals(view.getTag())) {
			view.setTag(item.backPicPath);
			view.setBackgroundDrawable(new PhotoDrawable(item.backPicPath, cellPx, cellPx, view));
		}
		((ImageView) view.findViewById(R.id.check)).setImageBitmap(item.bChecked ? item.checkBitmap : item.unCheckBitmap);
		return view;
	}
}
