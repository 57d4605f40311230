package com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache;

import android.content.Context;

import com.galnovan.boxassistant.mainmenu.shop.synloadImg.util.FileManager;

import java.io.File;

/**
 * Shop files (images and the shop info JSON) kept by URL in the shop folder, or in the app's
 * cache folder when that one cannot be written.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(FileManager.getSaveFilePath());
		if (!(cacheDir.isDirectory() || cacheDir.mkdirs()) || !cacheDir.canWrite()) {
			cacheDir = new File(context.getCacheDir(), "shopfiles");
			cacheDir.mkdirs();
		}
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public String getSavePath(String url) {
		return getFile(url).getAbsolutePath();
	}
}
