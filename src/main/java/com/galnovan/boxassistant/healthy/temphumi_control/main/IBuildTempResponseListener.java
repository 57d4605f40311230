package com.galnovan.boxassistant.healthy.temphumi_control.main;

import java.net.HttpURLConnection;

/**
 * Receives the open HttpURLConnection so the implementer can build the response data, or null
 * when the request failed.
 */
public interface IBuildTempResponseListener {
    public void buildResponseData(HttpURLConnection res);
}
