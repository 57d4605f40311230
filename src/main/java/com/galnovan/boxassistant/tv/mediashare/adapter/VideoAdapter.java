/*
 * Builds video grid cells in code: a vertical LinearLayout whose child 0 is a fixed-height
 * thumbnail ImageView and whose child 1 is a one-line title TextView. Recycled cells are reused as
 * they are, so getView relies on that child order to find the views to refill. Thumbnails are
 * requested from a VedioManager that each adapter creates for itself.
 */
package com.galnovan.boxassistant.tv.mediashare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.tv.mediashare.model.VideoModel;
import com.galnovan.boxassistant.tv.mediashare.video.VedioManager;

import java.util.List;

/** Video grid cells: a thumbnail (loaded in the background by VedioManager) over the title. */
public class VideoAdapter extends BaseAdapter {
	private static final int THUMB_DP = 96;
	private final Context context;
	private final List<VideoModel> list;
	private final VedioManager thumbnails;

	public VideoAdapter(Context context, List<VideoModel> list) {
		this.context = context;
		this.list = list;
		thumbnails = new VedioManager(context);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the model's videoId, so an item id follows the video rather than its place in the
		// list.
		return list.get(position).getVideoId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = (LinearLayout) convertView;
		if (cell == null) {
			// Converts 96 dp to pixels for the thumbnail height; at density 2.0 this is 192 px.
			int px = (int) (THUMB_DP * context.getResources().getDisplayMetrics().density);
			cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			ImageView thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(thumb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
			TextView title = new TextView(context);
			title.setSingleLine(true);
			cell.addView(title);
		}
		VideoModel video = list.get(position);
		// Passes 96 for both requested thumbnail dimensions, not the converted pixel height.
		thumbnails.displayImage((ImageView) cell.getChildAt(0), video.getVideoPath(), THUMB_DP, THUMB_DP);
		((TextView) cell.getChildAt(1)).setText(video.getVideoTitle());
		return cell;
	}
}
