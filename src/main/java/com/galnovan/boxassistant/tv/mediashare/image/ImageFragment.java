/*
 * Builds one pager page in code, with no layout resource: an ImageView scaled to fit, loaded from
 * the image at the index given in the "position" argument. Each page re-reads the whole list from
 * ImageDBManager and picks its entry by index. A missing argument selects index 0, and an index
 * outside the list leaves the view blank instead of throwing.
 */
package com.galnovan.boxassistant.tv.mediashare.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.mediashare.db.ImageDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/** One page of ImageViewActivity: the image at argument "position" of ImageDBManager's list. */
public class ImageFragment extends Fragment {
	/**
	 * Unlike ImageAdapter's options this does not turn on cacheInMemory; full-screen images are
	 * still subsampled by powers of two and decoded as RGB_565.
	 */
	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_picture)
			.showImageForEmptyUri(R.drawable.default_picture)
			.showImageOnFail(R.drawable.default_picture)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView view = new ImageView(getActivity());
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int position = getArguments() != null ? getArguments().getInt("position") : 0;
		List<ImageModel> images = ImageDBManager.getAllImages(getActivity());
		// An index outside the list skips loading, so the page shows an empty ImageView.
		if (position >= 0 && position < images.size())
			ImageLoader.getInstance().displayImage("file://" + images.get(position).getImgPath(), view, OPTIONS);
		return view;
	}
}
