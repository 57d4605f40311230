/*
 * Lazily created single instance that takes phone camera commands through MobCamCmdParser and
 * holds the MobCamProtocolHandler instance fetched when it is built.
 */
package com.galnovan.boxassistant.security.mobcam;

/**
 * 手机端摄像头段指令处理
 * 
 */
public class MobCamCommandHandler implements MobCamCmdParser {

	private static MobCamCommandHandler mMobCamCommandHandler;
	/**
	 * Fetched once, at construction.
	 */
	private MobCamProtocolHandler mProtocolHandler = MobCamProtocolHandler
			.getInstance();

	private MobCamCommandHandler() {
	}

	public static MobCamCommandHandler getInstance() {
		if (mMobCamCommandHandler == null)
			mMobCamCommandHandler = new MobCamCommandHandler();
		return mMobCamCommandHandler;
	}

	@Override
	public void OnProtocolCome(String command, String data) {
		
	}
}
