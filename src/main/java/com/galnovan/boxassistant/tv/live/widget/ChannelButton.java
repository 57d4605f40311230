package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button that carries the list position of the channel row it sits in. */
public class ChannelButton extends Button {
	private int mIndex;

	public ChannelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}
}
