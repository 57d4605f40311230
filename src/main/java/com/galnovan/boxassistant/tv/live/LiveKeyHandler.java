/*
 * Singleton that handles the "common" module of ProtocolHub for key, mouse, touch and text input
 * to the TV. Outgoing commands are "cmd:data" strings sent through ProtocolHub. For incoming
 * messages, only ones whose command starts with input_string do anything: their text goes to
 * VoiceMatchManager.
 */
package com.galnovan.boxassistant.tv.live;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.speech.VoiceMatchManager;

public class LiveKeyHandler implements ProtocolHandler {
	static volatile LiveKeyHandler mKeyHandler;
	
	private LiveKeyHandler() {
		ProtocolHub.getInstance().setModuleHandler("common", this);
	}
	
	public static LiveKeyHandler getInstance() {
		if (mKeyHandler != null) {
			return mKeyHandler;
		}
		
		synchronized (LiveKeyHandler.class) {
			if (mKeyHandler != null) {
				return mKeyHandler;
			}
			
			mKeyHandler = new LiveKeyHandler();
			return mKeyHandler;
		}
	}
	
	private void send(String cmdAndData) {
		ALog.i("send cmdAndData = " + cmdAndData);
		
		ProtocolHub.getInstance().send("common", cmdAndData);
	}

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// Splits at the first ':' only, so "input_string:a:b" passes "a:b".
		String[] value = cmdAndData.split(":", 2);
		if (value.length >= 1) {
			// startsWith, so any command name that begins with input_string is treated as text
			// input.
			if (value[0].startsWith("input_string") && value.length > 1) {
				VoiceMatchManager.getInstance().parseText(value[1]);
			}
			ALog.i("get cmdAndData = " + cmdAndData);
		}
	}

	public void keyPress(String command) {
		send(command);
	}

	/**
	 *  模拟鼠标在屏幕某个点点击
	 * @param x :横坐标位置，以左上角为原点。
	 * @param y :纵坐标位置， 以左上角为原点。
	 */
	public void mouseClick(int x, int y) {
		// The JSON is built by hand. For example, mouseClick(100, 200) sends
		// mouse_click:{"pos_x":100,"pos_y":200}.
		String command = "mouse_click"
				+ ":{\"pos_x\":" + x + ",\"pos_y\":" + y + "}";
		send(command);
	}
	
	/**
	 * 模拟手机触摸在屏幕某个点松开
	 * @param x :横坐标位置，以左上角为原点。
	 * @param y :纵坐标位置， 以左上角为原点。
	 */
	public void mouseTouch(int x, int y) {
		String command = "touch_coordinate"
				+ ":{\"pos_x\":" + x + ",\"pos_y\":" + y + "}";
		send(command);
	}
	
	/**
	 * 向电视输入文字信息.
	 * @param text
	 */
	public void commitText(String text) {
		// The text is appended without escaping, so colons and quotes reach the receiver as they
		// are.
		send("input_string" + ":" + text);
	}
}
