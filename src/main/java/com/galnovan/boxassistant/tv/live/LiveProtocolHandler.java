/*
 * Singleton that owns the "live" module of ProtocolHub. It keeps a map from reply command name to
 * LiveCmdParser, splits each incoming message into command and data, and passes the data to the
 * parser registered for that command. Outgoing live commands go out through send.
 */
package com.galnovan.boxassistant.tv.live;

import android.util.Log;

import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveProtocolHandler implements ProtocolHandler {
	private static volatile LiveProtocolHandler liveProtocolHandler;
	/**
	 * Maps each command name to one parser and is filled in by registerCmdParser. The map is
	 * created in the constructor, so it exists once getInstance has returned.
	 */
	private static HashMap<String, LiveCmdParser> allCmdParsers;
	
	private LiveProtocolHandler() {
		ProtocolHub.getInstance().setModuleHandler("live", this);
		allCmdParsers = new HashMap<String, LiveCmdParser>();
	}
	
	public static LiveProtocolHandler getInstance() {
		if (liveProtocolHandler != null) {
			return liveProtocolHandler;
		}
		
		synchronized (LiveProtocolHandler.class) {
			if (liveProtocolHandler != null) {
				return liveProtocolHandler;
			}
			
			liveProtocolHandler = new LiveProtocolHandler();
			return liveProtocolHandler;
		}
	}
	
	/**
	 * 注册命令解析类.
	 * @param cmd 命令.
	 * @param liveCmdParser
	 */
	public synchronized void registerCmdParser(String cmd, LiveCmdParser liveCmdParser) {
		allCmdParsers.put(cmd, liveCmdParser);
	}
	
	/**
	 * Removes every command registered to this parser, not just one entry.
	 */
	public synchronized void removeCmdParser(LiveCmdParser liveCmdParser) {
		Iterator<Map.Entry<String, LiveCmdParser>> iterator = allCmdParsers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, LiveCmdParser> entry = iterator.next();
			if (entry.getValue().equals(liveCmdParser)) {
				iterator.remove();
			}
		}
	}
	
	public void send(String cmdAndData) {
		Log.i("cmdHandler", "send cmdAndData = " + cmdAndData);
		
		ProtocolHub.getInstance().send("live", cmdAndData);
	}

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// A message with no colon, or one like "cmd:" whose trailing empty piece split drops, has
		// length 1 and is ignored.
		String[] values = cmdAndData.split(":");
		if (values.length > 1) {
			String cmd = values[0];
			// Data is everything after the first colon, further colons included. For example,
			// current_volume:{"volume":30} gives the command current_volume and the data
			// {"volume":30}.
			String data = cmdAndData.substring(cmd.length() + 1, cmdAndData.length());
			// The lookup shares the lock with registration and removal. The parser also runs while
			// this lock is held.
			synchronized (this) {
				LiveCmdParser liveCmdParser = allCmdParsers.get(cmd);
				if (liveCmdParser != null) {
					liveCmdParser.OnProtocolCome(cmd, data);
				}
			}
		}
	}
	
	/**
	 * 请求当前正在播放的业务信息.
	 */
	public void requestCurrentPlayInfo() {
		String cmd = "get_current_play_service";
		send(cmd);
	}
	
	/**
	 * 请求获取连接信息.
	 */
	public void requestConnectionInfo() {
		send("get_connection_info");
	}
	


}
