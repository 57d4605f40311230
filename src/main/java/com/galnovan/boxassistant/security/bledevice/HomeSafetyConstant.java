/*
 * Collects the string constants that the home-safety code uses as broadcast action names, extra
 * keys and status values for the door lock, the smart socket (named lamp here) and the
 * temperature-humidity and security modules. The class holds no state and has no methods. Senders
 * and receivers exchange these strings and compare them by equality, so the literal value, not the
 * constant's name, is what has to match on both sides. Each field is a static final String set
 * from a literal, so Java inlines it into every class that reads it, and a changed value only
 * takes effect in classes recompiled against it.
 */
package com.galnovan.boxassistant.security.bledevice;

/**
 * 封装家庭安防功能模块对外交互的信息:
 * 包含三个功能 :家门锁，智能插座，家庭安全模块(包括温度湿度、安防)
 */
public class HomeSafetyConstant {

	/*
	 ************************************************************************
	 * 以下为广播ACTION枚举
	 ************************************************************************ 
	 */
	/*scan device*/
	/**扫描所有设备*/
	public static final String SCAN_ALL = "scan_all";
	/**扫描插座设备*/
	public static final String SCAN_LAMP = "scan_lamp";
	
	/**
	 * 尝试连接制定的模块类型 门锁,插座,家庭安全温度湿度监测
	 */
	public static final String ACTION_TRY_CONNTECT_DOOR = "action_try_connect_door";
	/**
	 * Follows the door action above, with the value "action_try_connect_" followed by the module,
	 * here the socket.
	 */
	public static final String ACTION_TRY_CONNTECT_LAMP = "action_try_connect_lamp";
	/**
	 * Names the temperature-humidity module as the connection target. A receiver can tell the
	 * three try-connect actions apart only by their literals.
	 */
	public static final String ACTION_TRY_CONNTECT_TEMP = "action_try_connect_temp";
	
	/**
	 * 智能插座命令类型
	 */
	public static final String ACTION_TURN_ON_LAMP = "action_turn_on_lamp";
	/**
	 * Counterpart of ACTION_TURN_ON_LAMP. A receiver that branches on the action has to handle
	 * both values, since these two are the only socket switch commands declared here.
	 */
	public static final String ACTION_TURN_OFF_LAMP = "action_turn_off_lamp";

	/**
	 * 命令执行结果
	 */
	public static final String ACTION_RESULT = "action_result";
	
	/**
	 * 命令执行成功
	 */
	public static final String ACTION_SUCCESS = "action_success";
	
	/**
	 * 命令执行失败
	 */
	public static final String ACTION_FAIL = "action_fail";

	/**
	 * 命令执行结果上传的数据
	 */
	public static final String ACTION_RESULT_DATA = "action_result_data";
	
	/**
	 * 命令执行类型(广播)
	 */
	public static final String ACTION_CONTENT = "action_content";
	
	
	/**
	 * 无效设备(失败类型)
	 */
	public static final String ACTION_FAIL_NO_THUS_DEVICE = "action_fail_no_thus_device";
	
	/**
	 * 当前未连接任何设备,无法执行操作(失败类型)
	 */
	public static final String ACTION_FAIL_NO_CONNECTED_DEVICE = "action_fail_no_connected_device";
	
	/**
	 * 绑定无效(失败类型)
	 */
	public static final String ACTION_CONNECTED_HOURSEID_ERROR = "connect_hourseid_error";
	/**
	 * 无绑定权限(失败类型)
	 */
	public static final String ACTION_FAIL_NO_PERMISSION = "action_fail_no_permission";
	
	/**
	 * 连接超时，无法连接(失败类型)
	 */
	public static final String ACTION_CONNECTED_TIME_OUT = "connect_time_out";
	
	/**
	 * 插座设备获取额外数据
	 */
	public static final String ACTION_EXTRA_DATA = "action_extra_data";

	/**
	 * 传递参数使用的名字
	 */
	public static final String ACTION_EXTRA_PARAS_DATA = "action_extra_paras_data";

	/**
	 * RequestModule 用于应用界面发现设备,释放的设备处理(广播)
	 */
	public static final String REQUEST_MODULE = "request_module";
	/**
	 * Pairs with REQUEST_MODULE as the request/release broadcasts. Both literals end in "_module",
	 * so matching on that suffix would not separate them.
	 */
	public static final String RELEASE_MODULE = "release_module";
	/*
	 **************************************************************************
	 * 以下为我的请求信息的枚举
	 **************************************************************************
	 */
	/* 设备基本信息 */
	/**
	 * 设备类型
	 */
	public static final String DEVICE_TYPE = "device_type";

