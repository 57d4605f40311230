package com.galnovan.boxassistant.healthy.tempcontrol.main;

/** A row of the sliding menu: a group (its name and device count) or one of its devices. */
public class AdapterSlidingItem {
	private final String mTitle;
	private final boolean mIsGroup;
	private final int mType;
	private final int mGroupPos;
	private final int mDevicePos;

	/** The row shows group + name; res is not drawn. */
	public AdapterSlidingItem(String group, String name, boolean isGroup, int res, int type, int groupPos,
			int devicePos) {
		mTitle = group + name;
		mIsGroup = isGroup;
		mType = type;
		mGroupPos = groupPos;
		mDevicePos = devicePos;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isGroup() {
		return mIsGroup;
	}

	public int getType() {
		return mType;
	}

	public int getGroupPos() {
		return mGroupPos;
	}

	public int getDevicePos() {
		return mDevicePos;
	}
}
