/*
 * Callback that receives a device node and a jid to report an XMPP online status change.
 */
package com.galnovan.boxassistant.xmpp;

import com.galnovan.p2p.DeviceNode;

public interface XmppOnLineListener {
	 void onXmppOnLineStatus(DeviceNode node,String mJid);
}
