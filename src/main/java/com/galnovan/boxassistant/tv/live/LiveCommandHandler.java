/*
 * Singleton that sends live-TV commands to the set-top box and turns the box's JSON replies into
 * calls on one OnCommandListener. Creating it registers it with LiveProtocolHandler for four reply
 * commands, and OnProtocolCome routes each one by name to a parse method. Outgoing requests are
 * plain strings of the form "cmd" or "cmd:data". startLive stores the current channel ids, and
 * parseConnectionInfo later reports those stored ids back to the listener.
 */
package com.galnovan.boxassistant.tv.live;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.tv.live.bean.Program;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播命令处理. 
 */
public class LiveCommandHandler implements LiveCmdParser {
	/**
	 * 直播返回数据回调.
	 * @see LiveCommandHandler
	 */
	public static interface OnCommandListener {
		/**
		 * Called with the raw command and data when a reply is not valid JSON or lacks a required
		 * key, in place of the normal callback.
		 */
		void onError(String cmd, String data);
		
		void getAreaCode(String areaCodeGb2312);
		
		void getAreaName(String areaNameGb2312);
		
		/**
		 * Receives the ids kept by the last startLive call that had real ids, not values taken
		 * from the reply; all four are 0 before any such call.
		 */
		void getCurrentChannelInfo(int tsId, int serviceId, int group, int logicId);
		
		/**
		 * 获取当前音量回调. 
		 * @param currentVolume 当前音量
		 */
		void getCurrentVolume(int currentVolume);
		
		/**
		 * 频道切换结果回调.
		 * @param result 命令执行结果.
		 * @param reason  失败原因.
		 */
		void channelChangeResult(String result, String reason);
		
		/**
		 * 开始直播结果回调.
		 * @param result 命令执行结果
		 * @param reason 失败原因
		 * @param url 播放串
		 * @param resourse 支持直播转码的资源类型
		 */
		void startLiveResult(String result, String reason, 
				String url, String resourse);
		
		/**
		 * 停止直播播放的结果.
		 * @param result 命令执行结果
		 * @param reason 失败原因.
		 */
		void stopLiveResult(String result, String reason);
		
		/**
		 * 收到机顶盒消息结果回调.
		 */
		void getNotification(String notification);
		
		/**
		 * Receives the "result" string of a synchronization_program_info_result reply.
		 */
		void getSynchronizedResult(String result);
	}
	
	
	/**
	 * Only one listener is held, and a new one replaces the old. While it is null, replies are
	 * still parsed but their values are dropped.
	 */
	private OnCommandListener mCommandListener;
	/**
	 * volatile so that the double-checked locking in getInstance never hands out a half-built
	 * instance.
	 */
	private static volatile LiveCommandHandler mCommandHandler;
	
	/**记录当前播放的频道的tsId.*/
	private int mCurrentTsId;
	/**记录当前播放频道的serviceId.*/
	private int mCurrentServiceId;
	/**记录当前播放频道属于哪个分组.*/
	private int mGroupIndex;
	/**当前逻辑频道编号.*/
	private int mLogicIndex;
	private int mAllGroupIndex;
	/**
	 * Stream URL. stopLive sets it to null, so getStreamPath may return null.
	 */
	private String mStreamPath;
	
	/**
	 * Registering means LiveProtocolHandler passes these four reply commands to this object. A
	 * later registration under the same command name replaces this one, because the registry is a
	 * map.
	 */
	private LiveCommandHandler() {
		LiveProtocolHandler.getInstance().registerCmdParser
						("change_channel_result", this);			//频道切换回复
		LiveProtocolHandler.getInstance().registerCmdParser
						("connection_info", this);		//获取连接信息
		LiveProtocolHandler.getInstance().registerCmdParser
						("current_volume", this);			//当前音量
		LiveProtocolHandler.getInstance().registerCmdParser
						("synchronization_program_info_result", this);	//同步频道.
	}
	
	/**
	 * The first check skips the lock once the instance exists. The second check, inside the lock,
	 * stops two threads from both building an instance and registering twice.
	 */
	public static LiveCommandHandler getInstance() {
		if (mCommandHandler != null) {
			return mCommandHandler;
		}
		
		synchronized (LiveCommandHandler.class) {
			if (mCommandHandler != null) {
				return mCommandHandler;
			}
			
			mCommandHandler = new LiveCommandHandler();
			return mCommandHandler;
		}
		
	}
	
