/*
 * Callback for the result of one download: a status code (success or one of four error kinds) plus
 * a text message for display.
 */
package com.galnovan.boxassistant.tv.recordmanager;

public interface OnDownLoadFileListener {
    public static final int DOWN_LOAD_SUCCESS = 0;
    public static final int DOWN_LOAD_ERROR_NET_UNENABLE = 1;
    public static final int DOWN_LOAD_ERROR_URI_FORMAT = 2;
    public static final int DOWN_LOAD_ERROR_NO_SPACE = 3;
    public static final int DOWN_LOAD_ERROR_FILE_EXIST = 4;
    public void onDownLoadStatus(int status, String info);
}
