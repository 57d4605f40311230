/*
 * Wraps a device node for one login and converts between its raw byte messages and protocol
 * packets of the form version:module:payload. readProtocolPacket fills the message buffer and
 * checks the version field. getProtocolModule and getProtocolPacket then parse that same buffer,
 * so they must be called after a read and before forNextProtocolPacket. sendProtocolPacket builds
 * the same format for outgoing data.
 */
package com.galnovan.boxassistant.xmpp;

import com.galnovan.boxassistant.ALog;
import com.galnovan.p2p.DeviceNode;

public class XmppSessionInfo {
	private final  int BUFFER_LEN =2048;
	private byte[] mMsg;
	private String mJid = "";
	private DeviceNode mNode;
	/**
	 * Length passed in and out of the node calls; slot 0 starts at the buffer size.
	 */
	private int[] mLen = new int[2];
	public static final int XMPP_SESSION_SUCCESS = 0;
	public static final int XMPP_SESSION_FAILED = -1;
	protected String mProtocolVersion = "v002.000.001";
	
	
	
	public XmppSessionInfo(DeviceNode node,String jid) {
		mNode = node;
		mLen[0] = BUFFER_LEN;
		mJid = jid;
	}
	
	private int recv(String jid, byte[] msg, int[] len) {
		return mNode.recv(jid, msg, len);
	}

	private String recvAll(byte[] msg, int[] len, int timeout) {
		return mNode.recvAll(msg, len, timeout);
	}
	
	private synchronized int send(String jid, byte[] msg, int len) {
		// Returns -1 when there is no node.
		return mNode == null ? -1 : mNode.send(jid, msg, len);
	}

	public int readProtocolPacket() {
		// A fresh zero-filled buffer on each read, so bytes from a longer earlier message cannot
		// linger after a shorter new one.
		mMsg = new byte[BUFFER_LEN];
		 ALog.i("wait for receive data ...");
		 String retJid = recvAll(mMsg, mLen, -1);
		 String recMsg = new String(mMsg);
		 ALog.i("---------jid: " + retJid + " recMsg:" + recMsg);
		 
		 // For v002.000.001:media:play the first field matches; any other prefix returns
		 // XMPP_SESSION_FAILED.
		 String[] recvStr = recMsg.split(":");
		if (recvStr.length >=1) {
				String curProtocolVersion = recvStr[0];
				if (!curProtocolVersion.equals(mProtocolVersion)){
					return XMPP_SESSION_FAILED;
				}
		 }
		 // On success, returns the length of the sender jid, or 0 when no jid came back.
		 return  retJid == null?0:retJid.length();
	}
	

	public void forNextProtocolPacket() {
		mMsg = new byte[BUFFER_LEN * 2];
	}
	
	public String getProtocolModule() {
		String str = msgText();
		String module = null;
		
		String[] recvStr = str.split(":");
		if (recvStr.length >= 2) {
			module = recvStr[1];
		}
		
		ALog.i("module : " + module);
		return module;
	}
	
	public String getProtocolPacket() {
		String str = msgText();
		String packet = null;
		
		String[] recvStr = str.split(":");
		if (recvStr.length >= 3) {
			// Cuts after the second colon, so colons in the payload survive:
			// v002.000.001:media:play:1 gives play:1.
			packet = str.substring(str.indexOf(':', str.indexOf(':') + 1) + 1, str.length());
		}
		
		ALog.i("packet:" + packet);
		return packet;
	}
	
	private String msgText() {
		int end = mMsg.length;
		// Drops the zero padding after the message so the last field carries no trailing null
		// characters.
		while (end > 0 && mMsg[end - 1] == 0) {
			end--;
		}
		return new String(mMsg, 0, end);
	}
	
	public int sendProtocolPacket(String module,String jid,String cmdAndData) {
			mJid = jid;
		// Fields are trimmed, so leading or trailing spaces in the module or the data are not
		// sent.
		String packet = module.trim()+":"+cmdAndData.trim();
		ALog.i("sendProtocolPacket packet" + packet);
		String str = mProtocolVersion + ":" + packet.trim();
		ALog.i("sendProtocolPacket str" + str);
		// The bytes use the platform default charset.
		return send(jid, str.getBytes(), str.getBytes().length);
	}
}
