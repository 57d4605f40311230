/*
 * Draws a five-part directional pad and turns touches on it into gesture callbacks. Construction
 * builds five outline paths in a 420-pixel design space and decodes six unscaled images: one idle
 * image and one for each pressed part. On the first touch, getScaleSize compares the idle image
 * with the view's laid-out size to get a scale, then turns the paths into hit regions. Each press
 * divides the touch point by that scale, finds the region holding it, swaps in that part's pressed
 * image, vibrates and calls the listener. Release restores the idle image.
 */
package com.galnovan.boxassistant.tv.tvremote.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

public class TvRemotePressView extends ImageView {
	/**
	 * State codes run one above region indices, so region 0 is UP and region 4 is CENTER. Each
	 * code also indexes showBmps, where 0 is the idle image.
	 */
	private final static int IDLE = 0;
	private final static int UP = IDLE + 1;
	private final static int LEFT = IDLE + 2;
	private final static int RIGHT = IDLE + 3;
	private final static int DOWN = IDLE + 4;
	private final static int CENTER = IDLE + 5;

	private int width = -1;
	private int height = -1;
	private double density = 1.0d;

	private Context mContext;

	private Path[] mPaths = new Path[5];

	Region[] mRegions = new Region[5];

	private int state;

	public boolean bInitialize = false;
	private Bitmap bitmap;
	private float scaleX = 0;
	private float scaleY = 0;
	private TvRemoteTouchView.MouseGesture mGesture;
	private final Vibrator vibrator;

	/**
	 * Order must match the state codes, since showBmps[state] picks the image for a press.
	 */
	private Integer[] resIds = { R.drawable.arrow_pressed_normal,
			R.drawable.arrow_pressed_up, R.drawable.arrow_pressed_left,
			R.drawable.arrow_pressed_right, R.drawable.arrow_pressed_down,
			R.drawable.arrow_pressed_center,

	};

	private Bitmap[] showBmps = new Bitmap[6];
	private boolean isTouchViewonFocus;

