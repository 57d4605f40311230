/*
 * DisplayImage records in imageViews the URL each view last asked for and serves a memory hit at
 * once; otherwise it queues a Loader on a three-thread pool. The Loader calls getBitmap, which
 * decodes the cached file or downloads it first. It then caches the bitmap in the LRU and posts it
 * to the main thread. The view's URL is checked before the work and again on the main thread. An
 * image whose view has since asked for another URL is cached but not shown.
 */
package com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.galnovan.boxassistant.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images by URL into ImageViews off the main thread: memory cache, then the file cache,
 * then a download into the file cache. A recycled view only gets the image of its latest URL.
 */
public class ImageLoader {
	private static final int MAX_SIDE = 800;
	private final LruCache<String, Bitmap> memoryCache;
	private final FileCache fileCache;
	/**
	 * Weak keys let views that are gone drop out. The synchronized wrapper is needed because pool
	 * threads read the map while the main thread writes it.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
		// Three threads share an unbounded queue. Because core threads may time out, an idle
		// loader holds no threads after 30 seconds.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
		// The budget is one eighth of the heap limit in bytes, matching sizeOf, which counts pixel
		// bytes. For example, a 750x500 ARGB_8888 bitmap counts 3000 x 500 = 1,500,000.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap b) {
				return b.getRowBytes() * b.getHeight();
			}
		};
	}

	/** loadOnlyFromCache: show the image only if it is in memory, start no load. */
	public void DisplayImage(String url, ImageView imageView, boolean loadOnlyFromCache) {
		if (url == null || url.length() == 0) {
			return;
		}
		// Recorded before the cache check, so a Loader queued earlier for this view's older URL
		// sees the change and skips or hides its result.
		imageViews.put(imageView, url);
		Bitmap b = memoryCache.get(url);
		if (b != null) {
			imageView.setImageBitmap(b);
		} else if (!loadOnlyFromCache) {
			executor.execute(new Loader(url, imageView));
		}
	}

	/** Drops the images held in memory; the files stay for offline use. */
	public void clearCache() {
		memoryCache.evictAll();
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		Bitmap b = decode(f);
		if (b != null) {
			return b;
		}
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			// The temp file is made in the cache folder itself, so the rename below stays within
			// one directory.
			tmp = File.createTempFile(f.getName(), null, f.getParentFile());
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				is.close();
			}
			// Moved into place whole, so a loader of the same URL never reads a half-written file.
			tmp.renameTo(f);
			return decode(f);
		} catch (Exception e) {
			ALog.i("image load failed " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (tmp != null) {
				// After a successful rename nothing is left under the temp name. Otherwise this
				// removes the leftover, such as a partial download.
				tmp.delete();
			}
		}
	}

	private Bitmap decode(File f) {
		if (!f.exists()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int scale = 1;
		// The scale doubles until both sides fit MAX_SIDE. A 3000x2000 image goes to scale 2
		// (1500x1000), then 4 (750x500), and is decoded at a quarter size.
		while (o.outWidth / scale > MAX_SIDE || o.outHeight / scale > MAX_SIDE) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
	}

	private class Loader implements Runnable {
		private final String url;
		private final ImageView imageView;

		Loader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (!url.equals(imageViews.get(imageView))) {
				return;
			}
			final Bitmap b = getBitmap(url);
			if (b == null) {
				return;
			}
			memoryCache.put(url, b);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(b);
					}
				}
			});
		}
	}
}
