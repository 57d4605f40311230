/*
 * Collects the JSON keys and fixed values used in phone camera messages: notification fields,
 * media source request fields, action request and result fields, and keys describing the phone.
 */
package com.galnovan.boxassistant.security.mobcam;

/**
 * 图传指令变量。
 *
 */
public class MobCamConstant {

	//通知
	public static final String NOTIFICATION_CONTENT = "notification_content";
	public static final String NOTIFICATION_EXTRA_DATA = "notification_extra_data";
	public static final String NOTIFICATION_CONTENT_CAMERA_CLOSE = "notification_content_camera_close";

	public static final String MEDIA_URL = "media_url";
	public static final String REQUEST_MEDIA_SRC_TYPE = "request_media_src_type";
	public static final String REQUEST_MEDIA_SRC_EXTRA_DATA = "request_media_src_extra_data";
	public static final String MEDIA_SRC_TYPE_LIVE = "media_src_type_live";

	/**
	 * ACTION_CONTENT, ACTION_RESULT, ACTION_RESULT_DATA and ACTION_SUCCESS hold the same strings
	 * that the lamp handler uses in its action messages and replies.
	 */
	public static final String ACTION_CONTENT = "action_content";
	public static final String ACTION_TOKEN = "action_token";
	public static final String ACTION_RESULT = "action_result";
	public static final String RESOURCE_NOT_INITED = "action_fail_resource_not_inited";
	
	public static final String ACTION_RESULT_DATA = "action_result_data";

	public static final String ACTION_FAIL = "action_fail";
	public static final String ACTION_SUCCESS = "action_success";

	public static final String REASON = "reason";
	
	//mobile
	public static final String MANUFACTURER = "manufacturer";
	public static final String MODEL = "model";
}
