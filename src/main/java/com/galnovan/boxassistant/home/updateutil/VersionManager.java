package com.galnovan.boxassistant.home.updateutil;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the update server for the newest version and reads the installed one.
 */
public class VersionManager {
	private static VersionManager instance;

	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	/**
	 * GET url; the answer is {updateDesc, url, versionCode, versionName}. A network failure throws
	 * an IOException, a refused or unreadable answer another Exception.
	 */
	public JSONObject getServerVersion(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(VersionConfig.CONN_TIMEOUT);
			conn.setReadTimeout(VersionConfig.SO_TIMEOUT);
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("version query answered HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(new String(out.toByteArray(), "UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/** The installed versionCode of pkg, -1 when it is not installed. */
	public int getCurrentVerCode(Context context, String pkg) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** The installed versionName of pkg, "" when it is not installed. */
	public String getCurrentVerName(Context context, String pkg) {
		try {
			String name = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
