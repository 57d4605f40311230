/*
 * Callback contract that receives one SafeAlarmEvent each time a door event is delivered.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;

public interface OnDoorEventCommingListener {
	public void onDoorEventComming(SafeAlarmEvent safeEvent);
}
