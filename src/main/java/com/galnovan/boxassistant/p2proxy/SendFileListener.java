/*
 * Callback contract for reporting the outcome of a file send as one of four numeric status codes.
 */
package com.galnovan.boxassistant.p2proxy;

public interface SendFileListener {
    public static final int SEND_FILE_STATUS_SUCCESS = 0;
    public static final int SEND_FILE_STATUS_FILE_NOT_EXIST = 1;
    public static final int SEND_FILE_STATUS_SEND_FAILED = 2;
    public static final int SEND_FILE_STATUS_DATA_CHANNEL_BROKEN = 3;
    
    public void onSendFileStatus(int status);

}
