package com.galnovan.boxassistant.utils;

import com.galnovan.boxassistant.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipAndUnzip {
	/**
	 * Packs the files (by file name, flat) into outZip, replacing it. Missing files are skipped;
	 * a second file with a name already used is skipped too. False if the zip could not be written.
	 */
	public static boolean zipFiles(File[] files, File outZip) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(outZip));
			HashSet<String> names = new HashSet<String>();
			for (File f : files) {
				if (f == null || !f.isFile() || !names.add(f.getName())) {
					continue;
				}
				zos.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					Unzip.copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
			zos.close();
			return true;
		} catch (Exception e) {
			ALog.e("zipFiles " + outZip + ": " + e);
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e2) {
				}
			}
			outZip.delete();
			return false;
		}
	}
}
