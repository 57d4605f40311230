package com.galnovan.boxassistant.healthy.temphumi_control.main;

import java.net.HttpURLConnection;

/**
 * Receives the open HttpURLConnection so the implementer can build the response data.
 */
public interface IBuildTempResponseListener {
    public void buildResponseData(HttpURLConnection res);
}
