package com.galnovan.boxassistant.utils;

import android.util.Base64;

import com.galnovan.boxassistant.ALog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {
	/**
	 * Text the box sends compressed (all_program_info): Base64 of gzip, of a zip (first entry)
	 * or of zlib data, told apart by the magic bytes. Gives the UTF-8 text, or "" if it cannot
	 * be decoded.
	 */
	public static String unzip(String data) {
		if (data == null) {
			return "";
		}
		try {
			byte[] raw = Base64.decode(data.trim(), Base64.DEFAULT);
			InputStream in;
			if (raw.length > 1 && (raw[0] & 0xFF) == 0x1F && (raw[1] & 0xFF) == 0x8B) {
				in = new GZIPInputStream(new ByteArrayInputStream(raw));
			} else if (raw.length > 1 && raw[0] == 'P' && raw[1] == 'K') {
				ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(raw));
				if (zin.getNextEntry() == null) {
					return "";
				}
				in = zin;
			} else {
				in = new InflaterInputStream(new ByteArrayInputStream(raw));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			ALog.e("unzip failed: " + e);
			return "";
		}
	}

	/** Extracts the zip file into outDir; entries that would land outside outDir are refused. */
	public static void deCompress(String zipPath, String outDir) throws Exception {
		File base = new File(outDir);
		if (!base.exists() && !base.mkdirs()) {
			throw new IOException("cannot create " + outDir);
		}
		String basePath = base.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(base, entry.getName());
				if (!(target.getCanonicalPath() + File.separator).startsWith(basePath)) {
					throw new IOException("zip entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(target);
				try {
					copy(zin, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
