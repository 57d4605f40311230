/*
 * Callback for server request results, giving an int status to match against the codes declared
 * here and an optional list of returned objects.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import java.util.ArrayList;

public interface ISendToServerResponseListener {

    public static int SUCCESS = 1;
    public static int ERROR_HOUSE_NOTEXIST = 2;
    public static int ERROR_HOUSE_PHONE_NOTEXIST = 3;
    public static int ERROR_ALARM_PHONE_NULL = 4;

    void onSendStatus(int status, ArrayList<Object> object);
}
