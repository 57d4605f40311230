/*
 * Contract for door-event managers: indexed access to the loaded items through GetItem and
 * GetCount, plus Inster, Delete, Update and loading by date or the top count events, each run
 * against a given SmartDoorDB.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorEvent;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util.SmartDoorDB;

import java.util.ArrayList;

public interface IDoorEventManager {
    Object GetItem(int index);

    int GetCount();

    void Inster(SmartDoorDB db);

    ArrayList<DoorEvent> LoadByDate(SmartDoorDB db);

    ArrayList<DoorEvent> loadTopEvents(SmartDoorDB db, int count);

    void Delete(SmartDoorDB db);

    void Update(SmartDoorDB db);
}
