package com.galnovan.boxassistant.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** For tests hosting MainActivity: AssistantApplication has DoorAlarmService running, so the Safe tab's bindService gets its binder. */
public class DoorAlarmRunning {
    public static void bindable() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DoorAlarmService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(DoorAlarmService.class, intent).create().get().onBind(intent));
    }
}
