package com.galnovan.boxassistant.tv.live.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/** Deletes the file or the folder with everything under it. A missing path does nothing. */
	public static void delAllFiles(String path) {
		if (path != null)
			delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}

	/** Copies src over dest, creating dest's folder. Returns false on an I/O error. */
	public static boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Copies the folder srcDir with all its files and subfolders into destDir (created if needed). */
	public static void copyDirectiory(String srcDir, String destDir) {
		File dest = new File(destDir);
		dest.mkdirs();
		File[] children = new File(srcDir).listFiles();
		if (children == null)
			return;
		for (File child : children) {
			File target = new File(dest, child.getName());
			if (child.isDirectory())
				copyDirectiory(child.getAbsolutePath(), target.getAbsolutePath());
			else
				copyFile(child, target);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
