/*
 * Downloads one image over HTTP into a fixed file on external storage, the same path the share
 * dialog uses as its local image. Each call to downloadImage starts a new thread. That thread
 * locks the shared instance, stores its URL in imageUrl and runs mdownImageRunnable, so concurrent
 * downloads run one after another and none reads another's URL.
 */
package com.galnovan.boxassistant.social.shared.view;

import com.galnovan.boxassistant.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateImage {
	/* 保存文件名称 */
	private static final String saveFileName = "/sdcard/red.png"; 
	private static final String savePath = "/sdcard/";
	private Thread downLoadThread;
	private String imageUrl;
	
	private static UpdateImage updateImage = null;
	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static UpdateImage getInstance() {
		if(updateImage == null) {
			updateImage = new UpdateImage();
		}
		return updateImage;
	}
	
	private Runnable mdownImageRunnable = new Runnable() {

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			boolean complete = false;
			File imageFile = new File(saveFileName);
			try {
				URL url = new URL(imageUrl);
				ALog.i("mdownImageRunnable  imageUrl:" + imageUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// 获取文件大小
				conn.getContentLength();
				// 创建输入流
				is = conn.getInputStream();
				
				// 文件已存在时不再下载
				if (!imageFile.exists()) {
					// Reached only when no file exists yet. An existing file is never replaced,
					// even though the connection has already been opened.
					fos = new FileOutputStream(imageFile);
					// 缓存大小
					byte[] buf = new byte[1024 * 4];
					int size;

					while (-1 != (size = is.read(buf))) {
						// 写入文件数据
						fos.write(buf, 0, size);
					}
					fos.flush();
					fos.close();
					complete = true;
					is.close();
				} 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// If writing stopped early, the partly written file is deleted so that the
					// exists check does not later treat it as complete.
					if (!complete) {
						imageFile.delete();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			
		}
		
	};
	
	public void downloadImage(String imgUrl) {
		final String url = imgUrl;
		
		downLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (UpdateImage.this) {
					imageUrl = url;
					mdownImageRunnable.run();
				}
			}
		});
		downLoadThread.start();
	}

}
