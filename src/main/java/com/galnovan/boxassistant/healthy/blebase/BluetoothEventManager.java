/*
 * Sends Bluetooth broadcast intents to one handler per action string. Actions are added to an
 * IntentFilter and a map, and then the filter is registered with the context. The receiver looks
 * up each incoming action in the map and passes the handler the intent's EXTRA_DEVICE extra, which
 * may be null for actions that don't carry one.
 */
package com.galnovan.boxassistant.healthy.blebase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

public class BluetoothEventManager {

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Broadcasts whose action has no handler, for example after delActionIntentHandler,
            // are dropped here.
            BluetoothActionHandler handler = mHandlerMap.get(action);
            if (handler != null) {
                handler.onReceive(context, intent, device);
            }
        }
    };

    private final IntentFilter mIntentFilter = new IntentFilter();
    private final Map<String, BluetoothActionHandler> mHandlerMap = new HashMap<String, BluetoothActionHandler>();
    private Context mContext;

    public BluetoothEventManager(BluetoothAdapter bluetoothAdapter, Context context) {
        mContext = context;
    }

    /**
     * Only the first handler added for an action is kept; later calls for the same action leave it
     * unchanged. Add actions before registerActionIntentReceiver, because the filter is handed to
     * the system at registration.
     */
    public void addActionIntentHandler(String action, BluetoothActionHandler bluetoothActionHandler) {
        if (!mIntentFilter.hasAction(action)) {
            mIntentFilter.addAction(action);
        }
        if (!mHandlerMap.containsKey(action)) {
            mHandlerMap.put(action, bluetoothActionHandler);
        }
    }

    /**
     * Removes only the handler; the action stays in the filter, so matching broadcasts still
     * arrive and are ignored.
     */
    public void delActionIntentHandler(String action) {
        if (mHandlerMap.containsKey(action)) {
            mHandlerMap.remove(action);
        }
    }

    public void registerActionIntentReceiver() {
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    /**
     * Must follow a registerActionIntentReceiver call; the context throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public void unregisterActionIntentReceiver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public static interface BluetoothActionHandler {
        void onReceive(Context context, Intent intent, BluetoothDevice bluetoothDevice);
    }
    
}
