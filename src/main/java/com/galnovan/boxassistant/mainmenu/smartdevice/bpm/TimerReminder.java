/*
 * Holds one reminder and converts it to and from a space-separated command line.
 */
package com.galnovan.boxassistant.mainmenu.smartdevice.bpm;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.mainmenu.Device;

public class TimerReminder {
	public final static int TIMER_REMINDER_OPT_ADD = 1;
	public final static int TIMER_REMINDER_OPT_MODIFY = 2;
	public final static int TIMER_REMINDER_OPT_DELETE = 3;

	public int opKind;
	public String time;
	public String reminderInfo;
	public String fileName;
	public String id;
	public int oldId;
	public boolean bEnable;
	public Device device;

	/**
	 * device must be set, since its eqptType is read.
	 */
	public String getReminder() {
		return "timer " + opKind + " " + time + " " + reminderInfo
				+ " " + fileName + " " + device.eqptType + " " + id;
	}

	public boolean parseInfo(String info) {
		boolean result = false;

		if (info == null)
			return result;

		String infos[] = info.split(" ");
		// Needs exactly seven tokens; token 0 is unread, and a non-numeric opKind or a time token
		// shorter than ten characters throws.
		if (infos.length == 7) {
			opKind = Integer.valueOf(infos[1]);
			String time = infos[2];
			// "abcdefghij1234" is stored as "abcdefghij 1234".
			this.time = time.substring(0, 10) + " "
					+ time.substring(10, time.length());
			reminderInfo = infos[3];
			fileName = infos[4];
			String eqptType = infos[5];
			// A mismatch is only logged; parsing still succeeds.
			if (!device.eqptType.equals(eqptType)) {
				ALog.i("eqptType is not compare");
			}

			id = infos[6];
			ALog.i("parse result is:" + getReminder());
			result = true;
		}

		return result;
	}
}
