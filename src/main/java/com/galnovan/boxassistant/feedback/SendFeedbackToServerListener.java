/*
 * Receives a feedback send result: the server codes 1 to 4 below, or SendFeedbackManager's
 * SEND_DATA_EMPTY and NET_ERROR.
 */
package com.galnovan.boxassistant.feedback;

public interface SendFeedbackToServerListener {
	// 定义好和服务器一样的错误提示，表明是否发送数据成功
	public final static int SUCCESS = 1;
	public final static int ERROR_PARAM_LACK = 2;
	public final static int ERROR_JSON_FORMAT = 3;
	public final static int ERROR_JSON_PARAM_LACK = 4;
	
	public int onSendStatus(int status);
}
