/*
 * Meant to be run off the UI thread, since it does a blocking HTTP query. The outcome code goes to
 * the caller's handler first, and only with showUi does the code go on to compare the server's
 * versionCode with the installed one. A newer version is handed to a CompareVersionThread whose
 * own main-looper handler reacts to its results. The update field is assigned before
 * compareVersion starts, so that handler can reach the same CompareVersionThread to show its
 * dialog.
 */
package com.galnovan.boxassistant.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galnovan.boxassistant.home.updateutil.CompareVersionThread;
import com.galnovan.boxassistant.home.updateutil.VersionConfig;
import com.galnovan.boxassistant.home.updateutil.VersionManager;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Update check on demand (MySettingActivity). Tells the handler 1 (network error), 2 (server
 * error) or 3 (checked); with showUi a newer version is then offered, downloaded and installed
 * through CompareVersionThread, the same path as the automatic check.
 */
public class UpdateThread implements Runnable {
	private final Context context;
	private final String queryUrl;
	private final boolean showUi;
	private final Handler handler;
	private CompareVersionThread update;

	public UpdateThread(Context context, String queryUrl, boolean showUi, Handler handler) {
		this.context = context;
		this.queryUrl = queryUrl;
		this.showUi = showUi;
		this.handler = handler;
	}

	@Override
	public void run() {
		JSONObject server;
		try {
			// IOException is a subclass of Exception, so its catch must come first. Connection and
			// read failures report 1, while a non-200 status or unparsable JSON reports 2.
			server = VersionManager.getInstance().getServerVersion(queryUrl);
		} catch (IOException e) {
			handler.sendEmptyMessage(1);
			return;
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
			return;
		}
		// Sent before the showUi test, so the caller learns the query succeeded even when no
		// dialog or toast follows.
		handler.sendEmptyMessage(3);
		if (!showUi) {
			return;
		}
		int current = VersionManager.getInstance().getCurrentVerCode(context, context.getPackageName());
		// A missing versionCode reads as -1 and is never newer. For example, server 12 against
		// installed 12 shows the toast, while server 13 goes on to the download offer.
		if (server.optInt("versionCode", -1) <= current) {
			// Posted through the caller's handler, so the Toast is made on that handler's thread
			// instead of the one running this method.
			toast("已是最新版本");
			return;
		}
		// Bound to the main looper, so the dialog and the failure toast run on the UI thread. The
		// update field is already set when its messages arrive, because compareVersion is only
		// called after the assignment.
		update = new CompareVersionThread(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == VersionConfig.RESULT_HAVE_NEW_VERSION) {
					update.showUpdateDialog(context);
				} else if (msg.what == VersionConfig.DOWNLOAD_RESULT_FAILED) {
					Toast.makeText(context, "新版本下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, VersionConfig.filePath);
		update.compareVersion();
	}

	private void toast(final String text) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