	public void setOnCommandListener(OnCommandListener l) {
		this.mCommandListener = l;
	}
	
	/**
	 * The string must already be in "cmd" or "cmd:data" form; it is passed on unchanged to the
	 * "live" module.
	 */
	public void send(String cmdAndData) {
		LiveProtocolHandler.getInstance().send(cmdAndData);
	}

	@Override
	public void OnProtocolCome(String cmd, String data) {
		// Names are matched exactly. Data is the reply text after the first colon.
		if (cmd.equals("change_channel_result")) {
			//切换频道回复
			parseChangeChannel(cmd, data);
			
		} else if (cmd.equals("connection_info")) {
			//获取连接信息
			
			parseConnectionInfo(cmd, data);
			
		} else if (cmd.equals("current_volume")) {
			//获取当前音量
			
			parseCurrentVolume(cmd, data);
			
		} else if (cmd.equals("synchronization_program_info_result")) {
			//获取同步频道回复
			parseSynchronizedResult(cmd, data);
			
		} else {
			// Only reached if a command is routed here without one of the four names above.
			ALog.i("", "useless cmdAndData = " + data);
		}
	}
	
	/**
	 * 播放频道命令.
	 * @param groupId
	 * @param program
	 */
	public void playProgOnStb(int groupId, Program program) {
		// The data part is comma-separated, not JSON. For example, groupId 2, tsId 5 and serviceId
		// 101 give "play_prog_on_stb:2,5,101".
		String requestStr = "play_prog_on_stb"
				+ ":" + groupId + "," + program.getTsId() + "," + program.getServiceId();
		send(requestStr);
	}
	
