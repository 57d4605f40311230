package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line TextView whose text scrolls (marquee) between start() and stop(), without needing
 * real focus: while started it reports itself focused.
 */
public class FocusMarqueeTextView extends TextView {
	private boolean mRunning;

	public FocusMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			setSelected(true);
		}
	}

	public void stop() {
		if (mRunning) {
			mRunning = false;
			setSelected(false);
		}
	}

	@Override
	public boolean isFocused() {
		return mRunning;
	}
}
