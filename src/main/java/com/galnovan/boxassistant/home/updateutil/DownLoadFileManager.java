/*
 * Provides file helpers for the update download folder under the public external-storage root:
 * creating it, checking whether a file exists, deleting files and changing permissions with a
 * shell chmod. A single instance is created lazily and shared through getInstance.
 */
package com.galnovan.boxassistant.home.updateutil;

import android.os.Environment;

import com.galnovan.boxassistant.ALog;

import java.io.File;
import java.io.IOException;

//文件管理类
public class DownLoadFileManager {
	private static DownLoadFileManager fileManager;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DownLoadFileManager getInstance() {
		if (fileManager == null) {
			fileManager = new DownLoadFileManager();
		}
		return fileManager;
	}

	/**
	 * 判断文件夹是否存在,如果不存在则新建文件夹
	 * 
	 * @param folderdir
	 *            文件夹路径
	 */
	public String ensureFolder(String folderdir) {
		// mkdir creates only the last directory level, so the parent must already exist; the
		// absolute path is returned either way.
		File folder = Environment.getExternalStoragePublicDirectory(folderdir);
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdir();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * java提升文件权限
	 * 
	 * @param permission
	 * @param path
	 */
	public void chmod(String permission, String path) {
		try {
			// Starts chmod as a separate process without waiting for it, so the change may land
			// after this returns; a failure to start it is only printed.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断文件是否存在，如果存在删除此文件
	 * 
	 * @param apkFile
	 */
	public void deleteApkFile(File apkFile) {
		ALog.i("file is deleteApkFile:" + apkFile.getAbsolutePath());
		if (apkFile.exists()) {
			ALog.i("file is exist will be delete:" + apkFile.getName());
			if (apkFile.delete()) {
				ALog.i("delete the file ");
			} else {
				ALog.i("delete file failed");
			}

		}
	}

	/**
	 * Deletes only the entries directly inside dir; File.delete fails on non-empty subdirectories,
	 * and a missing dir does nothing.
	 */
	public void deleteDirFile(File dir) {
		ALog.i("file is dir.isDirectory() :" + dir.isDirectory());
		if (dir.isDirectory()) {
			File[] unUsedApks = dir.listFiles();
			if (unUsedApks != null) {
				for (File file : unUsedApks) {
					ALog.i("dir file is exist will be delete:" + file.getName());
					file.delete();
					ALog.i("dir delete the file ");
				}
			}
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param dir
	 * @param fileName
	 * @return
	 */
	public boolean isFileExist(String dir, String fileName) {
		ALog.i("isFileExist dir", dir);
		ALog.i("isFileExist fileName", fileName);
		// Resolved the same way as ensureFolder, so dir is a name relative to external storage.
		File folder = Environment.getExternalStoragePublicDirectory(dir);
		File downLoadApk = new File(folder.getAbsolutePath(), fileName);

		ALog.i(downLoadApk.exists() ? "isFileExist not downLoadApk.exists()"
				: "isFileExist downLoadApk.exists()");
		return downLoadApk.exists();
	}

}
