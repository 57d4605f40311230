/*
 * Supplies the image pager with one ImageFragment per entry in the image list. Each fragment gets
 * only its index, through a "position" argument, and not the model itself. As a
 * FragmentStatePagerAdapter it lets the pager create pages on demand from getItem and size itself
 * from getCount.
 */
package com.galnovan.boxassistant.tv.mediashare.image;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;

import java.util.List;

public class ImageFragPagerAdapter extends FragmentStatePagerAdapter {

	List<ImageModel> imageList;

	private Context mContext;

	private int position;

	public ImageFragPagerAdapter(FragmentManager fm, List<ImageModel> imageList,
			Context mContext) {
		super(fm);
		this.imageList = imageList;
		this.mContext = mContext;
	}

	public ImageFragPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		Fragment frag = new ImageFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public int getCount() {
		// A null list, as the one-argument constructor leaves it, yields zero pages instead of
		// throwing.
		return imageList != null ? imageList.size() : 0;
	}
}
