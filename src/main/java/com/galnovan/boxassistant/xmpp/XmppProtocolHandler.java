/*
 * Callback that receives a session and the payload of one incoming protocol packet.
 */
package com.galnovan.boxassistant.xmpp;

public interface XmppProtocolHandler {
	 void OnProtocolCome(XmppSessionInfo session, String cmdAndData);
}
