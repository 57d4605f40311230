/*
 * Routes broadcast intents by comparing the action string against a fixed series of action names
 * in nested checks, reading an index extra for the weight and detail actions and a username extra
 * for the edituser action.
 */
package com.galnovan.boxassistant.healthy.scale.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 接收蓝牙传来的信息
 */
public class BroadReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The literal sits on the left of each equals, so an intent with a null action fails every
        // test rather than throwing.
        if(!"com.v.smartscale.deletenewuser".equals(intent.getAction())) {
		    if(!"com.v.smartscale.edituser".equals(intent.getAction())) {
				if(!"com.v.smartscale.addnewuser".equals(intent.getAction())){
                    if(!"com.v.smartscale.weight".equals(intent.getAction())) {
                        if(!"com.v.smartscale.detail".equals(intent.getAction())) {
                            if("ble_connected".equals(intent.getAction())){
                            }else if("ble_disconnected".equals(intent.getAction())) {
                            }
                        }else{
                            // -1 is the value returned when the intent carries no index extra.
                            final int index=intent.getIntExtra("index", -1);
                        }
                    }else{
                        final int index=intent.getIntExtra("index", -1);
                    }
                }
			}else {
		        String std = intent.getStringExtra("username");
                // TextUtils.isEmpty is true for both a null and an empty name.
                if (!TextUtils.isEmpty(std)) {
                }
		    }
		}
    }
    
}
