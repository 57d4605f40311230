/*
 * Callback for sending data to the cloud; onSendStatus gets one of the status codes below, with
 * SUCCESS being 1.
 */
package com.galnovan.boxassistant.healthy.bpm;

public interface ISendDataToCloudListener {

	int SUCCESS = 1;
	int ERROR_PARAM_LACK = 2;
	int ERROR_JSON_FORMAT = 3;
	int ERROR_JSON_PARAM_LACK=4;
	int SEND_DATA_EMPTY=5;
	int NET_ERROR =6;

	// 返回发送的情况
	int onSendStatus(int status);
}
