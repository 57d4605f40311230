package com.galnovan.boxassistant.tv.record;

/**
 * Receives one reply of the box's recording module, split at its first ':' into the command name
 * and its data ("" when the reply has none).
 */
public interface OnRecordListener {
	void processMessage(String command, String info);
}
