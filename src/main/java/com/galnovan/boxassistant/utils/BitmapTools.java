package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

public class BitmapTools {
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The image file decoded, or null if it is missing or not an image. */
	public static Bitmap getLocalBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** A drawable resource decoded and scaled to width x height; null if it cannot be decoded. */
	public static Bitmap getBitmap(Resources res, int resId, int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(res, resId);
		if (src == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		if (scaled != src) {
			src.recycle();
		}
		return scaled;
	}

	/** A frame of the video, centre-cropped to width x height. Throws if none can be made. */
	public static Bitmap getVideoScalThumbnail(Context context, String videoPath, int width, int height)
			throws Exception {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (frame == null) {
			throw new Exception("no thumbnail for " + videoPath);
		}
		return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
