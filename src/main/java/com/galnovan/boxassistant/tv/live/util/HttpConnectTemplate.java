/*
 * Performs a single HTTP GET against the URL given at construction and passes a 200 response to a
 * ResponseCallback. Each execute call builds a fresh DefaultHttpClient from the current timeout
 * fields, so the setters only take effect if they are called before execute. The client's
 * connection manager is shut down in the finally block, after the callback returns. execute
 * returns true only when the callback has run.
 */
package com.galnovan.boxassistant.tv.live.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnectTemplate {

	/**
	 * Timeouts are in milliseconds (20 * 1000 is 20 seconds) and are read each time execute runs.
	 */
	private int SO_TIMEOUT = 20 * 1000;
	private int CONNECT_TIMEOUT = 20 * 1000;

	private HttpClient client;

	private String conUrl;

	public HttpClient getHttpClient() {
		return client;
	}

	public void close() {
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}

	public HttpConnectTemplate(String url) {
		this.conUrl = url;
	}

	public void setTimeOut(int timeout) {
		SO_TIMEOUT = timeout;
	}

	public void setConnectTimeOut(int timeout) {
		CONNECT_TIMEOUT = timeout;
	}

	public boolean execute(ResponseCallback responseCallback) {
		try {
			client = new DefaultHttpClient();
			client.getParams().setIntParameter("http.socket.timeout",
					SO_TIMEOUT);
			client.getParams().setIntParameter("http.connection.timeout",
					CONNECT_TIMEOUT);
			HttpGet request = new HttpGet(conUrl);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The callback runs before the finally block shuts the connection down, so it must
				// finish reading the entity here.
				responseCallback.execute(response);
			} else {
				System.out.println("network error!!");
				// Any status other than 200 returns false without calling the callback.
				return false;
			}
		} catch (ConnectTimeoutException e) {
			return false;
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return true;
	}
}
