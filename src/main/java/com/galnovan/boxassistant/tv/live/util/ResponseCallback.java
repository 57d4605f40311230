/*
 * Receives HttpConnectTemplate's 200 response while the connection is still open.
 */
package com.galnovan.boxassistant.tv.live.util;

import org.apache.http.HttpResponse;

public interface ResponseCallback {

	public void execute(HttpResponse response);
}
