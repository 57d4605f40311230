/*
 * An ImageView that takes every touch, can darken its drawable while pressed, and can play a click
 * ripple. onLayout records the size and a radius of half the diagonal, and startClickAnimation
 * drives that radius through a ValueAnimator. onDraw paints a translucent circle only while the
 * animation flag is set, and the animator's end or cancel callback clears the flag and redraws.
 */
package com.galnovan.boxassistant.home.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class EntryImageView extends ImageView
{
	/**
	 * When true, a press multiplies the image drawable, or the background if there is no image, by
	 * grey; when false, touches change no colours.
	 */
	private boolean bPressColorFiler = false;
	
	public boolean isbPressColorFiler() {
		return bPressColorFiler;
	}

	public void setbPressColorFiler(boolean bPressColorFiler) {
		this.bPressColorFiler = bPressColorFiler;
	}

	private ValueAnimator animator;
	private Paint paint;
	private RectF rectF;
	private float radius;
	private int width;
	private int height;
	private boolean inAnimation;
	/**
	 * Each frame copies the animated value into radius and invalidates, so onDraw sees the new
	 * size.
	 */
	private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{

		@Override
		public void onAnimationUpdate( ValueAnimator animation )
		{
			radius = (Float) animation.getAnimatedValue();
			invalidate();
		}
	};
	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
	{

		@Override
		public void onAnimationStart( Animator animation )
		{
		}

		// Clearing inAnimation before invalidating makes the next onDraw skip the circle, on a
		// normal end and on a cancel alike.
		@Override
		public void onAnimationEnd( Animator animation )
		{
			inAnimation = false;
			invalidate();
		}

		@Override
		public void onAnimationCancel( Animator animation )
		{
			inAnimation = false;
			invalidate();
		}

		@Override
		public void onAnimationRepeat( Animator animation )
		{
		}
	};

	public EntryImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		paint = new Paint();
		paint.setAntiAlias( true );
		rectF = new RectF();
	}

	public EntryImageView( Context context )
	{
		this( context, null );
	}

	public EntryImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		if ( inAnimation )
		{
			paint.setColor( 0x80000000 );
			canvas.drawCircle( width / 2, height / 2, radius, paint );

		}
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		super.onLayout( changed, l, t, r, b );
		width = getWidth();
		height = getHeight();
		rectF.left = 0;
		rectF.top = 0;
		rectF.right = width;
		rectF.bottom = height;
		// Half the diagonal reaches the corners from the centre; a 100 by 100 view gives about
		// 70.7.
		radius = (float) ( Math.hypot( width, height ) / 2 );
	}

	public void startClickAnimation()
	{
		inAnimation = true;
		if ( animator == null )
		{
			// The range is fixed from radius on the first call only, so the view should be laid
			// out by then; a 200 by 200 view animates 28.3 → 141.4 → 28.3 over 500 ms.
			animator = ValueAnimator.ofFloat( radius * 0.2f, radius, radius * 0.2f );
			animator.setDuration( 500 );
			animator.addUpdateListener( animatorUpdateListener );
			animator.addListener( animatorListener );
		}
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true for every action keeps the whole gesture here, so ACTION_UP arrives and
		// performClick fires on release.
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			setFilter();
			break;
		case MotionEvent.ACTION_UP:
			performClick();
			// falls through: releasing also clears the pressed filter
		case MotionEvent.ACTION_CANCEL:
			removeFilter();
		}
		
		return true;
	}
	
	private void setFilter(){
		if ( bPressColorFiler )
		{
			Drawable d = getDrawable();
			if ( d == null )
			{
				d = getBackground();
			}
			if ( d != null )
			{
				d.setColorFilter( 0xff888888, PorterDuff.Mode.MULTIPLY );
			}
		}
	}
	
	public void removeFilter(){
		if ( bPressColorFiler )
		{
			Drawable d = getDrawable();
			if ( d == null )
			{
				d = getBackground();
			}
			if ( d != null )
			{
				d.clearColorFilter();
			}
		}
	}
	
}
