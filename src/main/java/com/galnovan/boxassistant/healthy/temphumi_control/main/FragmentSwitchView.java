package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.galnovan.boxassistant.R;

/** An on/off switch drawn as its placeholder art (开 unchecked, 关 checked); a tap flips it and tells the listener. */
public class FragmentSwitchView extends View implements View.OnClickListener {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	private boolean mChecked;
	private OnCheckedChangeListener mListener;

	public FragmentSwitchView(Context context, boolean checked) {
		super(context);
		mChecked = checked;
		setOnClickListener(this);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.onCheckedChanged(mChecked);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * dp), widthMeasureSpec),
				resolveSize((int) (28 * dp), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The remote checks the switch while the power is off, so the checked art reads 关 (off).
		Drawable art = getResources().getDrawable(mChecked ? R.drawable.air_power_off : R.drawable.air_power_on);
		int left = (getWidth() - art.getIntrinsicWidth()) / 2, top = (getHeight() - art.getIntrinsicHeight()) / 2;
		art.setBounds(left, top, left + art.getIntrinsicWidth(), top + art.getIntrinsicHeight());
		art.draw(canvas);
	}
}