	/**
	 * Together with DEVICE_TYPE and DEVICE_MAC, these keys form the basic device information
	 * group. Each constant fixes only the key, and whoever puts the value decides its type and
	 * format.
	 */
	public static final String DEVICE_NAME = "device_name";// 设备名称
	public static final String DEVICE_MAC = "device_mac";// 设备Mac
	/* 设备状态枚举 */
	public static final String DEVICE_STATUS = "device_status";// 设备状态
	/**
	 * The hardware and software versions sit under separate keys, so one can be sent without the
	 * other. VERSION_CHANGED further down is a different string and cannot stand in for either.
	 */
	public static final String DEVICE_HWVERSION = "device_hardware_version";// 硬件版本号
	/**
	 * Code that looks this value up by a hand-written string instead of the constant has to
	 * reproduce the literal exactly as given here.
	 */
	public static final String DEVICE_SWVERSION = "device_sofware_version";// 软件版本号
	public static final String DEVICE_SERIAL_NUMBER = "device_serial_number";// 序列号
	/**
	 * DEVICE_BATTERY_STATUS at the end of the class and TEMP_BATTERY_STATUS are different strings,
	 * so a value put under one of these keys is not found under the others.
	 */
	public static final String DEVICE_BATTERY = "device_battery";// 电池电量
	/**
	 * The literal "device_connect_status" differs from DOOR_CONNECT_STATU's "door_connect_status"
	 * only in its first word. The two keys are distinct and cannot be swapped.
	 */
	public static final String DEVICE_CONNECT_STATUS = "device_connect_status";
	/**
	 * Generic extra-data key of the device-information group. It is a separate string from
	 * ACTION_EXTRA_DATA and ACTION_EXTRA_PARAS_DATA on the broadcast side.
	 */
	public static final String DEVICE_EXTRA_DATA = "device_extra_data";// 设备额外数据

	/******************************************************************************
	 * 以下为我的广播接收信息的枚举
	 ******************************************************************************
	 */
	/** 设备电量变化 */
	public  static final String BATTERY_CHANGED = "battery_changed";
	/** 设备版本变化 */
	public  static final String VERSION_CHANGED = "version_changed";
	/** 智能门锁设备状态返回信息 */
	public  static final String DOOR_RESPONSE_CMD = "door_response_cmd";

	
	/* 关于事件详细信息收集区 */
	/** 智能锁事件详细 */
	public  static final String DOOR_STATUS = "door_status";
	/**
	 * Sits in the event-detail group next to DOOR_STATUS. It is a key only, and this class puts no
	 * limit on what is stored under it.
	 */
	public  static final String DEVICE_PRI_DATA = "device_pri_data";
	/** 门锁线控/网控的打开 外部 不设防 */
	public  static final String DOOR_EXTERNALSTATUS_ALARM_OFF = "door_external_status_alarm_off";
	/** 门锁线控/网控的打开 外部 设防 */
	public  static final String DOOR_EXTERNALSTATUS_ALARM_ON = "door_external_status_alarm_on";
	/** 门锁线控/网控 内部外部 不设防 */
	public  static final String DOOR_INNER_EXTERNAL_STATUS_ALARM_OFF = "door_inner_external_status_alarm_off";
	/** 门锁线控/网控 内部外部 设防 */
	public  static final String DOOR_INNER_EXTERNAL_STATUS_ALARM_ON = "door_inner_external_status_alarm_on";
	/** 门锁线控/网控 内部 不设防 */
	public  static final String DOOR_INNER_STATUS_ALARM_OFF = "door_inner_status_alarm_off";
	/** 门锁线控/网控 内部 设防 */
	public  static final String DOOR_INNER_STATUS_ALARM_ON = "door_inner_status_alarm_on";
	
	/** 插座状态 */
	/**插座打开*/
	public static final String LAMP_STATUS_TURN_ON = "lamp_status_turn_on";
	/**插座关闭*/
	public static final String LAMP_STATUS_TURN_OFF = "lamp_status_turn_off";
	/**插座连接*/
	public static final String LAMP_STATUS_CONNECT = "lamp_status_connect";
	/**插座断开*/
	public static final String LAMP_STATUS_DISCONNECT = "lamp_status_disconnect";
	
