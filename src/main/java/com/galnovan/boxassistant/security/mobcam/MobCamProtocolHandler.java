/*
 * Carries the "mob_cam" module's commands over the monitor ProtocolHub link. Outgoing commands are
 * built as "command:json" from a string map, and incoming text is split at its first colon and
 * dispatched to the parser registered for that command.
 */
package com.galnovan.boxassistant.security.mobcam;

import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobCamProtocolHandler implements ProtocolHandler
{
	/**
	 * Maps each command to one parser; a later registration replaces an earlier one.
	 */
	private static HashMap<String, MobCamCmdParser> allCmdParsers;
	private static MobCamProtocolHandler mMobCamProtocolHandler;
	
	private MobCamProtocolHandler()
	{
		allCmdParsers = new HashMap<String, MobCamCmdParser>();
		init();
	}
	
	public static synchronized MobCamProtocolHandler getInstance()
	{
		if(mMobCamProtocolHandler == null)
		{
			mMobCamProtocolHandler = new MobCamProtocolHandler();
		}
		return mMobCamProtocolHandler;
	}
	
	public void init()
	{
		ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).setModuleHandler("mob_cam", this);
	}

	@Override
	public void OnProtocolCome(String cmdAndData)
	{
		// For "media_src_url:{\"k\":\"v\"}", the command is "media_src_url", and the data is taken
		// by substring because the JSON itself contains colons. With no colon the data is null; a
		// string of only colons splits to nothing and is ignored.
		String[] value = cmdAndData.split(":");
		if(value.length == 0)
			return;
		String command = value[0];
		String data = null;
		if(value.length > 1)
		{
			data = cmdAndData.substring(command.length()+1, cmdAndData.length());
		}
		// The parser runs while this lock is held, so register and remove calls wait until the
		// parser returns.
		synchronized (this)
		{
			MobCamCmdParser parser = allCmdParsers.get(command);
			if(parser != null)
			{
				parser.OnProtocolCome(command, data);
			}
		}
	}
	
	public synchronized void registerCmdParser(String command, MobCamCmdParser parser)
	{
		allCmdParsers.put(command, parser);
	}
	
	/**
	 * Removes every command mapped to this parser.
	 */
	public synchronized void removeCmdParser(MobCamCmdParser parser)
	{
		Iterator<Map.Entry<String, MobCamCmdParser>> iterator = allCmdParsers.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, MobCamCmdParser> entry = iterator.next();
			MobCamCmdParser tmp = entry.getValue();
			if(tmp.equals(parser))
				iterator.remove();
		}
	}
	
	private String buildCmd(String command, HashMap<String, String> data)
	{
		//按照公式组装协议
		if(data!= null && data.size() != 0)
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
				while(iterator.hasNext())
				{
					Map.Entry<String, String> entry = iterator.next();
					jsonObject.put(entry.getKey(), entry.getValue());
				}
			}
			catch (JSONException e)
			{
				// A null result makes send drop the command.
				return null;
			}
			command = command + ":" + jsonObject.toString();
		}
		return command;
	}
	
	public void send(String command, HashMap<String, String> data)
	{
		String cmdAndData = buildCmd(command, data);
		if(cmdAndData != null)
		{
			ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).send("mob_cam", cmdAndData);
		}
	}
	
	/**
	 * Sends the text unchanged, without building a command.
	 */
	public void send(String cmdAndData)
	{
		ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).send("mob_cam", cmdAndData);
	}
}
