package com.galnovan.boxassistant.tv.live.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Keeps one serialized object per file. */
public class SerializableUtil {

	/** Writes obj to path (through a temp file, so a crash never leaves half a file). */
	public static boolean save(Serializable obj, String path) {
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		ObjectOutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(tmp));
			out.writeObject(obj);
			out.close();
			out = null;
			file.delete();
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Returns the object stored at path, or null when the file is missing or unreadable. */
	public static Object restore(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
