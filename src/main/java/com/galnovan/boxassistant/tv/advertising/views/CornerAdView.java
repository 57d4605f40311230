/*
 * Shows an ADCorner image as a system overlay window at a fixed screen position and removes it
 * after a set time. show() decodes the image, fills the window layout from the ad with defaults
 * for any -1 field, scales it by screen density and adds the view. A background thread waits out
 * the duration and posts hide() back to the UI thread. The shown flag makes a second show() do
 * nothing until hide() has run.
 */
package com.galnovan.boxassistant.tv.advertising.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galnovan.boxassistant.tv.advertising.ads.AD;
import com.galnovan.boxassistant.tv.advertising.ads.ADCorner;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CornerAdView extends View implements ADView {
    /**
     * Defaults used when the ad gives -1: x and y are scaled by density later, and the duration is
     * in milliseconds.
     */
    private static final int DEFAULT_X = 40;
    private static final int DEFAULT_Y = 90;
    private static final int BGCOLOR = 0x00000000;
    private static final int DEFAULT_DURATION = 10000;

	private Bitmap cornerAdImage;
	private WindowManager.LayoutParams lp;
	private Paint paint = null;
	private long duration;
	private WindowManager wm;
	private boolean shown;
	private Thread hideThread;
	private HideTaskRunnable runnable;
	private float density;
	private Matrix matrix;
	
	public CornerAdView(Context context) {
		super(context);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.format = PixelFormat.TRANSPARENT;
        
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        matrix = new Matrix();
	}
	
	/**
	 * Multiplies window size and position by density and puts the same factor on the draw matrix,
	 * so a window sized from the image keeps the scaled bitmap filling it. For example, at density
	 * 1.5 DEFAULT_X 40 becomes 60 pixels; a second call would scale again.
	 */
	private void scaleAttrs() {
        lp.width = (int) (lp.width*density);
        lp.height = (int) (lp.height*density);
        lp.x = (int) (lp.x*density);
        lp.y = (int) (lp.y*density);
        matrix.setScale(density, density);
	}
	
	private void initAdCornerParams(ADCorner adCorner) {
        // With a null path the bitmap from an earlier show, if any, is used again; a failed decode
        // leaves it null and nothing is shown.
        if (adCorner.getSrcPath() != null)
        	cornerAdImage = BitmapFactory.decodeFile(adCorner.getSrcPath());
		
        if (cornerAdImage != null) {
	        lp.x = adCorner.getX();
	        if (lp.x == -1) lp.x = DEFAULT_X;

	        lp.y = adCorner.getY();
	        if (lp.y == -1) lp.y = DEFAULT_Y;
	        
	        lp.width = adCorner.getW();
	        if (lp.width == -1) lp.width = cornerAdImage.getWidth();
	        
	        lp.height = adCorner.getH();
	        if (lp.height == -1) lp.height = cornerAdImage.getHeight();
	        
	        duration = adCorner.getShowDuration();
	        if (duration == -1) duration = DEFAULT_DURATION;
	        
	        // 坐标属性因屏幕密度值而调整
	        scaleAttrs();
        }
	}
	
	public void show(AD ad) {
		if (ad == null || !(ad instanceof ADCorner))
			return;

        ADCorner adCorner = (ADCorner) ad;
        // A view already added to the window manager is not added again, so the ad is ignored
        // until hide().
        if (shown) return;
        
        initAdCornerParams(adCorner);
        
        if (cornerAdImage != null) {
            setupPaint();
            System.out.println(" lp.x:"+lp.x +" lp.y"+lp.y+" lp.gravity:"+lp.gravity+" lp.height:"+lp.height+" lp.width:"+lp.width);
	        wm.addView(this, lp);
	        shown = true;
	        if (hideThread == null) {
	        	runnable = new HideTaskRunnable();
	        	runnable.runFlag = true;
	        	hideThread = new Thread(runnable);
	        	hideThread.start();
	        	hideThread = null;
	        }
        }
	}

	@Override
	public boolean isShow() {
		return shown;
	}
	
	@Override
	public void hide() {
		// Acts only while shown, so the timer's posted hide() does nothing after an earlier manual
		// hide().
		if (shown) {
			wm.removeView(this);
			shown = false;
			if (runnable != null) {
				runnable.cancel();
				runnable = null;
			}
		}		
	}

	private void setupPaint() {
        if (paint==null) {
            paint = new Paint();
            paint.setFlags(paint.getFlags()|Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.SANS_SERIF);
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // BGCOLOR is fully transparent, so only the bitmap, scaled from the top-left corner, is
        // visible.
        canvas.drawColor(BGCOLOR);
        canvas.drawBitmap(cornerAdImage, matrix, paint);
	}
	
	/**
	 * Auto-hide timer: the Semaphore starts with no permits and is never released, so tryAcquire
	 * is a plain wait of duration milliseconds.
	 */
	private class HideTaskRunnable implements Runnable {
        Semaphore sema;
        boolean runFlag;

		public void cancel() {
			runFlag = false;
		}

		public void run() {
			sema = new Semaphore(0);
            try {
				sema.tryAcquire(duration, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            // cancel() only clears the flag, so the thread still waits out the full duration and
            // then skips hide(). hide() runs on the view's UI thread, which rechecks the flag.
            if (runFlag)
            	post(new Runnable() {
            		public void run() {
            			if (runFlag)
            				hide();
            		}
            	});
		}
		
	}
}
