/*
 * Shows a bundled placeholder image and, the first time updateAd is called, tries to replace it
 * with a picture ad read from local storage. A background thread polls NetADManager until it
 * reports it is initialised, up to 10 polls 300 ms apart (about 3 seconds). It then asks for
 * advertising 9 and, if that ad is a picture, reads the "filename" key from the ad's JSON
 * parameter. It decodes that file from the ad's directory and posts the bitmap back to the view's
 * thread. If the file is missing, it asks the manager to refresh the ads and keeps the
 * placeholder.
 */
package com.galnovan.boxassistant.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.advertising.ADType;
import com.galnovan.boxassistant.tv.advertising.Advertising;
import com.galnovan.boxassistant.tv.advertising.NetADManager;
import com.galnovan.boxassistant.utils.CRunnable;

import java.io.File;

import org.json.JSONObject;

public class AdEntryView extends ImageView {

	/**
	 * Set on the first updateAd call so that later calls start no second loader thread; only init
	 * clears it.
	 */
	private boolean updated;

	public AdEntryView(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setScaleType(ScaleType.FIT_XY);
		this.setImageResource(R.drawable.home_entry_ad);
		updated = false;
	}

	/**
	 * Writes the current drawable's intrinsic width into size[0] and height into size[1], so the
	 * caller must pass an array of at least two. If the drawable is not a BitmapDrawable, the
	 * array is left untouched.
	 */
	public void getOriginalImageSize(int[] size) {
		Drawable dr = this.getDrawable();
		if (dr instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
			size[0] = bd.getIntrinsicWidth();
			size[1] = bd.getIntrinsicHeight();
		}
	}

	public void updateAd() {
		if (!updated) {
			updated = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					int cnt = 0;
					try {
						while (!NetADManager.getInstance().inited()
								&& cnt < 10) {
							Thread.sleep(300);
							cnt++;
						}
					} catch (Exception e) {
					}
					// Checked again after the loop, because the wait can end after 10 tries or on
					// an interrupt without the manager being ready; in that case the placeholder
					// stays.
					if (NetADManager.getInstance().inited()) {
						Advertising ad = NetADManager.getInstance()
								.getAdvertising(9);
						if (ad != null && ad.getMType() == ADType.PIC) {
							String mParam = ad.getMparam();
							if (mParam != null) {
								String realName = null;
								try {
									JSONObject obj = new JSONObject(mParam);
									String fname = obj.optString("filename");
									realName = NetADManager.getInstance()
											.getCurrentADAbsoluteDir(ad.getId())
											+ fname;
									File file = new File(realName);
									// A missing file asks the manager to refresh and returns at
									// once, so nothing is decoded this time.
									if (!file.exists()) {
										NetADManager.getInstance().tryRefreshAD();
										return;
									}
								} catch (Exception e) {
									// A malformed parameter clears realName, which skips the
									// decode below.
									realName = null;
								}

								if (realName != null) {
									Bitmap bmp = BitmapFactory
											.decodeFile(realName);
									if (bmp != null) {
										// The decode runs on the worker thread, but setImageBitmap
										// must run on the view's thread, so the bitmap is handed
										// over through post.
										post(new CRunnable(bmp, 0) {
											@Override
											public void runObjParam1IntParam1(
													Object Objparam0, int param0) {
												setImageBitmap((Bitmap) Objparam0);
											}
										});
									}
								}
							}
						}
					}
				}
			}).start();
		}
	}
}
