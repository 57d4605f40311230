/*
 * Shared constants for the update flow: handler message codes posted by CompareVersionThread,
 * network timeouts, and the download folder name used under public external storage.
 */
package com.galnovan.boxassistant.home.updateutil;

public class VersionConfig
{

	public static final int RESULT_NO_NEW_VERSION = 201;
	public static final int RESULT_HAVE_NEW_VERSION = 200;

	/** 上网超时时间 */
	public static final int CONN_TIMEOUT = 3000;
	public static final int SO_TIMEOUT = 5000;

	/** 下载文件成功 */
	public static final int DOWNLOAD_RESULT_SUCCESS = 0x0001;
	/** 下载失败 */
	public static final int DOWNLOAD_RESULT_FAILED = 0x0002;
	/** 文件已经存在 */
	public static final int DOWNLOAD_RESULT_FILE_EXISTS = 0x0003;

	/** 自定义已经定义的路径，用于存放下载的内容 */
	public final static String filePath = "boxassistant";

}
