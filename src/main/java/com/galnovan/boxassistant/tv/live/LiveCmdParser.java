/*
 * Single callback taking a tag and a command ID, both as strings.
 */
package com.galnovan.boxassistant.tv.live;

public interface LiveCmdParser{
	public void OnProtocolCome(String tag, String commandID);
}
