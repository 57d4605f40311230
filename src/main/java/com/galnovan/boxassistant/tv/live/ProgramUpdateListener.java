package com.galnovan.boxassistant.tv.live;

/**
 * Program 信息更新 回调
 */
public interface ProgramUpdateListener {

	/**
	 * Receives events sent through ProgramManager.notifyUpdate; nothing arrives while
	 * notifications are frozen.
	 */
	void onProgramUpdate(ProgManagerEvent event);
}
