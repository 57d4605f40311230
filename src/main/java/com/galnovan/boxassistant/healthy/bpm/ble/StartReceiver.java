/*
 * Logs every broadcast it receives and starts BleService only while AssistantApplication.mAutoJump
 * is set.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ALog.i("StartReceiver", "action=" + intent.getAction());

        if (AssistantApplication.mAutoJump) {
            Intent myIntent = new Intent(context, BleService.class);
            // Starting a service that is already running does not create a second instance; it
            // only delivers another start request.
            context.startService(myIntent);
        }
    }
}
