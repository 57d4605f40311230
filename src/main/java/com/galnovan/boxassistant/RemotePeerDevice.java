/*
 * Plain holder for a peer's jid, account and attached object, such as a BoxInfo.
 */
package com.galnovan.boxassistant;

public class RemotePeerDevice {
	public String jid;
	public String account;
	public Object userObj;
}
