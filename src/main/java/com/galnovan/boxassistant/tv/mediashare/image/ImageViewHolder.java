/*
 * Holds the viewer widgets for ImageViewActivity. findViews looks up the back button, share button
 * and JellyViewPager in the activity's content view, so it must run after setContentView and
 * before any getter is used. findViews never looks up titleImageName, so it stays null unless a
 * caller sets it through its setter.
 */
package com.galnovan.boxassistant.tv.mediashare.image;

import android.widget.Button;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.mediashare.views.JellyViewPager;

public class ImageViewHolder {
	private ImageViewActivity activity;
	/** 图片浏览的PageView */
	private JellyViewPager viewPager;
	/** 返回按钮 */
	private Button backBtn;
	/** 推送按钮 */
	private Button shareBtn;
	/** 文件名称 */
	private TextView titleImageName;

	public ImageViewHolder(ImageViewActivity activity) {
		this.activity = activity;
	}

	public void findViews() {
		backBtn = (Button) activity.findViewById(R.id.btn_image_back);
		shareBtn = (Button) activity.findViewById(R.id.btn_image_share);
		viewPager = (JellyViewPager) activity.findViewById(R.id.image_viewPage);
	}

	public JellyViewPager getViewPager() {
		return viewPager;
	}

	public void setViewPager(JellyViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public Button getBackBtn() {
		return backBtn;
	}

	public void setBackBtn(Button backBtn) {
		this.backBtn = backBtn;
	}

	public Button getShareBtn() {
		return shareBtn;
	}

	public void setShareBtn(Button shareBtn) {
		this.shareBtn = shareBtn;
	}

	public TextView getTitleImageName() {
		return titleImageName;
	}

	public void setTitleImageName(TextView titleImageName) {
		this.titleImageName = titleImageName;
	}

}
