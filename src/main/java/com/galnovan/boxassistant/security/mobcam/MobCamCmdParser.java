/*
 * Callback for one incoming phone camera command name and its data string.
 */
package com.galnovan.boxassistant.security.mobcam;

/**
 * 手机端图传指令回调。
 *
 */
public interface MobCamCmdParser {
	void OnProtocolCome(String command,String data);
}
