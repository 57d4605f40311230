/*
 * Static file helpers for the shop cache. writeFile reports failure as false instead of throwing,
 * while readFile and readAll pass IOExceptions on to the caller.
 */
package com.galnovan.boxassistant.mainmenu.shop.synloadImg.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/** Writes content as UTF-8, replacing the file. A cache write that fails only returns false. */
	public static boolean writeFile(String path, String content) {
		OutputStream out = null;
		try {
			File f = new File(path);
			// A bare file name has no parent, so folders are made only when the path names one.
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			out = new FileOutputStream(f);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static InputStream readFile(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// The stream is closed even when a read throws, so the caller must not use it after
			// this call.
			is.close();
		}
		return out.toByteArray();
	}
}
