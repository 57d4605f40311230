/*
 * A FrameLayout that inflates buffer_layout into itself and keeps two of its children. One is the
 * background view, which the three background setters restyle. The other is a text view whose text
 * setProgress replaces.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

/**
 * The view for buffer
 */
public class BufferView extends FrameLayout {

	private View mBackgroundView;
	private TextView mTextProgress;

	public BufferView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BufferView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BufferView(Context context) {
		super(context);
		init();
	}

	/**
	 * Every constructor calls this, so both fields are set before any setter runs. If either id is
	 * missing from the layout, that field stays null and its setters throw.
	 */
	private void init() {
		inflate(getContext(), R.layout.buffer_layout, this);
		this.mBackgroundView = findViewById(R.id.buffer_load_root);
		this.mTextProgress = (TextView)findViewById(R.id.buffer_loading_textview);
	}

	public void setBufferBackground(int resid) {
		mBackgroundView.setBackgroundResource(resid);
	}

	public void setBufferBackgroundColor(int color) {
		mBackgroundView.setBackgroundColor(color);
	}

	public void setBufferBackgroundDrawable(Drawable draw) {
		mBackgroundView.setBackgroundDrawable(draw);
	}

	public void setProgress(CharSequence text) {
		mTextProgress.setText(text);
	}
}
