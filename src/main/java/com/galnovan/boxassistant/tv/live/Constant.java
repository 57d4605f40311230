/*
 * Defines the field keys and status strings used inside command messages, plus a numeric index and
 * two default credentials. Keys such as service_id, group_id and code_rate name the fields of
 * program, group and code-rate entries. RESULT sits beside the SUCCESS and FAILED values, and
 * REASON sits beside the error strings at the end. Several names share one value, so code that
 * checks a received string cannot tell those names apart.
 */
package com.galnovan.boxassistant.tv.live;

public class Constant {
	//群祖名
	public static final String GROUPS = "groups";
	//包含某一组下的节目
	public static final String PROGRAMS = "progs";
	
	//返回结果
	public static final String RESULT = "result";
	/**
	 * SUCCESS and FAILED are values rather than keys, unlike the RESULT string grouped with them.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILED = "failed";
	
	//成功失败原因
	public static final String REASON = "reason";
	public static final String REASON_BELONG = "reason_belong";
	
	//节目id
	public static final String SERVICE_ID = "service_id";
		//节目名称
	public static final String SERVICE_NAME = "service_name";
	//节目的高清
	public static final String HD_FLAG = "hd_flag";
	//节目的ts流 id
	public static final String TS_ID = "ts_id";
	//节目的列表序号
	public static final String SORT_INDEX = "sort_index";
	/**
	 * LOGIC_ID has a key distinct from SORT_INDEX, so list position and logic id travel as two
	 * separate fields.
	 */
	public static final String LOGIC_ID = "logic_id";
	
	//节目组id
	public static final String GROUP_ID = "group_id";
	//节目组名称
	public static final String GROUP_NAME = "group_name";
	//节目总数
	public static final String COUNT = "count";
	
	//节目版本
	public static final String VERSION = "version";
	
	//节目码率
	public static final String CODE_RATE = "code_rate";
	//支持的码率
	public static final String SUPPORT_CODE_RATES = "support_code_rates";
	//支持的码率数量
	public static final String CODE_RATE_COUNT = "code_rate_count";
	//码率id
	public static final String CODE_RATE_INDEX = "code_rate_index";
	//码率名称
	public static final String CODE_RATE_NAME = "code_rate_name";
	//最低码率
	public static final String DEFAULT_CODE_RATE_LEVEL = "default_code_rate";
	//最低码率音频的id
	public static final int CODE_RATE_LEVEL_AUDIO_INDEX = 0xff;
	//点中的X，Y坐标
	public static final String POS_X = "pos_x";
	/**
	 * POS_Y pairs with POS_X; a coordinate message needs both keys to locate the tapped point.
	 */
	public static final String POS_Y = "pos_y";
	
	//音量class
	public static final String VOLUME = "volume";
	
	//是否播放成功
	public static final String STATUS = "status";

	//面板请求播放的时候，发的 start_time 段 时移
	public static final String START_TIME = "start_time";
	//返回url    获取播放地址的url
	public static final String URL = "url";
	//广播发必须的ID
	public static final String RESOURCE = "resourse";
	//广播发送的通知
	public static final String NOTIFICATION = "notification";
	
	//STB通知APP的资源已经准备好的标记
	public static final String RESOURCE_PREPARED_FOR_GET_URL = "resource_prepared_for_get_url";
	
	//DTV是否初始化
	public static final String DTV_IS_INIT = "dtv_is_init";
	/**
	 * DTV_IS_EXIT has its own value, but DTV_IS_INIT shares its value with ERROR_DTV_IS_INIT
	 * further down.
	 */
	public static final String DTV_IS_EXIT = "dtv_is_exit";
	
	//默认的用户名和密码
	public static String DEFAULE_USERNAME = "defaultusername";
	/**
	 * Unlike the surrounding fields, DEFAULE_USERNAME and DEFAULE_PASSWORD are not final, so any
	 * code can reassign them and every later reader sees the new value.
	 */
	public static String DEFAULE_PASSWORD = "defaultpassword";
	
	// 所有标记字段
	public static final String ALL_FLAG = "all";
	
	//省名和省代码
	public static final String AREA_NAME = "area_name";
	/**
	 * AREA_NAME and AREA_CODE hold exactly the same strings as the Command constants of the same
	 * names.
	 */
	public static final String AREA_CODE = "area_code";
	
//----------------------------------------------------------------------------
	//码率失败，通用
	public static final String ERROR_DO_NOT_SUPPORTED = "do_not_supported";
	//前台正在录像
	public static final String EPROR_RECORDING_DIALOG_IS_SHOWING = "on_showing_dialog";
	//前台正在显示对话框
	public static final String ON_SHOWING_DIALOG = "on_showing_dialog";
	//正在录像
	public static final String ERROR_RECORDING = "on_recording";
	
	//直播切片call play失败
	public static final String ERROR_CALL_PLAY = "live_stream_call_play_failed";
	//p2p数据通道建立失败
	public static final String ERROR_P2P_DATA_CHANNEL_FAILED = "p2p_datachannel_failed";
	//p2p数据通道 通信出错断开
	public static final String ERROR_P2P_DATA_CHANNEL_BROKEN = "p2p_datachannel_broken";
	//开始解扰失败
	public static final String ERROR_START_DESCRAMBLING = "start_descrambling_failed";
	//找不到pids信息
	public static final String ERROR_PIDS_FIND = "do_not_find_pids_info";
	//DTV没有准备好
	public static final String ERROR_DTV_IS_NOT_PLAYTNG = "dtv_is_not_playing";
	//DTV正在录像  对话框
	public static final String ON_RECORDING = "on_recording";
	//DTV正在点播 对话框
	public static final String ON_PLAYBACKING = "on_playbacking";
	//获取切片地址链接，初始化不正确
	public static final String ERROR_DTV_IS_INIT = "dtv_is_init";
	
	/**
	 * Several pairs hold the same string: ERROR_HLS_PATH_IS_NULL and GET_HLS_PATH_FAILED,
	 * ERROR_RECORDING and ON_RECORDING, and EPROR_RECORDING_DIALOG_IS_SHOWING and
	 * ON_SHOWING_DIALOG. A received value matches both names of each pair.
	 */
	public static final String ERROR_HLS_PATH_IS_NULL = "get_hls_path_failed";
	
	//p2p 通道恢复之后，对前台的状态
	public static final String P2P_DATA_CHANNEL_RECOVERED = "p2p_data_channel_recovered";
	
	//解扰成功后，对前台的状态
	public static final String START_DESCRAMBLING_SUCCESS = "start_descrambling_success";
	
	//绑定tuner失败
	public static final String ERROR_BIND_TUNNER = "bind_tuner_failed";
	//启动tuner tune失败
	public static final String ERROR_START_TUNNER = "start_tuner_tune_failed";
	
	/**
	 * Equal to ERROR_HLS_PATH_IS_NULL, so a Java switch on these strings could not list both as
	 * separate cases without a duplicate-label compile error.
	 */
	public static final String GET_HLS_PATH_FAILED = "get_hls_path_failed";
}