	/** 家庭温湿度状态 */
	/**家庭温湿度设备正常连接*/
	public static final String TEMP_STATUS_CONNECT = "temp_status_connect";
	/**家庭温湿度设备断开连接，包括人为或者异常*/
	public static final String TEMP_STATUS_DISCONNECT = "temp_status_disconnect";
	/**家庭温湿度设备开启*/
	public static final String TEMP_STATUS_TEMP_OPEN = "temp_status_open";
	/**家庭温湿度设备关闭*/
	public static final String TEMP_STATUS_TEMP_CLOSE = "temp_status_close";
	/**家庭温湿度设备打开*/
	public static final String TEMP_STATUS_TURN_ON = "temp_status_turn_on";
	/**家庭温湿度设备关掉*/
	public static final String TEMP_STATUS_TURN_OFF = "temp_status_turn_off";
	/**家庭温湿度人员检测上报有人走动*/
	public static final String TEMP_STATUS_PEOPLE_MOVED = "temp_status_people_moved";
	/**家庭温湿度检测上报有人开门*/
	public static final String TEMP_STATUS_OPENWITH_PEOPLE = "temp_status_openwith_people";
	/**家庭温湿度检测上报有人关门*/
	public static final String TEMP_STATUS_CLOSEWITH_PEOPLE = "temp_status_closewith_people";
	/**家庭温湿度检测上报有声音*/
	public static final String TEMP_STATUS_PEOPLE_VOICE = "temp_status_people_voice";
	/**家庭温湿度检测上报关闭警报*/
	public static final String TEMP_STATUS_ALARM_OFF = "temp_status_alarm_off";
	/**家庭温湿度检测上报开启警报*/
	public static final String TEMP_STATUS_ALARM_ON = "temp_status_alarm_on";
	
	
	/** 家庭监测模块存入数据库的字段 */
	/**家庭温湿度湿度传感器探测湿度值*/
	public static final String TEMP_DEVICE_HUMI_VALUE = "temp_device_humi_value";
	/**
	 * Continues the fields headed by TEMP_DEVICE_HUMI_VALUE, which the comment above marks as
	 * stored in the database. Changing one of these literals changes the field name used there.
	 */
	public static final String TEMP_BATTERY_STATUS = "temp_battery_status";
	/**
	 * The literal ends in "_on" rather than "_status", so a lookup by string must use
	 * "temp_led_on".
	 */
	public static final String TEMP_LED_STATUS = "temp_led_on";
	/**
	 * The moved, voice and alarm flags use an "is" form in their literals, for example
	 * "temp_ismoved", rather than the "_status" suffix of the constant names.
	 */
	public static final String TEMP_MOVED_STATUS = "temp_ismoved";
	public static final String TEMP_VOICE_STATUS = "temp_isvoice";
	public static final String TEMP_ALARM_STATUS = "temp_isalarm";
	public static final String TEMP_CHANGE_DEVICE_NAME = "temp_change_device_name";
	/**
	 * The study data and its length are kept under two separate keys, this one and the next.
	 * TEMP_REMOTE_KEY repeats the same data/length split below.
	 */
	public static final String TEMP_REMOTE_STUDY_DATA = "temp_remote_study_data";
	public static final String TEMP_REMOTE_STUDY_LENGTH = "temp_remote_study_length";
	/**
	 * Pairs with TEMP_REMOTE_KEY_LENGTH on the next line, in the same way as the study data above.
	 */
	public static final String TEMP_REMOTE_KEY = "temp_remote_key";
	public static final String TEMP_REMOTE_KEY_LENGTH = "temp_remote_key_length";
	public static final String TEMP_REMOTE_ACK_SIGN = "temp_remote_ack_sign";
	/**
	 * Last field of the remote group. Like the others it names a key only, and the code that
	 * stores the RSSI value fixes its type.
	 */
	public static final String TEMP_REMOTE_RSSI_VALUE = "temp_remote_rssi_value";
       