	public TvRemotePressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		mContext = context;
		init();
	}

	public TvRemotePressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		mContext = context;
		init();
	}

	public TvRemotePressView(Context context) {
		super(context);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		mContext = context;
		init();
	}

	private void init() {//画出自定义的哪些区域
		RectF rectF = new RectF(80 + 64, 80 + 64, 276, 276);
		for (int i = 0; i < mPaths.length; i++) {
			mPaths[i] = new Path();
		}
		// Coordinates lie in the design space that getScaleSize clips to 420 by 420. Path 0 is the
		// upper part with its apex near (212,12), 1 is left, 2 is right, 3 is lower, and 4 is the
		// center circle of radius 66 at (210,210).
		mPaths[0].moveTo(80 + 82, 80 + 82);
		mPaths[0].lineTo(100 + 10, 100 + 10);
		mPaths[0].lineTo(200 + 12, 0 + 12);
		mPaths[0].lineTo(300 + 8, 100 + 10);
		mPaths[0].lineTo(200 + 54, 74 + 88);
		mPaths[0].close();
		mPaths[1].moveTo(80 + 82, 176 + 78);
		mPaths[1].lineTo(100 + 10, 300 + 4);
		mPaths[1].lineTo(0 + 12, 198 + 10);
		mPaths[1].lineTo(100 + 10, 100 + 10);
		mPaths[1].lineTo(80 + 82, 80 + 82);
		mPaths[1].close();
		mPaths[2].moveTo(349 - 90, 176 - 14);
		mPaths[2].lineTo(300 + 10, 100 + 10);
		mPaths[2].lineTo(398 + 10, 198 + 10);
		mPaths[2].lineTo(300 + 10, 300 + 10);
		mPaths[2].lineTo(80 + 176, 80 + 176);
		mPaths[2].close();
		mPaths[3].moveTo(80 + 176, 80 + 176);
		mPaths[3].lineTo(300 + 10, 300 + 10);
		mPaths[3].lineTo(203 + 10, 391 + 10);
		mPaths[3].lineTo(104 + 10, 295 + 10);
		mPaths[3].lineTo(80 + 82, 80 + 176);
		mPaths[3].close();
		mPaths[4].addCircle(210, 210, 66, Path.Direction.CW);
		mPaths[4].close();

		// inScaled false keeps each bitmap at its file's pixel size, so design coordinates line up
		// with image pixels.
		for (int i = 0; i < resIds.length; i++) {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDensity = dm.densityDpi;
			showBmps[i] = BitmapFactory.decodeResource(mContext.getResources(),
					resIds[i], options);
		}
		setImageBitmap(showBmps[0]);
		isTouchViewonFocus = false;
		// FIT_START pins the image to the top-left corner, so dividing a touch point by the scale
		// maps it back without an offset.
		setScaleType(ScaleType.FIT_START);
		invalidate();
	}

	public void getScaleSize() {
		// Runs only once, and only after the view has its laid-out size, which is why it waits for
		// the first touch rather than the constructor. Example: an image 420 pixels wide in an
		// 840-pixel view gives scaleX 2, so a touch at x 420 maps to 210, the circle's center.
		if (!bInitialize) {
			Bitmap bmp = createReflectionFromResId(mContext.getResources(),
					R.drawable.arrow_pressed_normal);
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int scaleWidth = getWidth();
			int scaleHeight = getHeight();
			ALog.i("the scalewidth:" + scaleWidth + "scaleheight:"
					+ scaleHeight);
			scaleX = ((float) scaleWidth) / width;
			scaleY = ((float) scaleHeight) / height;
			// Clip region for setPath; any part of a path beyond 420 by 420 falls outside the hit
			// test.
			Region mRegion = new Region(0, 0, 420, 420);
			ALog.i("the scaleX:" + scaleX + "the scale Y :" + scaleY);
			{
				for (int i = 0; i < mPaths.length; i++) {
					mRegions[i] = new Region();
					mRegions[i].setPath(mPaths[i], mRegion);
				}
				bInitialize = true;
			}
		}
	}

	private Bitmap createReflectionFromResId(Resources res, int resId) {
		DisplayMetrics dm = res.getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDensity = dm.densityDpi;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public void setOnGestureListener(TvRemoteTouchView.MouseGesture gesture) {
		mGesture = gesture;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event is consumed here without calling super, so ImageView's own touch handling
		// does not run. Moves are ignored; only down and up change the image.
		getScaleSize();
		int action = event.getAction();
		int x = (int) (event.getX() / scaleX);
		int y = (int) (event.getY() / scaleX);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			handleDownEvent(x, y);
			invalidate();
			ALog.i("the x is :" + x + " y :" + y);
			break;
		case MotionEvent.ACTION_UP:
			handleUpEvent(x, y);
			invalidate();
			ALog.i("up key ");
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			break;
		}
		return true;
	}

	private void handleDownEvent(int x, int y) {
		isTouchViewonFocus = true;
		// The regions overlap at the circle's edge. The last region holding the point, the circle
		// before the triangles, sets the image and fires the one event. A miss leaves state and
		// image unchanged.
		for (int i = mRegions.length - 1; i >= 0; i--) {
			if ((mRegions[i].contains(x, y))) {
				state = i + 1;
				setImageBitmap(showBmps[state]);
				ALog.i("down key select the index is :" + i);
				sendEvent();
				break;
			}
		}
	}

	private void sendEvent() {
		// A 40 ms buzz comes with every hit, even when no listener is set.
		vibrator.vibrate(40);
		ALog.i("state = " + state);
		switch (state) {
		case UP:
			if (mGesture != null) {
				mGesture.gestureUp();
			}
			break;
		case DOWN:
			if (mGesture != null) {
				mGesture.gestureDown();
			}
			break;
		case LEFT:
			if (mGesture != null) {
				mGesture.gestureLeft();
			}
			break;
		case RIGHT:
			if (mGesture != null) {
				mGesture.gestureRight();
			}
			break;
		case CENTER:
			if (mGesture != null) {
				mGesture.gestureClick();
			}
			break;
		default:
			break;
		}
	}

	private void handleUpEvent(float x, float y) {
		// Release anywhere restores the idle image. state keeps the last pressed part, but only
		// sendEvent reads it, right after a new press sets it.
		center();
	}

	private void center() {
		isTouchViewonFocus = false;
		setImageBitmap(showBmps[0]);
	}
}