	private boolean parsePlayUrl(String cmd, String data) {
		try {
			JSONObject jObject = new JSONObject(data);
			String result = jObject.getString("result");
			mStreamPath = null;
			try {
				mStreamPath = jObject.getString("url");
			} catch (JSONException e) {}
			String reason = "";
			try {
				reason =  jObject.getString("reason");
			} catch (JSONException e) {}
			String resoures = "";
			try {
				resoures = jObject.getString("resourse");
			} catch (JSONException e) {}
			
			if (mCommandListener != null) {
				mCommandListener.startLiveResult(result, reason, mStreamPath, resoures);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}

	private boolean parseStopLive(String cmd, String data) {
		String reason = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			String result = jsonObject.getString("result");
			if (mCommandListener != null) {
				mCommandListener.stopLiveResult(result, reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		
		return false;
	}
	
	private boolean parseChangeChannel(String cmd, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// Both "reason" and "result" are required. A reply such as {"result":"ok"} with no
			// reason goes to onError instead of channelChangeResult.
			String reason = jsonObject.getString("reason");
			String result = jsonObject.getString("result");
			if (mCommandListener != null) {
				mCommandListener.channelChangeResult(result, reason);
				
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}
	
	private boolean parseCurrentVolume(String cmd, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// A missing or non-numeric "volume" throws and ends in onError.
			int currentVolume = jsonObject.getInt("volume");
			if (mCommandListener != null) {
				mCommandListener.getCurrentVolume(currentVolume);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}
	
	private boolean parseConnectionInfo(String cmd, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// The area code callback fires before "area_name" is read. If area_name is missing,
			// the listener gets getAreaCode and then onError.
			String areaCodeGb2312 = jsonObject.getString("area_code");
			if (mCommandListener != null) {
				mCommandListener.getAreaCode(areaCodeGb2312);
			}
			
			String areaNameGb2312 = jsonObject.getString("area_name");
			if (mCommandListener != null) {
				mCommandListener.getAreaName(areaNameGb2312);
			}
			
			String version = jsonObject.getString("version");
			// The default "0" applies when no version has been saved, so the first reply with any
			// other version is stored.
			String versionSaved = SaveInstance.getInstance().getString("version", "0");
			ALog.i("LiveCommandHandler", "version = " + version);
			ALog.i("LiveCommandHandler", "versionSaved = " + versionSaved);
			boolean changeFlag = false;
			// The version is only persisted when it differs from the saved one; nothing else here
			// reacts to the change.
			if (!version.equals(versionSaved)) {
				changeFlag = true;
			}
			ALog.i("LiveCommandHandler", "changeFlag = " +changeFlag);
			if (changeFlag) {
				ALog.i("LiveCommandHandler", "save new version:" + version);
				SaveInstance.getInstance().putString("version", version);
			}

			if (mCommandListener != null) {
				mCommandListener.getCurrentChannelInfo
								(mCurrentTsId, mCurrentServiceId, mGroupIndex, mLogicIndex);
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}
	
	private boolean parseSynchronizedResult(String cmd, String data) {
		try {
			JSONObject jObject = new JSONObject(data);
			String result = jObject.getString("result");
			
			if (mCommandListener != null) {
				mCommandListener.getSynchronizedResult(result);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}
	
	private boolean parseNotification(String cmd, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String notification = jsonObject.getString
							("notification");
			if (mCommandListener != null) {
				mCommandListener.getNotification(notification);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			if (mCommandListener != null) {
				mCommandListener.onError(cmd, data);
			}
		}
		return false;
	}
	
	/**
	 * 切换频道
	 * @param groupId
	 * @param tsId
	 * @param serviceId
	 */
	public void ChannelChange(int groupId, int tsId, int serviceId) {
		// On a JSONException nothing is sent. The data is a JSON object with keys group_id, ts_id
		// and service_id.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("group_id", groupId);
			jsonObject.put("ts_id", tsId);
			jsonObject.put("service_id", serviceId);
			String data = "change_channel" + ":" + jsonObject.toString();
			send(data);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求获取当前音量
	 */
	public void requestVolume() {
		String data = "get_current_volume";
		send(data);
	}

	/**
	 * 请求获取区域码.
	 */
	public void requestAreaCode() {
		String data = "get_area_code";
		send(data);
	}
	
	/**
	 * 请求获取区域名称.
	 */
	public void requestAreaName() {
		String data = "get_area_name";
		send(data);
	}
	
	/**
	 * 请求获取连接信息.
	 */
	public void requestConnectionInfo() {
		// Sends the same string as LiveProtocolHandler.requestConnectionInfo. The reply arrives as
		// connection_info and is handled by parseConnectionInfo.
		send("get_connection_info");
	}
	/**
	 * 开始直播。
	 * @param groupId 组ID.
	 * @param logicIndex 逻辑频道编号.
	 * @param serviceId 服务号,传-1时沿用上次的频道.
	 * @param tsId TS号,传-1时沿用上次的频道.
	 * @param hdFlag 高清标志.
	 */
	public void startLive(int groupId, int logicIndex, int serviceId, int tsId, boolean hdFlag){
		JSONObject jsonObject = new JSONObject();
		// If either id is -1, all four stored values are kept, including group and logic index.
		// For example, startLive(3, 7, -1, 12, true) resends the previous channel and its previous
		// group.
		if (serviceId != -1 && tsId != -1) {
			mCurrentServiceId = serviceId;
			mCurrentTsId = tsId;
			mGroupIndex = groupId;
			mLogicIndex = logicIndex;
		}
		try {

			jsonObject.put("group_id", mGroupIndex);
			jsonObject.put("logic_id", mLogicIndex);
			jsonObject.put("ts_id", mCurrentTsId);
			jsonObject.put("service_id", mCurrentServiceId);
			jsonObject.put("hd_flag", hdFlag);
			// The bit rate comes from RuntimingConfig at call time.
			jsonObject.put("code_rate", RuntimingConfig.getCodeRate());

			
		} catch (JSONException e) {
			// The request is still sent after an exception, carrying whatever keys were added
			// before it.
			e.printStackTrace();
		}
		String data = "get_play_url" + ":" + jsonObject.toString();
		send(data);
	}
	
	public String getStreamPath() {
		return mStreamPath;
	}

	/**
	 * 停止直播
	 */
	public void stopLive() {
		// Cleared before sending, so getStreamPath returns null at once, without waiting for any
		// reply.
		mStreamPath = null;
		String data = "stop_live_play";
		send(data);
	}
	
	public synchronized void synchronizationChannel(HashMap<Integer, List<Program>> editionMap){
	}
	
}
