package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.galnovan.boxassistant.AssistantApplication;

import java.util.Arrays;
import java.util.zip.ZipFile;

/** Checks of a downloaded update APK; each throws if the file must not be installed. */
public class ApkVerify {
	/** The file is a readable APK archive (a zip holding AndroidManifest.xml). */
	public static void verifyApkSimple(String path) throws Exception {
		ZipFile zip = new ZipFile(path);
		try {
			if (zip.getEntry("AndroidManifest.xml") == null) {
				throw new Exception("not an apk: " + path);
			}
		} finally {
			zip.close();
		}
	}

	/** verifyApkSimple, plus: same package as this app and signed with the same certificates. */
	@SuppressWarnings("deprecation")
	public static void verifyApk(String path) throws Exception {
		verifyApkSimple(path);
		Context ctx = AssistantApplication.appContext;
		PackageManager pm = ctx.getPackageManager();
		PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (apk == null) {
			throw new Exception("apk cannot be parsed: " + path);
		}
		if (!ctx.getPackageName().equals(apk.packageName)) {
			throw new Exception("apk is for package " + apk.packageName);
		}
		PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		if (apk.signatures == null || apk.signatures.length == 0
				|| !sameSigners(apk.signatures, self.signatures)) {
			throw new Exception("apk signature differs from the installed app");
		}
	}

	private static boolean sameSigners(Signature[] a, Signature[] b) {
		if (b == null || a.length != b.length) {
			return false;
		}
		String[] sa = new String[a.length];
		String[] sb = new String[b.length];
		for (int i = 0; i < a.length; i++) {
			sa[i] = a[i].toCharsString();
			sb[i] = b[i].toCharsString();
		}
		Arrays.sort(sa);
		Arrays.sort(sb);
		return Arrays.equals(sa, sb);
	}
}
