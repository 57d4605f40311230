/*
 * Draws a bitmap fetched from a URL through Universal Image Loader, at the requested width and
 * height. The constructor starts the load and shows a shared transparent placeholder until the
 * listener stores the loaded bitmap and invalidates the container view. Cancelled loads are
 * retried with a growing delay, and setBitmap can replace the image directly.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class WebUrlDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int mAlpha = 255;
	private Bitmap mBitmap;
	private String mUrl;
	private int mWidth;
	private int mHeight;
	private View mContainer;
	private DisplayImageOptions mOptions;
	private SimpleImageLoadingListener mLoadingListener;
	/**
	 * Cancellations so far; the third one stops the retries.
	 */
	private int mCancelledCount;
	
	private static Bitmap mDefaultBitmap;
	
	WebUrlDrawable(String url, int width, int height, View container) {
		mUrl = url;
		mWidth = width;
		mHeight = height;
		mContainer = container;
		mCancelledCount = 0;
		
		// Caches on disc and uses RGB_565, which has no alpha channel and takes two bytes per
		// pixel.
		mOptions = new DisplayImageOptions.Builder()  
			.cacheOnDisc(true)  
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build(); 
        
		mLoadingListener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mBitmap = loadedImage;
				mContainer.postInvalidate();
				// Released once loading ends; only a cancel needs them again.
				mOptions = null;
				mLoadingListener = null;
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mOptions = null;
				mLoadingListener = null;
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mCancelledCount++;
				if (mCancelledCount >= 3) {
					return;
				}
				// Retries on the main looper, after one second for the first cancel and two
				// seconds for the second.
				new Handler(Looper.getMainLooper())
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						ImageLoader.getInstance().loadImage(mUrl, new ImageSize(mWidth, mHeight), mOptions, mLoadingListener);
					}}, mCancelledCount * 1000);
			}
		}; 
        
        ImageLoader.getInstance().loadImage(mUrl, new ImageSize(mWidth, mHeight), mOptions, mLoadingListener);
        // Keeps a bitmap the listener may already have stored during loadImage; otherwise falls
        // back to the placeholder.
        if (mBitmap == null) {
        	if (mDefaultBitmap == null) {
        		synchronized (WebUrlDrawable.class) {
        			if (mDefaultBitmap == null) {
        				// Shared by every instance and created once, at the size of the first
        				// drawable that needs it; an ALPHA_8 bitmap erased to zero draws nothing.
        				mDefaultBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
        				mDefaultBitmap.eraseColor(0x00000000);
        			}
        		}
        	}
        	mBitmap = mDefaultBitmap;
        }
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		// Scales the bitmap or the placeholder to fill the bounds.
		canvas.drawBitmap(mBitmap, null, r, mPaint);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent, because the placeholder and the alpha setting can show what lies beneath.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
	}

	@Override
	public int getAlpha() {
		return mAlpha;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}
	
	@Override
	public int getMinimumWidth() {
		return mWidth;
	}

	@Override
	public int getMinimumHeight() {
		return mHeight;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		if (bitmap != null) {
			// Intrinsic and minimum sizes follow the new bitmap, and null sets both to zero.
			mWidth = mBitmap.getWidth();
			mHeight = mBitmap.getHeight();
		}
		else {
			mHeight = 0;
			mWidth = 0;
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
