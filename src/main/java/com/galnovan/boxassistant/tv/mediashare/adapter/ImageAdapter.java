/*
 * Feeds a sticky-header photo grid. Each cell is a square ImageView filled asynchronously by
 * Universal Image Loader from the image's file path, and each header is a TextView showing the add
 * day of the image at the position it is asked for. Header ids come straight from the titles list,
 * so titles needs an entry for every position of list; equal neighbouring entries end up under one
 * header. Both lists are kept by reference, not copied.
 */
package com.galnovan.boxassistant.tv.mediashare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;
import com.galnovan.boxassistant.tv.mediashare.views.StickyGridHeadersSimpleAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Photo thumbnails grouped by day. titles.get(i) is the index of the first image of image i's day,
 * which serves as the header id.
 */
public class ImageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private final Context context;
	private final List<ImageModel> list;
	private final List<Integer> titles;
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * One placeholder covers loading, empty and failed loads; images are cached in memory, rotated
	 * per EXIF, subsampled by powers of two and decoded as RGB_565, which takes two bytes per
	 * pixel instead of four.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_picture)
			.showImageForEmptyUri(R.drawable.default_picture)
			.showImageOnFail(R.drawable.default_picture)
			.cacheInMemory(true).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ImageAdapter(Context context, List<ImageModel> list, List<Integer> titles) {
		this.context = context;
		this.list = list;
		this.titles = titles;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(context) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Passes the width spec as the height spec too, so every thumbnail is as tall
					// as its column is wide; a 200 px column gives a 200×200 cell.
					super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				}
			};
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage("file://" + list.get(position).getImgPath(), view, options);
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Returns the titles entry unchanged; StickyGridHeadersSimpleAdapterWrapper starts a new
		// header row wherever this value differs from the previous position's.
		return titles.get(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setPadding(8, 16, 8, 8);
		}
		// The add date is in seconds and Date wants milliseconds, hence the multiplication by
		// 1000.
		view.setText(dayFormat.format(new Date(list.get(position).getImgAddDate() * 1000L)));
		return view;
	}
}