	/** 关于门锁事件广播字段 */
	/**门锁连接状态*/
	public static final String DOOR_CONNECT_STATU = "door_connect_status";
	/**门锁绑定状态*/
	public static final String DOOR_BOUND_STATU = "door_bound_status";
	/**门锁门开状态*/
	public static final String DOOR_STATUS_DOOR_OPEN = "door_status_open";
	/**门锁门关状态*/
	public static final String DOOR_STATUS_DOOR_CLOSE = "door_status_close";
    /**门锁绑定状态*/
	public static final String DOOR_STATUS_BOUNDED = "door_status_buouned";
	/**门锁未绑定状态*/
    public static final String DOOR_STATUS_UNBOUND = "door_status_unbound";
    /**门锁有人走动*/
    public static final String DOOR_STATUS_PEOPLE_MOVED = "door_status_people_moved";
    /**门锁检测到有异常开门*/
    public static final String DOOR_STATUS_OPENWITH_PEOPLE_ENTER = "door_status_openwith_people_enter";
    /**门锁检测到有异常关门*/
    public static final String DOOR_STATUS_CLOSEWITH_PEOPLE_LEAVE = "door_status_closewith_people_leave";
    /**门锁灯控检测开启*/
    public static final String DOOR_STATUS_LED_CHECKED = "door_status_led_checked";
    /**门锁灯控检测关闭*/
    public static final String DOOR_STATUS_LED_UNCHECKED = "door_status_led_unchecked";
    /**门锁移动检测开启*/
    public static final String DOOR_STATUS_MOVED_CHECKED = "door_status_moved_checked";
    /**门锁移动检测关闭*/
    public static final String DOOR_STATUS_MOVED_UNCHECKED = "door_status_moved_unchecked";
    /**门锁声控检测开启*/
    public static final String DOOR_STATUS_VOICE_CHECKED = "door_status_voice_checked";
    /**门锁声控检测关闭*/
    public static final String DOOR_STATUS_VOICE_UNCHECKED = "door_status_voice_unchecked";
    /** 门锁声控优先检测 broadcast message tag*/
    public static final String DOOR_VOICE_ISCHECKED = "door_voice_ischecked";
    /** 门锁灯控优先检测 broadcast message tag*/
    public static final String DOOR_LED_ISCHECKED = "door_led_ischecked";
    /** 门锁门控优先检测 broadcast message tage*/
    public static final String DOOR_MOVED_ISCHECKED = "door_moved_ischecked";
    /** 门锁设防状态 broadcast message tage*/
    public static final String DOOR_ALARM_ISCHECKED = "door_alarm_ischecked";
    /** 门锁延时时间状态 broadcast message tage*/
    public static final String DOOR_ALARM_DALAY = "door_alarm_dalay";
    /** 门锁防盗报警状态 broadcast message tage*/
    public static final String DOOR_ALARM_STATUS = "door_alarm_status";
    /** 响应APP更新门锁开关状态 broadcast message tage*/
    public static final String DOOR_RESPONSE_APP_DOOR_STATUS = "door_response_app_door_status";
    /** 响应APP接口*/
    public static final String DOOR_RESPONSE_ITEM = "door_response_item";
   /**门锁连接状态*/
    public static final String DOOR_STATUS_CONNECT = "door_status_connect";
    /**门锁断开状态*/
    public static final String DOOR_STATUS_DISCONNECT = "door_status_disconnect";
    /**门锁外部拆除警报*/
    public static final String EXTERNAL_DOOR_ALALRM = "external_door_alarm";
    /**门锁内部拆除警报*/
    public static final String INNER_DOOR_ALALRM = "inner_door_alarm";
    /**门锁内部外部拆除警报*/
    public static final String INNER_EXTERANL_DOOR_ALALRM = "inner_external_door_alarm";
    
    
	/** 门锁检测到声音 */
	public static final String DOOR_STATUS_PEOPLE_VOICE = "door_status_people_voice";
	
	/** 智能家居模块 */
	public static final String HOME_SAFETY_MODULE_DOOR = "home_safety_module_door";//智能门锁
	/**
	 * Identifies the smart socket, which the rest of the class calls lamp, as the comment on this
	 * line says.
	 */
	public static final String HOME_SAFETY_MODULE_LAMP = "home_safety_module_lamp";//智能插座
	public static final String HOME_SAFETY_MODULE_TEMP = "home_safety_module_temp";//家庭温湿度检测
	/**
	 * There are four module identifiers here. The class comment counts three functions, because
	 * its home safety module covers both temperature-humidity and security, and those two get
	 * separate identifiers here.
	 */
	public static final String HOME_SAFETY_MODULE_SAFE = "home_safety_module_safe";//家庭安防检测
	
	/** 设备电量状态 */
	public static final String DEVICE_BATTERY_STATUS="device_battery_status";
}
