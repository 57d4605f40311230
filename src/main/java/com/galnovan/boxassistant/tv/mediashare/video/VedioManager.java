/*
 * Loads video thumbnails off the UI thread and shows them in ImageViews, using an in-memory LRU
 * cache keyed by url. displayImage shows a cached bitmap at once; otherwise it shows a placeholder
 * and queues a request. sendRequest hands one request at a time to a worker HandlerThread. The
 * worker builds a 96×96 thumbnail, caches it and replies to a handler on the thread that created
 * the manager. That reply marks the loader idle and sends the next request, so at most one load is
 * in flight; pause holds requests back until resume, and stop ends the worker thread.
 */
package com.galnovan.boxassistant.tv.mediashare.video;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.utils.BitmapTools;
import com.galnovan.boxassistant.home.SecurityUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 异步加载视频缩略图工具类
 */
@SuppressLint("NewApi")
public class VedioManager  {
	
	private Context context;
	
	/**
	 * Requests waiting to be sent. queueImage drops older entries for the same ImageView, so this
	 * holds at most one per view.
	 */
	private Queue<VedioRef> mImageQueue = new LinkedList<VedioRef>();
	/**
	 * Requests already sent to the worker, in send order. Each reply polls the head, and that head
	 * matches the reply because only one request is outstanding at a time.
	 */
	private Queue<VedioRef> mRequestQueue = new LinkedList<VedioRef>();
	private Handler mImageLoaderHandler;
	
	/**
	 * False from the moment a request is sent until its reply is handled, so sendRequest gives the
	 * worker one request at a time.
	 */
	private boolean mImageLoaderIdle = true;
	private boolean isPause = false;
	
	/**
	 * 图片内存缓存，以url为键
	 */
	public LruCache<String, Bitmap> mMemoryCache ;  
	/**
	 * 设置内存缓存的大小 1024*1024*内存级别/500
	 * 图片的大小按 每行字节数*高 计算
	 */
	public VedioManager(Context context) {
		this.context = context;
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		if (memClass > 32) { //大于32M，限制为32M
			memClass = 32;
		}
		// The memory class is capped at 32 first, so for a memClass of 32 this gives
		// 1024*1024*32/500 = 67108. That is a byte budget, because sizeOf below counts bytes.
		final int memoryCacheSize = 1024 * 1024 * memClass/500;
		mMemoryCache = new LruCache<String, Bitmap>(memoryCacheSize) { 
			protected int sizeOf(String key, Bitmap bitmap) { 
				// Each entry is charged its pixel storage, row bytes times height.
				return bitmap.getRowBytes() * bitmap.getHeight();  
			}
		}; 
	}

	private static final int MSG_REQUEST = 1;
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;

	public void pause(){
		isPause = true;
		Log.e("oo", "pause");
	}
	
	public boolean isPaused(){
		return isPause;
	}
	
	public void resume(){
		isPause = false;
		// Requests queued while paused sit in mImageQueue until something calls sendRequest, so
		// resuming has to start dispatch itself.
		sendRequest();
		
		Log.e("oo","resume");
	}

	class VedioRef{
		ImageView imageView;	// 目标ImageView
		ImageView musicAblum;
		String url;		// 图片地址
		String filePath;	// 图片路径
		int width = 0;
		int height = 0;

		VedioRef(ImageView imageView, String url, String filePath) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
		}
		
