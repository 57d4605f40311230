/*
 * Callback that receives an HttpURLConnection so the implementer can read the server's reply.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import java.net.HttpURLConnection;

public interface IBuildDoorResponseListener {
    void buildResponseData(HttpURLConnection msg);
}
