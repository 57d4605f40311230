package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** An on/off switch drawn as a track with a knob; a tap flips it and tells the listener. */
public class FragmentSwitchView extends View implements View.OnClickListener {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	private boolean mChecked;
	private OnCheckedChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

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
		float h = getHeight();
		float w = Math.max(getWidth() > 2 * h ? 2 * h : getWidth(), h);
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? 0xff2d9be9 : 0xffcccccc);
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(0xffffffff);
		canvas.drawCircle(mChecked ? w - h / 2 : h / 2, h / 2, h / 2 - 2, mPaint);
	}
}