		VedioRef(ImageView imageView, String url, String filePath,int w,int h) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.width = w;
			this.height = h;
		}
	}

	/**
	 * 设置图片
	 * @param imageView
	 * @param url
	 */
	public void displayImage(ImageView imageView, String url,int w,int h) {
		if (imageView == null) return;
		
		Log.e("xxy", "url:"+url);
		if(url==null||url.equals("")){
			imageView.setImageResource(R.drawable.default_video);
			return;
		}
		Log.e("position", url+"----"+imageView.getTag());
		
		// Tagging the view with its latest url lets the reply handler skip a bitmap meant for an
		// earlier url when the view has been reused.
		imageView.setTag(url);
		
		
		//根据url获取缓存中的图片
		Bitmap bitmap = mMemoryCache.get(url);
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
			Log.e("xxy", "bitmap != null");
		}else{
			Log.e("xxy", "bitmap == null");
			// The placeholder stays visible until the worker's reply arrives.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_video);
			imageView.setImageBitmap(bitmap);
			if(bitmap!=null&&bitmap.isRecycled()){
				bitmap.recycle();
				System.gc();
			}
			String filePath = urlToFilePath(url);
			// A url with no '.' gives no path, so nothing is queued and the placeholder stays.
			if (filePath == null) return;

			queueImage(new VedioRef(imageView, url, filePath,w,h));
		}
	}

	/**
	 * Replaces any pending request for the same ImageView, so a reused view only loads its newest
	 * url, then tries to dispatch.
	 */
	public void queueImage(VedioRef imageRef) {
		Iterator<VedioRef> it = mImageQueue.iterator();
		while (it.hasNext()) {
			VedioRef ref = it.next();
			if (ref.imageView.equals(imageRef.imageView)) {
				// 如果已经在队列中，移除
				it.remove();
			}
		}
		mImageQueue.add(imageRef);
		

		sendRequest();
	}
	
	private void sendRequest(){
		// While paused, requests only accumulate in mImageQueue.
		if(isPause) return;
		
		// The worker thread is created lazily, and created again after stop has cleared the
		// handler.
		if (mImageLoaderHandler == null) {
			HandlerThread thread = new HandlerThread("image_loader");
			thread.start();
			mImageLoaderHandler = new ImageLoaderHandler(thread.getLooper());
		}

		// Sends only the head of the queue and only when idle; the next request goes out once the
		// reply handler sets idle again.
		if (mImageLoaderIdle && mImageQueue.size() > 0) {
			VedioRef imageRef = mImageQueue.poll();
			Message message = mImageLoaderHandler.obtainMessage(MSG_REQUEST, imageRef);
			mImageLoaderHandler.sendMessage(message);
			mImageLoaderIdle = false;

			mRequestQueue.add(imageRef);
		}
	}

	class ImageLoaderHandler extends Handler {
		public ImageLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;

			switch (msg.what) {
			case MSG_REQUEST:

				Bitmap bitmap = null;
				if (msg.obj != null && msg.obj instanceof VedioRef) {
					VedioRef imageRef = (VedioRef) msg.obj;
					String url = imageRef.url;
					if(url==null)
						break;
					try {
						// Any exception falls back to the placeholder resource at the same 96×96
						// size.
						bitmap =  BitmapTools.getVideoScalThumbnail(context, url,96,96);
					} catch (Exception e) {
						bitmap = BitmapTools.getBitmap(context.getResources(), R.drawable.default_video, 96,96);
					}

					// 缓存中没有该url的图片时加入缓存
					if (bitmap != null) {
						// Keeps the first bitmap cached for a url rather than replacing it.
						if (mMemoryCache!=null&&mMemoryCache.get(url)==null) {
							mMemoryCache.put(url, bitmap);
						}
					}
					
				}
				
				// The reply is sent even when bitmap is null, so the reply handler still polls
				// mRequestQueue and the loader returns to idle.
				if (mImageManagerHandler != null) {
					Message message = mImageManagerHandler.obtainMessage(MSG_REPLY, bitmap);
					mImageManagerHandler.sendMessage(message);
					
				}
				if(bitmap!=null&&bitmap.isRecycled()){
					bitmap.isRecycled();
					System.gc();
				}
				break;
				
			case MSG_STOP:
				// Quits this worker's looper; stop posts this message after clearing the pending
				// queue.
				Looper.myLooper().quit();
				break;
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the manager, where the ImageViews can be updated.
	 */
	private Handler mImageManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:
					VedioRef imageRef = mRequestQueue.poll();
					if (imageRef != null && imageRef.imageView != null && imageRef.imageView.getTag()!=null 
							&& imageRef.url != null && msg.obj instanceof Bitmap && msg.obj!=null) {
						Bitmap bitmap = (Bitmap) msg.obj;
						// Applies the bitmap only if the view is still tagged with this request's
						// url.
						if (imageRef.url.equals((String)imageRef.imageView.getTag()))
							imageRef.imageView.setImageBitmap(bitmap);
					}
					break;
				}
			}
			// Runs for every message, then sends the next queued request unless stop has cleared
			// the worker handler.
			mImageLoaderIdle = true;
			if(mImageLoaderHandler!=null)
				sendRequest();
		}
	};

	/**
	 * Example: for a url ending in a.mp4, the path is the cache dir, a slash, the md5 of the url
	 * bytes, then .mp4. The extension is everything from the last '.' onward.
	 */
	public String urlToFilePath(String url) {
		int lastIndex = url.lastIndexOf('.');
		String filePath = null;

		if (lastIndex == -1) {
			filePath = null;
		} else {
			StringBuilder files = new StringBuilder();
			files.append(
					context.getCacheDir().toString()).append(
							'/');
			files.append(SecurityUtil.md5(url.getBytes()))
			.append(url.substring(lastIndex));

			filePath = files.toString();
		}

		return filePath;
	}

	public void stop() {
		// Clears pending requests and ends the loader thread. A request already sent still completes and replies.
		mImageQueue.clear();
		if (mImageLoaderHandler != null) {
			mImageLoaderHandler.sendEmptyMessage(MSG_STOP);
			mImageLoaderHandler = null;
		}
	}
}
