/*
 * Checks a server for a newer app build, downloads the APK and hands it to the package installer.
 * run() first looks for an already downloaded, verified APK newer than the installed one and
 * reports DOWNLOAD_RESULT_FILE_EXISTS through the handler; otherwise compareVersion() clears the
 * download folder, reads the server's JSON and posts RESULT_HAVE_NEW_VERSION when a newer build
 * exists. The caller then uses showUpdateDialog, whose confirm button calls downLatestVersion.
 * That method records the pending version in SaveInstance and downloads through the system
 * DownloadManager or a plain HTTP thread. Both routes check the file with ApkVerify and post
 * DOWNLOAD_RESULT_FAILED on failure; success opens the installer, directly or after an install
 * prompt.
 */
package com.galnovan.boxassistant.home.updateutil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.utils.ApkVerify;
import com.galnovan.boxassistant.utils.NetSourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CompareVersionThread implements Runnable {

	private final static String TAG = "CompareVersionThread";
	private String versionQueryUrl;
	private String description;
	private String downApkUrl;
	/**
	 * Starts at 1 until the server answers; reset to -1 with an empty name when the query fails.
	 */
	private int newVerCode = 1;
	private String newVerName = "";
	private String packageName;
	private Handler handler;
	private Context ctx;
	/**
	 * Context of the last update dialog; the install prompt after a manual download uses it and
	 * falls back to the application context when no dialog was shown.
	 */
	private Context dialogContext;
	/**
	 * SaveInstance keys for the pending download's version, file name and path, so a later run can
	 * find an APK that was downloaded but not installed.
	 */
	public static String DOWN_LOAD_APK_UPDATE_VERSION_NAME = "down_load_apk_version_name";
	public static String DOWN_LOAD_APK_UPDATE_VERSION_CODE = "down_load_apk_version_code";
	public static String DOWN_LOAD_APK_NAME = "down_load_apk_name";
	public static String DOWN_LOAD_APK_PATH = "down_load_apk_path";
	/**
	 * Default file name, replaced by the name parsed from the download URL and used as the
	 * fallback whenever a saved or parsed name is unusable.
	 */
	private String downloadApkName = "boxassistant.apk";
	private long fileSize = -1;
	public boolean checkVersionFlag = false;

	private CompleteReceiver completeReceiver;

	/** 自定义已经定义的路径，用于存放下载的新版本apk文件 */
	private String savedNewPath;

	/**
	 * savedApkPath is always resolved against the public external-storage root where it is used,
	 * so it is a directory name relative to external storage, not an absolute path.
	 */
	public CompareVersionThread(Handler handler, String savedApkPath) {
		this.handler = handler;
		ctx = AssistantApplication.appContext;
		completeReceiver = new CompleteReceiver();
		savedNewPath = savedApkPath;
		init();
	}

	public void init() {
		packageName = ctx.getPackageName();
		// The package name in the query selects which app the server answers for.
		versionQueryUrl = "http://update.example:9999/app/appAction.do?method=queryVersion&packageName=" + packageName;
	}

	@Override
	public void run() {

		// A verified pending APK skips the server query entirely.
		if (haveUninstallNewVersion()) {
			handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FILE_EXISTS);
		} else {
			compareVersion();
		}
	}

	// 获取服务器版本
	private boolean getServerVersion() {
		try {
			// Expects the keys updateDesc, url, versionCode and versionName; a missing key or a
			// network error ends in the catch and returns false.
			JSONObject obj = VersionManager.getInstance().getServerVersion(
					versionQueryUrl);
			description = obj.getString("updateDesc");
			downApkUrl = obj.getString("url");
			newVerCode = obj.getInt("versionCode");
			newVerName = obj.getString("versionName");
			ALog.i(TAG, "getServerVersion-->newVerCode" + newVerCode
					+ "newVerName" + newVerName);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ALog.i(TAG, e.getMessage());
			newVerCode = -1;
			newVerName = "";
			return false;
		}
	}

	public void compareVersion() {
		// Empties the download folder before each check, so APKs left from earlier downloads are
		// removed.
		deleteUnusedApks();
		if (getServerVersion()) {
			int currentCode = VersionManager.getInstance().getCurrentVerCode(
					ctx, packageName);
			// Stores the installed version code under old_version_code before comparing.
			SaveInstance.getInstance().putInt(
					"old_version_code", currentCode);
			String currentName = VersionManager.getInstance().getCurrentVerName(
					ctx, packageName);
			ALog.i(TAG, "compareVersion currentCode" + currentCode
					+ "newVerCode：" + newVerCode);
			// Both must change: server code 12 against installed 11 with names 1.2 and 1.1 posts
			// the message, but equal names block it even with a higher code. No message is sent
			// when there is no update.
			if (newVerCode > currentCode && !newVerName.equals(currentName)) {
				handler.sendEmptyMessage(VersionConfig.RESULT_HAVE_NEW_VERSION);
			}
		}

	}

	void deleteUnusedApks() {
		File boxDir = Environment
				.getExternalStoragePublicDirectory(VersionConfig.filePath);
		DownLoadFileManager.getInstance().deleteDirFile(boxDir);
	}

	public void showUpdateDialog(Context context) {
		dialogContext = context;
		final StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(VersionManager.getInstance().getCurrentVerName(context,
				packageName));
		sb.append("\n");
		sb.append("新版本：");
		sb.append(newVerName);
		sb.append("\n");
		sb.append(description);
		sb.append("是否更新?");
		// Adds a mobile data warning when the connection is not WiFi.
		if (NetSourceUtil.getInstance().isMobileType()) {
			sb.append("\n(当前非WiFi模式,更新将需要大约18M流量)");
		}
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("示例智能家居更新").setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downLatestVersion();
					}
				}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Returns true only when the saved pending code is above the installed one, the file exists in
	 * savedNewPath and verifyApkSimple accepts it. With nothing saved the code reads -1, and a
	 * file that fails verification is deleted so the next check can fetch it again.
	 */
	public boolean haveUninstallNewVersion() {
		boolean result = false;
		int newVersinCode = SaveInstance.getInstance().getInt(
				DOWN_LOAD_APK_UPDATE_VERSION_CODE, -1);
		// fileNameOf keeps only the last path component of the saved name.
		String name = fileNameOf(SaveInstance.getInstance().getString(DOWN_LOAD_APK_NAME,
				downloadApkName), downloadApkName);
		int currentVersinCode = VersionManager.getInstance().getCurrentVerCode(
				ctx, packageName);
		ALog.i(TAG, "currentVersinCode:" + currentVersinCode + " name" + name
				+ "savedNewPath" + savedNewPath + "vewVersinCode"
				+ newVersinCode);

		if ((currentVersinCode < newVersinCode)
				&& DownLoadFileManager.getInstance().isFileExist(savedNewPath,
						name)) {
			final String apkpath = Environment
					.getExternalStoragePublicDirectory(savedNewPath)
					.getAbsolutePath() + "/" + name;
			try {
				ApkVerify.verifyApkSimple(apkpath);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					new File(apkpath).delete();
				} catch (Exception e2) {
				}
			}

		}
		return result;
	}

	public void downLatestVersion() {
		// Application-wide flag that stops a second download from starting; the failure branches
		// below reset it so the user can retry.
		if (!AssistantApplication.newVersionDownloaded) {
			AssistantApplication.newVersionDownloaded = true;
			/** 设置文件保存路径 */
			String dir = DownLoadFileManager.getInstance().ensureFolder(
					savedNewPath);

			// Takes the file name from the second query parameter: for ...?a=1&file=app.apk,
			// splitting on & and then = yields app.apk. A URL without a second parameter value
			// throws ArrayIndexOutOfBoundsException.
			String[] urlParams = downApkUrl.split("&");
			downloadApkName = fileNameOf(urlParams[1].split("=")[1], downloadApkName);
			ALog.i("downApkFile downloadApkName", downloadApkName);
			DownLoadFileManager.getInstance().chmod("777", dir);
			// The receiver needs the full path to verify and install the file once the completion
			// broadcast arrives.
			completeReceiver.save_path = dir + "/" + downloadApkName;

			// Saved before the download starts so haveUninstallNewVersion can find the file on a
			// later launch.
			SaveInstance.getInstance().putString(DOWN_LOAD_APK_UPDATE_VERSION_NAME,
					newVerName);
			SaveInstance.getInstance().putInt(DOWN_LOAD_APK_UPDATE_VERSION_CODE,
					newVerCode);
			SaveInstance.getInstance().putString(DOWN_LOAD_APK_PATH,
					completeReceiver.save_path);
			SaveInstance.getInstance().putString(DOWN_LOAD_APK_NAME, downloadApkName);

			ALog.i("downApkFile savedNewPath", savedNewPath);
			ALog.i(TAG, "showProgressBar pdownApkUrl" + downApkUrl);
			// When DownLoadManagerResolve.resolve returns true the system download service is
			// used; otherwise the file is fetched on a background thread.
			if (DownLoadManagerResolve.resolve(ctx)) {
				downApkFileAuto(downApkUrl, dir);
			} else {
				downApkFileManu(downApkUrl, dir);
			}
		}

	}

	/**
	 * Reduces a name to its last path component, so ../x/app.apk becomes app.apk; null, empty, .
	 * and .. return the fallback.
	 */
	private static String fileNameOf(String name, String fallback) {
		if (name == null) {
			return fallback;
		}
		String base = new File(name).getName();
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			return fallback;
		}
		return base;
	}

	private void downApkFileAuto(String apkUrl, String dir) {
		DownloadManager downloadManager = (DownloadManager) ctx
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(apkUrl));
		// The destination is savedNewPath plus downloadApkName, the same place
		// haveUninstallNewVersion checks later.
		request.setDestinationInExternalPublicDir(savedNewPath,
				downloadApkName);// 自定义apk存放路径
		request.allowScanningByMediaScanner();
		request.setTitle("示例智能家居");
		request.setDescription("新版示例智能家居正在下载中:" + dir);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		long downloadId = downloadManager.enqueue(request);
		// The id is saved because the receiver compares it with the id in each completion
		// broadcast.
		SaveInstance.getInstance().putLong("downloadId", downloadId);
		// Registered only for this download, and unregistered when it completes.
		ctx.registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/*--------------下载系统DownloadManager实现检测机制-----------------*/

	public void downComplete(String path) {
		// Opens the file with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK is required
		// because ctx is the application context, not an Activity.
		DownLoadFileManager.getInstance().chmod("777", path);
		File apkFile = new File(path);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	/**** begin of query downloader state */
	int step = 2000;
	QueryRunnable runnable = new QueryRunnable();

	/**
	 * Polling starts only for a non-zero id; the single QueryRunnable is reused, so a second call
	 * replaces its id and manager.
	 */
	private void startQuery(long downID, DownloadManager loadManager) {
		if (downID != 0) {
			runnable.DownID = downID;
			runnable.loadManager = loadManager;
			handler.postDelayed(runnable, step);
		}
	}

	/**
	 * @ 停止下载检测
	 */
	private void stopQuery() {
		handler.removeCallbacks(runnable);
	}

	class QueryRunnable implements Runnable {
		public long DownID;
		public DownloadManager loadManager;

		@Override
		public void run() {

			queryState(DownID, loadManager);
			// Reschedules itself every step milliseconds until stopQuery removes it from the
			// handler.
			handler.postDelayed(runnable, step);
		}
	}

	// 查看下载进程状态
	private void queryState(long downID, DownloadManager loadManager) {
		DownloadManager.Query query = new DownloadManager.Query();
		// The two filters combine, so the cursor has a row only while this download's status is
		// paused.
		query.setFilterByStatus(DownloadManager.STATUS_PAUSED);
		query.setFilterById(downID);

		Cursor c = loadManager.query(query);
		if (c == null) {
			Toast.makeText(ctx, "Download not found!", Toast.LENGTH_LONG).show();
		} else {
			if (!c.moveToFirst()) {
				c.close();
			} else {
				ALog.i(TAG, "Column_id : " + c.getLong(c.getColumnIndex("_id")));
				ALog.i(TAG, "Column_bytes_downloaded so far : "
						+ c.getLong(c.getColumnIndex("bytes_so_far")));
				ALog.i(TAG, "Column last modified timestamp : "
						+ c.getLong(c.getColumnIndex("last_modified_timestamp")));
				ALog.i(TAG, "Column local uri : " + c.getString(c.getColumnIndex("local_uri")));
				ALog.i(TAG, "Column statue : " + c.getInt(c.getColumnIndex("status")));
				ALog.i(TAG, "Column reason : " + c.getInt(c.getColumnIndex("reason")));

				int st = c.getInt(c.getColumnIndex("status"));
				ALog.i(TAG, statusMessage(st));
				c.close();
			}
		}
	}

	/**
	 * Failed and paused stop the polling; pending, running and successful leave it scheduled.
	 */
	private String statusMessage(int st) {
		String message = "";
		switch (st) {
		case DownloadManager.STATUS_FAILED:
			stopQuery();
			message = "Download failed";
			ALog.i(TAG, message);
			break;
		case DownloadManager.STATUS_PAUSED:
			stopQuery();
			message = "Download paused";
			ALog.i(TAG, message);
			break;
		case DownloadManager.STATUS_PENDING:
			message = "Download pending";
			ALog.i(TAG, message);
			break;
		case DownloadManager.STATUS_RUNNING:
			ALog.i(TAG, "Download progress");
			message = "Download in progress!";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			message = "Download finished";
			ALog.i(TAG, message);
			break;
		default:
			message = "Unknown Information";
			ALog.i(TAG, message);
			break;
		}
		return message;
	}

	class CompleteReceiver extends BroadcastReceiver {
		public String save_path = "";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other downloads are ignored; on the first matching id the receiver
			// unregisters itself.
			long myDownloadId = SaveInstance.getInstance().getLong("downloadId", -1);
			long loadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (myDownloadId == loadId) {
				ctx.unregisterReceiver(this);
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
						.getAction())) {
					try {
						// A file that fails verification is deleted and reported as a failure
						// instead of being installed.
						ApkVerify.verifyApk(save_path);
					} catch (Exception e) {
						AssistantApplication.newVersionDownloaded = false;
						handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FAILED);
						try {
							File file = new File(save_path);
							file.delete();
						} catch (Exception e2) {
						}
						return;
					}
					downComplete(save_path);
				}
			}

		}

	}

	/*********************** end auto download ********************/

	private void downApkFileManu(final String apkUrl,
			final String savePath) {
		// Runs on its own thread because the request and file write block; results go back through
		// the handler.
		new Thread() {
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(apkUrl);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					if (response.getStatusLine().getStatusCode() == 200) {

						// 获取文件名
						Header[] headers = response.getHeaders("Content-Disposition");
						if (headers != null && headers.length > 0) {
							String contentDis = headers[0].getValue();
							contentDis.substring(contentDis
									.lastIndexOf("=") + 1);
						}

						File installFile = new File(savePath, downloadApkName);
						// An existing file with that name counts as a failure and is not
						// overwritten.
						if (!installFile.exists()) {
							InputStream is = entity.getContent();
							FileOutputStream fileOutputStream = null;
							try {
								fileSize = entity.getContentLength();
								entity.getContentLength();
								if (is != null) {
									File file = new File(
											savePath,
											downloadApkName);
									fileOutputStream = new FileOutputStream(file);
									byte[] buf = new byte[1024];
									int ch = -1;
									// Copies in 1 KB chunks until read returns -1 at the end of
									// the stream.
									while ((ch = is.read(buf)) > 0) {
										fileOutputStream.write(buf, 0, ch);
									}
									is.close();
									fileOutputStream.close();
									// A verification failure throws into the outer catch, which
									// resets the flag and posts DOWNLOAD_RESULT_FAILED.
									ApkVerify.verifyApk(installFile.getAbsolutePath());
									haveDownLoad(installFile);
								}
							} finally {
								if (is != null) {
									is.close();
								}
								if (fileOutputStream != null) {
									fileOutputStream.close();
								}
							}
						} else {
							AssistantApplication.newVersionDownloaded = false;
							handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FAILED);
						}
					} else {
						AssistantApplication.newVersionDownloaded = false;
						handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FAILED);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					AssistantApplication.newVersionDownloaded = false;
					handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FAILED);
				} catch (Exception e) {
					e.printStackTrace();
					AssistantApplication.newVersionDownloaded = false;
					handler.sendEmptyMessage(VersionConfig.DOWNLOAD_RESULT_FAILED);
				} finally {
					// Releases the client's connections on every outcome.
					client.getConnectionManager().shutdown();
				}
			};
		}.start();

	}

	/**
	 * Posts to the handler's thread because a dialog must be shown from the UI thread, not the
	 * download thread; the negative button only closes it.
	 */
	protected void haveDownLoad(final File downloadNamePath) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Dialog instalDialog = new AlertDialog.Builder(dialogContext != null ? dialogContext : ctx)
						.setTitle("下载完成").setMessage("是否安装")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downComplete(downloadNamePath.getAbsolutePath());
							}

						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();// 创建
				// show can throw when the context no longer has a valid window; the error is
				// printed and ignored.
				try {
					instalDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
