/*
 * Holds the command names sent between the app and the front end as plain string constants, with
 * no behaviour of its own. Many requests use a get_ prefix, and their reply drops it; for example,
 * get_group_info pairs with group_info. A few replies add _result instead. Nothing here enforces
 * these pairings, so renaming a value on one side only breaks matching with the other side.
 */
package com.galnovan.boxassistant.tv.live;

public class Command {
	/****前端运行后会主动发送的命令****/
	//前端建立socket链接后会返回已经连接成功的命令
	public static final String CONNECTION_INFO = "connection_info";
	//前端主动发送的命令  得到前端节目单版本号
	public static final String GET_PROGRAM_VERSION = "get_program_version";
		/**
		 * Reply name for GET_PROGRAM_VERSION: the same text with the get_ prefix dropped.
		 */
		public static final String PROGRAM_VERSION = "program_version";
	//前端主动发送的命令  同步数据
	public static final String SYNCHRONIZATIOIN = "synchronization_program_info";
		/**
		 * Reply to SYNCHRONIZATIOIN. This pair appends _result rather than dropping a get_ prefix,
		 * as do CHANGE_CHANNEL and STOP_LIVE_PLAY.
		 */
		public static final String SYNCHRONIZATIOIN_RESULT = "synchronization_program_info_result";
	//前端主动发送的命令  获得所有的节目组
	public static final String GET_GROUP_INFO = "get_group_info";
		public static final String GROUP_INFO = "group_info";

	//前端主动发送的命令  发送所有的节目给遥控器
	public static final String GET_ALL_PROGRAM_INFO = "get_all_program_info";
		public static final String ALL_PROGRAM_INFO = "all_program_info";
	/****请求NVRService命令的响应****/
	
	//返回得到当前节目的信息
	public static final String GET_CURRENT_PLAY_SERVICE = "get_current_play_service";
		public static final String CURRENT_PLAY_SERVICE = "current_play_service";
	//获得节目信息
	public static final String GET_PROGRAM_INFO = "get_program_info";
		//节目信息
		public static final String PROGRAM_INFO = "program_info";
	//支持的码率
	public static final String SUPPORT_CODE_RATE = "support_code_rate";
	//前端会响应改变节目信息的命令
	public static final String CHANGE_CHANNEL = "change_channel";
		public static final String CHANGE_CHANNEL_RESULT = "change_channel_result";
	//输入遥控器的键值给前端 前端会解析 输入的是数字键 来切换节目
	public static final String INPUT_STRING = "input_string";
	/**
	 * The value is get_code_rate, not get_support_code_rate, so it breaks the get_ prefix rule
	 * relative to SUPPORT_CODE_RATE. Match on the value, not the field name.
	 */
	public static final String GET_SUPPORT_CODE_RATE = "get_code_rate";
	//当前的音量信息
	public static final String GET_CURRENT_VOLUME = "get_current_volume";
		public static final String CURRENT_VOLUME = "current_volume";
	//APP请求PLAY SERVER拉取节目流到对应STB上播放
	public static final String PLAY_PROG_ON_STB = "play_prog_on_stb";
	
	//点击事件
	public static final String MOUSE_CLICK = "mouse_click";
	//点中触摸屏返回坐标给前端，前端会根据坐标位置，模拟鼠标点中事件
	public static final String TOUCH_COORDINATE = "touch_coordinate";
	
	//直播切片
	public static final String GET_PLAY_URL = "get_play_url";
		public static final String PLAY_URL = "play_url";
	//stop live play事件
	public static final String STOP_LIVE_PLAY = "stop_live_play";
	public static final String STOP_LIVE_PLAY_RESULT = "stop_live_play_result";
	
	
	//下发面板属性
	public static final String GET_CONNECTION_INFO = "get_connection_info";
	
	//省名和省代码
	public static final String GET_AREA_NAME = "get_area_name";
	/**
	 * Same string as Constant.AREA_NAME, so the command name and the payload key cannot be told
	 * apart by value alone.
	 */
	public static final String AREA_NAME = "area_name";
	
	/**
	 * Area code request. AREA_CODE below is its reply and, like AREA_NAME, repeats a key string
	 * from Constant.
	 */
	public static final String GET_AREA_CODE = "get_area_code";
	public static final String AREA_CODE = "area_code";
	
	//前台发来的notification
	public static final String NOTIFICATION = "notification";
}
