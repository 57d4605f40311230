/*
 * A text view that shows an app title with its icon above it. The icon comes either from a market
 * AppBrief, loaded from its URL, or from an installed BoxApp bitmap, and the tag holds that source
 * object. Pressing dims the view and notifies an optional callback. lockDrawableState keeps the
 * view dimmed after release until resetDrawableState is called. setPrepareRM overlays a removal
 * marker and expects the BoxApp tag set by applyFromBoxApp.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class AppIconView extends TextView {

	@SuppressWarnings("unused")
	private static final String TAG = "AppIconView";
	
	public AppIconView(Context context) {
		this(context, null);
	}

	public AppIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface PressedCallback {
		void iconPressed(AppIconView view);
	}
	private PressedCallback mPressedCallback;
	
	
	
	/**
	 * When true, releasing the press does not restore full opacity, so the icon stays at
	 * PRESS_ALPHA.
	 */
	private boolean mLockDrawableState = false;
	private static final float PRESS_ALPHA = 0.4f;
	
	public void applyFromAppBrief(AppBrief app, boolean scaleUp, PressedCallback cb) {
		mPressedCallback = cb;
		
    	int size = getResources().getDimensionPixelSize(R.dimen.boxapp_appicon_size);
    	
		setCompoundDrawablesWithIntrinsicBounds(null, 
				new WebUrlDrawable(app.appico, size, size, this), 
				null, null);
		setText(app.apptitle);
		setTag(app);
	}
	
	public void applyFromBoxApp(BoxApp app, boolean scaleUp, PressedCallback cb) {
		mPressedCallback = cb;
		
    	int size = getResources().getDimensionPixelSize(R.dimen.boxapp_appicon_size);

		setCompoundDrawablesWithIntrinsicBounds(null, 
				new BoxIconDrawable(app.icon, size, size), 
				null, null);
		setText(app.appName);
		setTag(app);
	}
	
	public void lockDrawableState() {
		mLockDrawableState = true;
	}
	
	public void resetDrawableState() {
		mLockDrawableState = false;
		// Posted rather than called directly, so it runs after the current UI event and
		// re-evaluates the pressed state, restoring alpha.
		post(new Runnable(){
			@Override
			public void run() {
				refreshDrawableState();
			}
		});
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The callback fires on every drawable state change while the view is pressed, not only on
		// the first.
		if (isPressed()) {			
			setAlpha(PRESS_ALPHA);
			if (mPressedCallback != null)
				mPressedCallback.iconPressed(this);
		} else if (!mLockDrawableState){
			setAlpha(1.0f);
		}
	}
	
	
	private boolean mBoxAppPrepareRM = false;
	public boolean getPrepareRM() {
		return mBoxAppPrepareRM;
	}
	public void setPrepareRM(boolean setting) {
		// Does nothing when the state is unchanged. Turning it off rebuilds a plain icon. Turning
		// it on draws the marker centred on a mutable copy of the bitmap: a 96 px icon with a 32
		// px marker puts the marker at 32,32.
		if (mBoxAppPrepareRM != setting) {
			mBoxAppPrepareRM = setting;
			BoxApp app = (BoxApp) getTag();
	    	int size = getResources().getDimensionPixelSize(R.dimen.boxapp_appicon_size);
	    	if (!mBoxAppPrepareRM) {
		    	setCompoundDrawablesWithIntrinsicBounds(null, 
		    			new BoxIconDrawable(app.icon, size, size), 
		    			null, null);
	    	} else {
				BoxIconDrawable drawable = new BoxIconDrawable(app.icon, size, size);
				Bitmap bmp = drawable.getBitmap();
				if (bmp.isMutable() == false)
					bmp = bmp.copy(bmp.getConfig(), true);
				Canvas canvas = new Canvas(bmp);
				Bitmap bmprm = BitmapFactory.decodeResource(getResources(),
						R.drawable.boxapp_preparerm);
				int x = (bmp.getWidth() - bmprm.getWidth()) / 2;
				int y = (bmp.getHeight() - bmprm.getHeight()) / 2;
				canvas.drawBitmap(bmprm, x, y, null);
				drawable.setBitmap(bmp);
				
				setCompoundDrawablesWithIntrinsicBounds(null, 
		    			drawable, 
		    			null, null);	    	
	    	}			
		}
	}
}
