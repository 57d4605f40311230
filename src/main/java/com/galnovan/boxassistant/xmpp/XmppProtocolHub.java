/*
 * Keeps one XMPP session per login and routes protocol packets between that session and module
 * handlers. The constructor registers the hub with P2PConnection, which calls onXmppOnLineStatus;
 * that callback creates the session and starts a read loop. The loop dispatches each received
 * packet by its module name to the handler stored in handlerMap. Buddy presence callbacks keep a
 * friends list of JIDs that carry a resource, and sendData and sendDataToAll send to that list
 * with one thread per send. The online flag, the session and the friends list are shared by all
 * these threads.
 */
package com.galnovan.boxassistant.xmpp;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.p2proxy.P2PConnection;
import com.galnovan.boxassistant.p2proxy.RemoteBuddyStatusListener;
import com.galnovan.boxassistant.p2proxy.RemoteBuddyStatusListener.JID;
import com.galnovan.boxassistant.p2proxy.RemoteBuddyStatusListener.RemoteBuddyListener;
import com.galnovan.p2p.DeviceNode;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppProtocolHub  extends XmppBasicProtolHub  implements RemoteBuddyListener ,XmppOnLineListener {
	private HashMap<String, XmppProtocolHandler> handlerMap = new HashMap<String, XmppProtocolHandler>();
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile XmppProtocolHub sSingleton = null;
	private DeviceNode mNode = null;
	private boolean mBOnLine = false;
	private String mSelfJid =null;    //show my jid for send packet wrap
	/**
	 * Replaced on each login and set to null on logout; worker threads read it once and keep their
	 * own copy, and the read loop compares against it to know when to stop.
	 */
	private volatile XmppSessionInfo session;
	/**
	 * Copy-on-write so sends can iterate while presence callbacks on other threads add or remove
	 * entries.
	 */
	private CopyOnWriteArrayList<JID> friends = new CopyOnWriteArrayList<RemoteBuddyStatusListener.JID>();
	
	public XmppProtocolHub() {
		// Because registration happens here, each new instance, including one made after
		// clearOldInstance, becomes the receiver of online status changes.
		P2PConnection.getInstance().setXmppOnLineListener(this);
	}
	
	public static XmppProtocolHub getInstance() {
		if (sSingleton == null) {
			synchronized (XmppProtocolHub.class) {
				if (sSingleton == null) {
					sSingleton = new XmppProtocolHub();
				}
			}
		}
		return sSingleton;
	}

	/**
	 * Resets the old instance's node and online flag and drops the singleton, so the next
	 * getInstance builds and registers a fresh hub.
	 */
	public static void clearOldInstance() {
		if (sSingleton != null) {
			if (sSingleton.mNode != null) {
				sSingleton.mNode = null;
				sSingleton.mBOnLine = false;
			}

			sSingleton = null;
		}
	}
	
	
	private void addJID(JID jid) {
		// Adds the JID only if no equal one is present, so repeated online notices for the same
		// buddy do not make sendData send to it twice.
		boolean bFind = false;
		for (JID jd : friends) {
			if (jd.equals(jid)) {
				bFind = true;
			}
		}
		
		if (!bFind) friends.add(jid);
	}
	
	private void removeJID(JID jid) {
		// Removes by equals; a JID that was never added leaves the list unchanged.
		boolean bFind = false;
		for (JID jd : friends) {
			if (jid.equals(jd)) {
				bFind = true;
			}
		}
		
		if (bFind) friends.remove(jid);
	}

	// send data by all online remote buddy except self node
	public void sendData(String module, String data) {
		// Nothing is sent while logged out; with buddies A and B plus the own jid in friends, two
		// send threads start, one for A and one for B.
		if (!mBOnLine) {
			ALog.i("is not on line ");
			return;
		}
		
		if (friends.size() > 0){
				for(int i = 0; i < friends.size(); i++) {
					String jid = friends.get(i).getWholeInfo();
					if(!jid.equals(mSelfJid)){
						 send(module, jid, data);
					}
				}
				
		  }
	}
	
	// send data by all online remote buddy
	public void sendDataToAll(String module, String data) {
		// Unlike sendData, this also sends to the own jid when it is in friends.
		if (!mBOnLine) {
			return;
		}
		
		synchronized (XmppProtocolHub.class) {
			for (JID jid : friends) {
				send(module, jid.getWholeInfo(), data);
			}
		}
	}
	
	//starte transfer packet from box to phone 
	void startProtocolThread(){
		// One loop per login; it ends once a logout or the next login replaces the session.
		Thread th = new Thread(new SessionRunnable());
		th.setName("XmppProtocolThread");
		th.start();
	}
	
	class SessionRunnable implements Runnable {
		/**
		 * Captured when the runnable is built, right after the login assigned the new session, so
		 * each loop is bound to exactly that session.
		 */
		private final XmppSessionInfo session = XmppProtocolHub.this.session;
		public void run() {
			// The check runs only between packets, so after a logout or a new login the loop ends
			// once its current read returns.
			while (XmppProtocolHub.this.session == session) {
				
				// A packet whose version field differs is dropped without dispatch, and the loop
				// goes straight to the next read.
				if(session.readProtocolPacket() == XmppSessionInfo.XMPP_SESSION_FAILED){
					continue;
				}
				String protocolModule =session.getProtocolModule();
				XmppProtocolHandler handler = null;
				// The handler is called outside the lock, so it may add or remove handlers itself
				// without blocking on handlerMap.
				synchronized (handlerMap) {
					handler = handlerMap.get(protocolModule);
				}
				if (handler != null) {
					handler.OnProtocolCome(session, session.getProtocolPacket());
				}else{
					ALog.i("the handler is : null");
				}
	
				session.forNextProtocolPacket();
			}

			ALog.i("the node is null ,please check is user loginned");
		}
	}
	
	//receive packet from box to phone 
	public synchronized void receive(){
			// Handles a single packet on the current session in a new thread that runs apart from
			// the read loop.
			xmpprecvThread  thserver = new xmpprecvThread();
			thserver.setName("XmppProtocolrecvServerThread");
			thserver.start();
	}
	
	class xmpprecvThread extends Thread{
		@Override
		public void run() {
			// Read once, so a logout during the run cannot set this thread's session to null.
			XmppSessionInfo session = XmppProtocolHub.this.session;
			if(session != null){
				session.readProtocolPacket();
			}else{
				ALog.i("session == null");
				return;
			}
			String protocolModule =session.getProtocolModule();
			ALog.i("before get module handler size :"+ handlerMap.size());
			XmppProtocolHandler handler = null;
				synchronized (handlerMap) {
					handler = handlerMap.get(protocolModule);
				}
			ALog.i("the the handler is : "+handler);
			  if (handler != null){
					 handler.OnProtocolCome(session, session.getProtocolPacket());
			  }
			    
			  else{
				    ALog.e("the handler is null ");
				  }
				
			session.forNextProtocolPacket();
		}
}
	
	
	
	/**
	 *  send Packet from phone to mybox
	 * @param jid is box jid  
	 * @param cmdAndData is real data  which is send to jid 
	 */
	private synchronized void send(String module,String jid,String cmdAndData){
		// Each call starts its own thread, so nothing orders two sends relative to each other.
		xmppsendThread thserver = new xmppsendThread(module,jid,cmdAndData);
		thserver.setName("XmppProtocolsendServerThread");
		thserver.start();
	} 
	class xmppsendThread extends Thread{
		private String mRemoteModule;
		private String  mRemoteJid ;
		private String  mRemotecmdAndData ;
		
		public xmppsendThread(String rmodule,String rjid ,String rcmdAndData){
			mRemoteModule = rmodule;
			mRemoteJid = rjid; 
			mRemotecmdAndData = rcmdAndData;
		}

		@Override
		public void run() {
			// The session is taken when the thread runs, not when send was called; if the user
			// logged out by then, the packet is only logged and dropped.
			XmppSessionInfo session = XmppProtocolHub.this.session;
			if(session!= null){
				session.sendProtocolPacket(mRemoteModule, mRemoteJid, mRemotecmdAndData);
			}else{
				ALog.i("session = null");
			}
		}
	 }
	
	public void addModuleHandler(String module, XmppProtocolHandler handler) {
		synchronized (handlerMap) {
			handlerMap.put(module, handler);
		}
	}
	
	public void removeModuleHandler(String module) {
		synchronized (handlerMap) {
			handlerMap.remove(module);
		}
	}

	/**
	 * JIDs without a resource are ignored and answer false; others are removed from friends and
	 * answer true.
	 */
	@Override
	public boolean buddyOffline(DeviceNode node, JID jid) {
		if (jid.resource() == null) {
			return false;
		}
		
		removeJID(jid);
		return true;
	}

	/**
	 * Only JIDs with a resource are tracked, so bare JIDs never become send targets.
	 */
	@Override
	public boolean buddyOnline(DeviceNode node, JID jid, String status) {
		if (jid.resource() == null) {
			return false;
		}
		
		addJID(jid);
		return true;
	}

	/**
	 * Subscription requests are only logged and answer false.
	 */
	@Override
	public boolean buddySub(DeviceNode node, JID jid) {
		ALog.i("buddy sub " + jid.resource());
		return false;
	}

	@Override
	public boolean buddyUnsub(DeviceNode node, JID jid) {
		ALog.i("buddy unsub " + jid.resource());
		return false;
	}

	/**
	 * A non-null node means login: the state is set before the new session, and the session before
	 * the loop starts, so the loop's captured session matches. A null node clears the session,
	 * which ends the running loop after its current read.
	 */
	@Override
	public void onXmppOnLineStatus(DeviceNode node, String mJid) {
	    if(node != null){
	    	mNode = node;
			mBOnLine = true;
			mSelfJid = mJid;
			session = new XmppSessionInfo(mNode,mSelfJid);
			startProtocolThread();
	  }else{
		mNode = null;
		mBOnLine = false;
		session = null;
	 }
	}

	
}
