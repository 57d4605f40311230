/*
 * A labelled icon cell whose title and image may be set before or after inflation. The setters
 * store the value and apply it if the child views exist, and onFinishInflate applies any stored
 * value.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class HomeContentItem extends LinearLayout {
	private String strTitle = null;
	/**
	 * -1 means no image was set, so inflation leaves the layout's own image in place.
	 */
	private int imageRes = -1;
	private ImageView image;
	private TextView title;

	public HomeContentItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HomeContentItem(Context context) {
		this(context, null);
	}

	public HomeContentItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate() {
		title = (TextView) this.findViewById(R.id.home_content_item_title);
		image = (ImageView) this.findViewById(R.id.home_content_item_image);
		if (strTitle != null) {
			title.setText(strTitle);
		}
		if (imageRes != -1) {
			image.setImageResource(imageRes);
		}
	}

	public void setTitle(String str) {
		this.strTitle = str;
		if (title != null) {
			title.setText(strTitle);
		}
	}

	public void setImageResource(int res) {
		imageRes = res;
		if (image != null) {
			image.setImageResource(imageRes);
		}
	}

	/**
	 * Padding is not stored, so a call made before inflation finishes has no effect.
	 */
	public void setIconPadding(int left,int top,int right,int bottom){
		if(image!=null){
			image.setPadding(left, top, right, bottom);
		}
	}
	
	public void startClickAnimation() {
		// The layout's image view must be an EntryImageView; any other ImageView throws
		// ClassCastException here.
		if (image != null) {
			((EntryImageView) image).startClickAnimation();
		}
	}
}
