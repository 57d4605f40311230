/*
 * Saves bitmaps as PNG files in a public external storage folder, and offers static helpers to run
 * chmod, delete a file or a one-level directory, and log a directory tree. SaveBitmap drives the
 * flow: createAlbumDirectory makes sure the folder exists through getDirAbsoPath and widens its
 * permissions, and then the bitmap is written. Instances come from a lazily created shared object.
 */
package com.galnovan.boxassistant.healthy.scale.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	private static final String ALBUM_PATH = "";
	private static String mScalePhotoDirectory = "txscale";
	private static FileUtils instance;

	public static FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	
	/**
	 * If something that is not a directory holds the name, it is deleted and the directory is made
	 * again; mkdir creates only the last path level.
	 */
	private String getDirAbsoPath(String dir) {
		File tempDirectory = Environment.getExternalStoragePublicDirectory(dir);
		if (!tempDirectory.exists()) {
			tempDirectory.mkdir();
		} else if (!tempDirectory.isDirectory()) {
			tempDirectory.delete();
			tempDirectory = Environment.getExternalStoragePublicDirectory(dir);
			tempDirectory.mkdir();
		}
		return tempDirectory.getAbsolutePath();
	}

	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			// exec starts the command and returns without waiting for it, so the permission change
			// may not be done when this method returns; an IOException is only printed.
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String createAlbumDirectory() {
		String pathDirectory = getDirAbsoPath("scaleuserphoto");
		File directoryPicture = new File(pathDirectory);
		if (directoryPicture != null) {
			if (!directoryPicture.exists()) {
				directoryPicture.mkdir();
			}
			Utils.chmod("777", pathDirectory);
		} else {
			pathDirectory = null;
		}

		return pathDirectory;
	}

	public File SaveBitmap(Bitmap mImgBitmap, String mFileName)
			throws IOException {
		File file = null;
		if (mImgBitmap == null) {
			return null;
		}
		String mSaveAlbumDirectory = createAlbumDirectory();
		// An existing file of that name is deleted first so the new image replaces it.
		file = new File(mSaveAlbumDirectory, mFileName);
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = new FileOutputStream(file);
		try {
			// PNG is lossless, so the compressor ignores the quality value 90.
			mImgBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
		} finally {
			// Closing in finally releases the stream even when compress or flush throws.
			fos.close();
		}
		ALog.i("-------------- file has saved :" + mFileName + "file"
				+ file.getAbsolutePath());
		return file;
	}
	
	public Bitmap getFile(String picPath) {
		return BitmapFactory.decodeFile(picPath);
	}

	public static void deleteDirectory(String directoryPath) {
		// 不为空
		if (null != directoryPath && !directoryPath.equals("")) {
			File fp = new File(directoryPath);
			// 文件对象为空
			if (null == fp) {
				ALog.i("the file is null");
				// 该目录对应的是一个文件，移除即可
			} else if (fp.isFile()) {
				fp.delete();
				// 该目录对应的是一个文件夹，需要先删除这个文件夹中的内容
			} else if (fp.isDirectory()) {
				// 删除文件夹中的内容（不递归）
				File[] childFile = fp.listFiles();
				// Only direct children are deleted; a child directory that still has contents is
				// not removed, and then the parent delete fails too, since File.delete does not
				// remove a non-empty directory.
				if ((null != childFile && childFile.length != 0)) {
					for (File f : childFile) {
						f.delete();
					}
					// 删除之后就不会再有内容，删除这个空文件夹即可
					fp.delete();

					// 找不到对应文件夹或该文件夹内没有文件
				} else {
					fp.delete();
				}
			}
		}
	}

	public static void printDirectoryFile(File fp) {
		if (null == fp || !fp.exists()) {
			ALog.i("--------the file is not exist !");
			return;
		}
		if (fp.isFile()) {
			ALog.i(fp.getPath());
			return;
		} else if (fp.isDirectory()) {
			ALog.i(fp.getPath());
			File[] fileLists = fp.listFiles();
			if (null == fileLists) {
				return;
			}
			// Recurses depth first, logging each directory path before its contents.
			for (File f : fileLists) {
				printDirectoryFile(f);
			}
		}
	}

}
