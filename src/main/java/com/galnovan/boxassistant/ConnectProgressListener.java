/*
 * Callback that receives a status code while connecting to a remote peer device.
 */
package com.galnovan.boxassistant;

public interface ConnectProgressListener {

	public void onConnectProgress(final RemotePeerDevice target, int status);
	
}
