/*
 * Outgoing channel: send delivers each command string that RecordController builds.
 */
package com.galnovan.boxassistant.tv.record;

public interface RecordHandler {
	void send(String msg);
}
