/*
 * Keeps the phone's single XMPP device node used for P2P. On a background thread, restartP2P
 * initialises the native TxRudp layer once. It then terminates any current node and logs in again
 * with the last account, its xmpp password and resource id, telling the registered listener about
 * going offline and online. Node access is serialised on the instance lock, and the cached user
 * and password serve later ICE connects.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.xmpp.XmppOnLineListener;
import com.galnovan.p2p.DeviceNode;
import com.galnovan.p2p.TxRudp;

/**
 * 管理P2P连接
 *
 */
public final class P2PConnection {
	/**
	 * xmpp服务器的名字
	 */
	private static final String XMPP_SERVER = "xmpp.example";

	private DeviceNode phoneNode;
	/**
	 * 缓存当前使用的xmpp用户名
	 */
	private String xmppUser;
	/**
	 * 缓存当前使用的密码
	 */
	private String xmppPass;

	public void setXmppOnLineListener(XmppOnLineListener listener) {
		mListener = listener;
	}

	public XmppOnLineListener getXmppOnLineListener() {
		return mListener;
	}

	private XmppOnLineListener mListener; // 当xmpp login过后，通知应用层

	private static volatile P2PConnection p2p;

	private P2PConnection() {

	}

	public static P2PConnection getInstance() {
		if (p2p == null) {
			synchronized (P2PConnection.class) {
				if (p2p == null) {
					p2p = new P2PConnection();
				}
			}
		}
		return p2p;
	}

	/**
	 * Guards the one-time TxRudp.initWrapper call; it is read and set only under the instance
	 * lock, so concurrent restarts initialise once.
	 */
	private boolean rudpInited = false;

	public void restartP2P() {
		// The work runs on a new thread, so the caller returns before login finishes and learns
		// the result only through the listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (P2PConnection.this) {
					if (rudpInited == false) {
						TxRudp.initWrapper();
						rudpInited = true;
					}
				}
				restartP2PReal();
			}
		}).start();

	}

	public synchronized void logoutP2P() {
		if (phoneNode != null) {
			phoneNode.term();
			phoneNode = null;
			if (mListener != null) {
				mListener.onXmppOnLineStatus(null, null);
			}
		}
	}

	private synchronized void restartP2PReal() {
		// An existing node is terminated and the listener told with nulls before logging in again,
		// so listeners see offline before any new online report.
		if (phoneNode != null) {
			phoneNode.term();
			phoneNode = null;

			if (mListener != null) {
				mListener.onXmppOnLineStatus(null, null);
			}
		}
		UserAccountManager accountManager = UserAccountManager.getInstance();
		if (accountManager.lastAccount() == null) {
			return;
		}

		String name = accountManager.lastAccount();
		String pass = accountManager.xmppPassword(name);

		if (pass == null) {
			return;
		}
		phoneNode = new DeviceNode("phone");
		int ret = phoneNode.init(name, pass, XMPP_SERVER,
				accountManager.xmppResourceId(),
				RemoteBuddyStatusListener.getInstance());
		if (ret != 0) {
			phoneNode = null;
			ALog.i("P2PConnection", "phoneNode init failed, ret=" + ret);
			return;
		}
		if (mListener != null) {
			String jid = name + "@" + XMPP_SERVER + "/"
					+ accountManager.xmppResourceId();
			mListener.onXmppOnLineStatus(phoneNode, jid);
		}

		/** cache data */
		this.xmppUser = name;
		this.xmppPass = pass;
	}

	public synchronized DeviceNode myDeviceNode() {
		return phoneNode;
	}

	public String user() {
		return xmppUser;
	}

	public String pass() {
		return xmppPass;
	}
}
