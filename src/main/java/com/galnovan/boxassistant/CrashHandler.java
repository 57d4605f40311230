/*
 * Records a throwable, with the phone and build text, into a timestamped .log under the app's
 * files/crash directory, and later uploads those logs one at a time as zips to a problem-report
 * endpoint. init installs the singleton as the process-wide uncaught-exception handler and keeps
 * the previous handler so the crash still reaches it after the file is written.
 * findAndSendCrashLog runs on its own thread, and the sending flag, guarded by the instance lock,
 * stops a second call from starting a parallel upload. A log is removed only when the server
 * answers with status header 1; otherwise it stays for the next call.
 */
package com.galnovan.boxassistant;

import com.galnovan.boxassistant.utils.FileZipAndUnzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Writes uncaught exceptions (and exceptions handed in by callers) with the device info to
 * files/crash/*.log, and uploads them as a phone problem report "app exits abnormally" (item 4)
 * through the same reportProblem call as feedback/SendFeedbackManager.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The report JSON is appended to this address as the pro query parameter, and the zip itself
	 * is the POST body.
	 */
	static final String REPORT_URL = "http://feedback.example:9999/uploadFileAction.do?method=reportProblem";
	private static final String CRASH_DIR = "crash";
	private static final int STATUS_SUCCESS = 1;
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * True while an upload thread runs; it is read and written only under the instance lock.
	 */
	private boolean sending;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// When this handler is already installed, init skips the swap so a repeated call cannot
		// store itself as defaultHandler, which would make uncaughtException call itself.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The file is written before chaining so that it exists even if the chained handler ends
		// the process.
		saveCrashAndDeviceInfo2File(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private static File crashDir() {
		return new File(AssistantApplication.appContext.getFilesDir(), CRASH_DIR);
	}

	/** Returns the file name written, or null if it could not be written. */
	public String saveCrashAndDeviceInfo2File(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(DeviceBuildInfo.getInfo().toString());
		pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		ex.printStackTrace(pw);
		pw.close();
		// The name uses second precision plus the milliseconds within the current second, so a
		// time whose millis end in 437 gives a name ending -437.log; two crashes share a name only
		// when both parts match.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
				+ "-" + System.currentTimeMillis() % 1000 + ".log";
		FileOutputStream fos = null;
		try {
			File dir = crashDir();
			// Returns null and writes nothing when the directory is missing and cannot be created.
			if (!dir.exists() && !dir.mkdirs()) {
				return null;
			}
			fos = new FileOutputStream(new File(dir, name));
			fos.write(sw.toString().getBytes("UTF-8"));
			return name;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Uploads every saved crash log on a worker thread; a log is deleted once the server took it. */
	public synchronized void findAndSendCrashLog() {
		// A call made while an upload runs returns at once, and logs saved in the meantime wait
		// for a later call.
		if (sending) {
			return;
		}
		sending = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					File[] logs = crashDir().listFiles();
					if (logs != null) {
						for (File log : logs) {
							// Only .log files are sent, so a leftover .zip is never taken for a
							// log; a log whose send fails stays for a later call.
							if (log.getName().endsWith(".log") && sendLog(log)) {
								log.delete();
							}
						}
					}
				} finally {
					// The flag is cleared in finally so that an exception in the loop cannot leave
					// uploads blocked for the rest of the process.
					synchronized (CrashHandler.this) {
						sending = false;
					}
				}
			}
		}, "CrashLogSender").start();
	}

	private boolean sendLog(File log) {
		// The zip sits next to the log and is deleted in the finally below, whatever the outcome.
		File zip = new File(log.getParentFile(), log.getName() + ".zip");
		HttpURLConnection conn = null;
		try {
			if (!FileZipAndUnzip.zipFiles(new File[] { log }, zip)) {
				return false;
			}
			BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
			JSONObject other = new JSONObject();
			other.put("proType", "crash");
			other.put("proDesc", log.getName());
			other.put("pic", 1);
			other.put("picPath", zip.getAbsolutePath());
			JSONObject pro = new JSONObject();
			// An unknown box still sends the boxID key, with an empty value.
			pro.put("boxID", box != null && box.stbId != null ? box.stbId : "");
			pro.put("imei", PhoneId.getInstance().getId());
			pro.put("proKind", 1);
			pro.put("proLists", "4");
			pro.put("other", other);
			URL url = new URL(REPORT_URL + "&pro=" + URLEncoder.encode(pro.toString(), "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", "application/zip");
			OutputStream os = conn.getOutputStream();
			try {
				FileInputStream fis = new FileInputStream(zip);
				try {
					byte[] buf = new byte[2048];
					int len;
					while ((len = fis.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
				} finally {
					fis.close();
				}
			} finally {
				os.close();
			}
			// getResponseCode makes the request complete so that response headers can be read; its
			// value is unused, and success is judged only by the status header.
			conn.getResponseCode();
			String status = conn.getHeaderField("status");
			ALog.i("crash log " + log.getName() + " sent, status " + status);
			// A missing header counts as failure, and a non-numeric value throws
			// NumberFormatException, which is caught below and also gives false.
			return status != null && Integer.parseInt(status.trim()) == STATUS_SUCCESS;
		} catch (Exception e) {
			ALog.e("crash log upload failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			zip.delete();
		}
	}
}
