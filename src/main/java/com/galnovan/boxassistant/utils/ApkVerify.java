/*
 * Checks a downloaded APK in rising strictness. verifyApkSimple only opens it as a zip and looks
 * for the manifest entry. verifyApk adds a package-name match and a signer comparison. jarSigners
 * reads every entry outside META-INF through a verifying JarFile and collects the signers they
 * share; sameSigners compares their certificates with those the installed app reports. A failure
 * at any step is an Exception whose message names it.
 */
package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.galnovan.boxassistant.AssistantApplication;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/** Checks of a downloaded update APK; each throws if the file must not be installed. */
public class ApkVerify {
	/** The file is a readable APK archive (a zip holding AndroidManifest.xml). */
	public static void verifyApkSimple(String path) throws Exception {
		// Opening throws if the file is missing or not a zip, which counts as a failed check.
		ZipFile zip = new ZipFile(path);
		try {
			if (zip.getEntry("AndroidManifest.xml") == null) {
				throw new Exception("not an apk: " + path);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * verifyApkSimple, plus: same package as this app and JAR-signed, every entry intact, by the
	 * certificates this app is signed with.
	 */
	public static void verifyApk(String path) throws Exception {
		verifyApkSimple(path);
		Context ctx = AssistantApplication.appContext;
		PackageManager pm = ctx.getPackageManager();
		PackageInfo apk = pm.getPackageArchiveInfo(path, 0);
		if (apk == null) {
			throw new Exception("apk cannot be parsed: " + path);
		}
		if (!ctx.getPackageName().equals(apk.packageName)) {
			throw new Exception("apk is for package " + apk.packageName);
		}
		// GET_SIGNATURES is deprecated on newer platforms, so the warning is suppressed for this
		// call.
		@SuppressWarnings("deprecation")
		PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		if (!sameSigners(jarSigners(path), self.signatures)) {
			throw new Exception("apk signature differs from the installed app");
		}
	}

	/** The signer certificate of each JAR signer; reading an entry checks its digest. */
	private static Signature[] jarSigners(String path) throws Exception {
		// Passing true makes JarFile check each entry against the signature files as it is read.
		JarFile jar = new JarFile(path, true);
		try {
			CodeSigner[] signers = null;
			byte[] buf = new byte[8192];
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				InputStream in = jar.getInputStream(entry);
				// An entry must be read to its end before getCodeSigners returns anything; the
				// bytes themselves are discarded.
				while (in.read(buf) != -1) {
				}
				in.close();
				CodeSigner[] cs = entry.getCodeSigners();
				// Every entry must have the same signers in the same order; one unsigned entry or
				// a differing set fails the whole file.
				if (cs == null || (signers != null && !Arrays.equals(signers, cs))) {
					throw new Exception("entry not signed like the others: " + entry.getName());
				}
				signers = cs;
			}
			// Still null here means the archive had no entries besides directories and META-INF
			// files.
			if (signers == null) {
				throw new Exception("apk is not signed: " + path);
			}
			Signature[] sigs = new Signature[signers.length];
			for (int i = 0; i < signers.length; i++) {
				// Only the first certificate in each signer's chain, the signer's own, is kept.
				sigs[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
			}
			return sigs;
		} finally {
			jar.close();
		}
	}

	private static boolean sameSigners(Signature[] a, Signature[] b) {
		if (b == null || a.length != b.length) {
			return false;
		}
		// Compared as sorted strings, so the order of signers does not matter, but their counts
		// must match exactly.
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
