/*
 * downLoadApkFromNet marks the file name as running, then a background thread streams the URL into
 * a ".part" file. On success it renames that file over the target and posts the installer intent
 * to the main thread. The running set is guarded by its own lock, and the name is always removed
 * in finally, so a failed download can be retried. Files live in the folder DownLoadFileManager
 * makes for VersionConfig.filePath.
 */
package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.home.updateutil.DownLoadFileManager;
import com.galnovan.boxassistant.home.updateutil.VersionConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * Downloads a partner app's APK into the app's public download folder and opens the system
 * installer on it. One download per file name at a time.
 */
public class DownLoadApk {
	private static DownLoadApk instance;
	/**
	 * File names currently being fetched; a second request for the same name is dropped, not
	 * queued.
	 */
	private final HashSet<String> running = new HashSet<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized DownLoadApk getInstance() {
		if (instance == null) {
			instance = new DownLoadApk();
		}
		return instance;
	}

	private static File apkFile(String fileName) {
		return new File(DownLoadFileManager.getInstance().ensureFolder(VersionConfig.filePath), fileName);
	}

	public void deleteApkfile(String fileName) {
		DownLoadFileManager.getInstance().deleteApkFile(apkFile(fileName));
	}

	public void downLoadApkFromNet(final String url, final String fileName) {
		synchronized (running) {
			if (!running.add(fileName)) {
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					File file = download(url, apkFile(fileName));
					if (file != null) {
						install(file);
					}
				} finally {
					synchronized (running) {
						running.remove(fileName);
					}
				}
			}
		}, "DownLoadApk").start();
	}

	private File download(String url, File target) {
		// Writing to a side file keeps a half-written download from ever sitting under the final
		// name.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(VersionConfig.CONN_TIMEOUT);
			conn.setReadTimeout(VersionConfig.SO_TIMEOUT);
			// Any status but 200 ends the download with null before any bytes are written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				ALog.e("apk download " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			try {
				Unzip.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			// The old file is removed before the rename, and a failed rename yields null, so
			// install is skipped.
			if (target.exists()) {
				target.delete();
			}
			return part.renameTo(target) ? target : null;
		} catch (Exception e) {
			ALog.e("apk download " + url + ": " + e);
			// On an exception, the partial file is removed and the URL and error are logged.
			part.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void install(final File apk) {
		mainHandler.post(new Runnable() {
			public void run() {
				Context ctx = AssistantApplication.appContext;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The application context is not an Activity, so starting an activity from it
				// needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				try {
					ctx.startActivity(intent);
				} catch (Exception e) {
					ALog.e("cannot open installer: " + e);
				}
			}
		});
	}
}
