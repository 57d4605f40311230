/*
 * Manages one connection per link type to a remote device and carries framed text packets over it.
 * connect() builds a SessionInfo and runs its connect step on a per-hub handler thread. On
 * success, a protocol thread reads packets in a loop and routes each body to the ProtocolHandler
 * registered for its module name. That thread also sends and answers heartbeats, and it tells the
 * SessionShutdownListener when the loop ends. send() frames outgoing data through the same
 * session, and disconnect() marks the session exited and waits for the protocol thread; the
 * session field is shared by these threads, and connect() accepts a new session only when none is
 * live.
 */
package com.galnovan.boxassistant;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.HashMap;

public class ProtocolHub {
	
	public final static long VERSION = 2000001;
	/**
	 * Static, so shared by every hub. It prefixes every outgoing packet, and each received header
	 * overwrites it with the peer's version; connect() sets it back for the new session.
	 */
	protected static String protocol_version = "v002.000.001";
	public final static long VERSION_2000000 = 2000000;
	
	/**
	 * Each packet starts with a header made of a 12-character version and a 6-character decimal
	 * length; the body counted by that length opens with a 12-character, space-padded module name.
	 */
	public final static int PROTOCOL_VERSION_LEN = 12;
	public final static int PROTOCOL_MODULE_LEN  = 12;
	public final static int PROTOCOL_LENGTH_LEN  = 6;
	
	public static int PROTOCOL_LINK_TYPE_STB = 1;
	public static int PROTOCOL_LINK_TYPE_MONITOR = 2;
	
	/**
	 * One hub per link type, created on first request; this class never removes entries.
	 */
	public static SparseArray<ProtocolHub> hubs = new SparseArray<ProtocolHub>();

	/**
	 * Keyed by trimmed module name, since getProtocolModule trims; guarded by its own lock because
	 * the protocol thread reads it while callers register handlers.
	 */
	HashMap<String, ProtocolHandler> handlerMap = new HashMap<String, ProtocolHandler>();
	SessionShutdownListener shutdownListener;
	/**
	 * Single-threaded handler created on the first connect; connect attempts and queued session
	 * term() calls run on it in post order.
	 */
	Handler connHandler;
	SessionInfo session;
	
	/**
	 * Same as getInstance(PROTOCOL_LINK_TYPE_STB).
	 */
	public synchronized static ProtocolHub getInstance() {
		ProtocolHub hub = hubs.get(PROTOCOL_LINK_TYPE_STB);
		
		if (hub == null) {
			hub = new ProtocolHub();
			hubs.put(PROTOCOL_LINK_TYPE_STB, hub);
		}
		
		return hub;
	}
	
	/**
	 * Returns null for any type other than the two link types.
	 */
	public synchronized static ProtocolHub getInstance(int type) {
		if (type != PROTOCOL_LINK_TYPE_STB && type != PROTOCOL_LINK_TYPE_MONITOR) {
			return null;
		}
		
		ProtocolHub hub = hubs.get(type);
		
		if (hub == null) {
			hub = new ProtocolHub();
			hubs.put(type, hub);
		}
		
		return hub;
	}
	
	public interface ConnectListener {
		//progress of the connect attempt
		void OnProgress(RemotePeerDevice remoteDevice, int progressCode);
		void OnConnectFinish(int code);
	}
	
	/**
	 * Set by startProtocolThread and cleared by disconnect, which joins it.
	 */
	Thread protocolThread;
	
	/**
	 * Does nothing unless a live session and the connect thread exist.
	 */
	public void disconnect() {
		Thread pthread = null;
		
		synchronized(this) {
			ALog.i("ProtocolHub", "disconnect session=" + session + ", connHandler=" + connHandler);
			if (connHandler == null || session == null || session.exited())
				return;
			
			// Marks the session exited and queues its term() on the connect thread.
			session.cleanUp(connHandler);
			pthread = protocolThread;
			protocolThread = null;
		}
		// The join runs outside the lock, so other synchronized hub calls are not held up while
		// the protocol thread finishes.
		if (pthread != null) {
			try{
				pthread.join();
			} catch(Exception e) {
				ALog.i("ProtocolHub", "disconnect e=" + e);
			}
		}
		
		ALog.i("ProtocolHub", "disconnected, session=" + session);
	}
	
	public interface SessionShutdownListener {
		void sessionShutdown(int code);		
	}
	
	/**
	 * Posted when SessionInfo.create returns null, so the listener still gets a result, on the
	 * connect thread.
	 */
	class ConnectFailRunnable implements Runnable {
		ConnectListener listener;
		
		public ConnectFailRunnable(ConnectListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.OnConnectFinish(SessionInfo.CONNECT_UNKNOWN_REASON);
		}
		
	}
	
	/**
	 * Runs one connect attempt on the connect thread and relays progress events to the caller's
	 * listener.
	 */
	class ConnectRunnable implements Runnable, ConnectProgressListener {
		ConnectListener listener;
		SessionInfo connectingSession;
		
		public ConnectRunnable(ConnectListener listener, SessionInfo connectingSession) {
			this.listener = listener;
			this.connectingSession = connectingSession;
		}

		@Override
		public void run() {
			int ret;

			connectingSession.setConnectProgressListener(this);
			ALog.i("ProtocolHub", "connectingSession.connect session=" + connectingSession);
			ret = connectingSession.connect();
			ALog.i("ProtocolHub", "connectingSession.connect ret=" +  ret);
			
			RemotePeerDevice remoteDevice = connectingSession.remoteDevice();
			if (remoteDevice.userObj instanceof BoxInfo) {
				BoxInfo box = (BoxInfo)remoteDevice.userObj;
				//maciplist failed, try to connect by coordinatior
				if (ret != SessionInfo.CONNECT_SUCCESS && box.maciplist != null && (connectingSession instanceof LanSessionInfo)) {
					// The LAN attempt built from the box's mac/IP list failed. This session and
					// the list are dropped, then connect() is called again; because this session
					// is now exited, the retry is accepted and is posted behind this runnable. The
					// listener hears only the retry's result.
					connectingSession.cleanUp(connHandler);
					box.maciplist = null;
					connect(remoteDevice, listener);
					return;
				}
			}
		
			// A session that exited or was replaced meanwhile reports a failure.
			if (connectingSession != session || connectingSession.exited())
				ret = SessionInfo.CONNECT_UNKNOWN_REASON;
			// The result is reported before the protocol thread starts reading.
			listener.OnConnectFinish(ret);

			if (ret == SessionInfo.CONNECT_SUCCESS) {
				startProtocolThread(connectingSession);
			} else {
				connectingSession.cleanUp(connHandler);
			}
		}

		@Override
		public void onConnectProgress(RemotePeerDevice remoteDevice, int code) {
			listener.OnProgress(remoteDevice, code);
		}
	}
	
	/**
	 * Rejected while a live session exists; a null listener is also ignored.
	 */
	public synchronized void connect(RemotePeerDevice remoteDevice, ConnectListener listener) {
		SessionInfo sessionTmp;

		if (session != null && !session.exited()) {
			ALog.i("ProtocolHub", "connect failed, already connect session="+session);
			return;
		}
		
		if (listener == null)
			return;
		
		if (connHandler == null) {
			HandlerThread connThread = new HandlerThread("ProtocolHub.connect");
			connThread.start();
			connHandler = new Handler(connThread.getLooper());
		}
				
		sessionTmp = SessionInfo.create(remoteDevice, this);
		// Assigned before the attempt is posted. A concurrent connect() then sees a live session
		// and returns, and ConnectRunnable can tell if it was replaced.
		session = sessionTmp;
		if (sessionTmp != null) {
			// Each new session starts at the current version; a LAN box with neither boxShortNum
			// nor maciplist gets the older v001.000.000 header.
			protocol_version = "v002.000.001";
			if (sessionTmp instanceof LanSessionInfo) {
				//是否连接1.0.0老box
				Object userObj = remoteDevice.userObj;
				if (userObj instanceof BoxInfo) {
					BoxInfo box = (BoxInfo)userObj;
					if (box.boxShortNum == null && box.maciplist == null) {
						protocol_version = "v001.000.000";
					}
				}
			}
			ALog.i("ProtocolHub", "connecting session=" + sessionTmp);
			connHandler.post(new ConnectRunnable(listener, session));
		} else {
			connHandler.post(new ConnectFailRunnable(listener));
		}		
	}
	
	public synchronized void setSessionShutdownListener(SessionShutdownListener slistener) {
		shutdownListener = slistener;
	}
	
	/**
	 * Null when there is no live session or when the peer's userObj is not a BoxInfo.
	 */
	public BoxInfo getBoxInfo() {
		BoxInfo boxInfo = null;
		
		if (session == null || session.exited())
			return null;
		
		RemotePeerDevice remoteDevice = session.remoteDevice();
		if (remoteDevice != null) {
			if (remoteDevice.userObj instanceof BoxInfo)
				boxInfo = (BoxInfo)remoteDevice.userObj;
		}
		
		return boxInfo;
	}
	
	public SessionInfo getSessionInfo() {
		return this.session;
	}
	
	public RemotePeerDevice getRemoteDevice() {
		if (session == null || session.exited())
			return null;
		
		return session.remoteDevice();
	}
	
	public void setModuleHandler(String moduleName, ProtocolHandler handler) {
		synchronized(handlerMap) {
			handlerMap.put(moduleName, handler);
		}
	}
	
	public void removeModuleHandler(String moduleName) {
		synchronized(handlerMap) {
			handlerMap.remove(moduleName);
		}
	}
	
	/**
	 * Pads the module to exactly 12 characters, e.g. "video" plus 7 spaces. Longer names are
	 * logged and dropped, as is any call made without a session.
	 */
	public synchronized void send(String module, String protocolData) {
		String newModule;
		int modlen = module.length();
		
		if (modlen > PROTOCOL_MODULE_LEN) {
			ALog.i("Protocol", "module=" + module + ", more than 12 bytes.");
			return;
		}
		
		String seperator = " ";
		if (session == null)
			return;
		if (modlen < PROTOCOL_MODULE_LEN) {
			
			//补齐到12个字节，不足的用空格填充
			newModule = String.format("%s%" + (PROTOCOL_MODULE_LEN-modlen) + "s", module, seperator);
		} else
			newModule = module;
		
		session.sendProtocolPacket(newModule, protocolData);
	}
	
	/**
	 * Write failures are only logged; the read loop decides when the session is dead.
	 */
	void sendHeartbeat(byte[] heartbeat_request_bytes) {
		// send data
		try {
			session.write(heartbeat_request_bytes);
		} catch (Exception e) {

			ALog.i("ProtocolHub", "sendHeartbeat: " + e);
		}
	}

	/**
	 * Called on the connect thread after a successful connect; refuses a session that was replaced
	 * or has already exited.
	 */
	boolean startProtocolThread(final SessionInfo connectingSession) {
		
		if (session != connectingSession || session.exited())
			return false;

		protocolThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int status;

				int timeout_cnt = 0;
				setModuleHandler("heartbeat", new HeartBeatHandler());
				// The length field 000019 is the 12-character "heartbeat   " module plus the
				// 7-character "request"; the bytes are built once, with the version in effect when
				// the thread starts.
				String heartbeat_request = ProtocolHub.protocol_version + "000019" + "heartbeat   " + "request";
				byte[] heartbeat_request_bytes = heartbeat_request.getBytes();
				
				loop :
				for (; ; ) {
					status = session.readProtocolPacket();
					
					switch (status) {
					case SessionInfo.SESSION_BREAKDOWN:
						session.cleanUp(connHandler);
						break loop;
					case SessionInfo.SESSION_CONTINUE:
					case SessionInfo.SESSION_HEADER_OK:
						// Any progress, even a partial header, clears the timeout count.
						timeout_cnt = 0;
						break;
					case SessionInfo.SESSION_APACKET_OK:
						timeout_cnt = 0;
						
						String module = session.getProtocolModule();
						ProtocolHandler handler;
						synchronized(handlerMap) {
							handler = handlerMap.get(module);	
						} 
						if (handler != null) {
							String protocol = session.getProtocolPacket();
							handler.OnProtocolCome(protocol);
						} else
							ALog.i("ProtocolHub", "no handler for module: " + module +  "#END");
						
						// Resets the reader for the next header. It must come after the handler
						// call, because the module and body are read from the session's shared
						// buffer.
						session.forNextProtocolPacket();
						break;
					case SessionInfo.SESSION_PROTOCOL_ERROR:
						session.cleanUp(connHandler);
						break loop;
					case SessionInfo.SESSION_TIMEOUT:
						// Each of the first three consecutive timeouts sends a heartbeat request;
						// a fourth in a row, with no data in between, ends the session.
						if (timeout_cnt != 3) {
							timeout_cnt++;
							sendHeartbeat(heartbeat_request_bytes);
						} else {
							session.cleanUp(connHandler);
							break loop;
						}
						break;
					}
				}

				ALog.i("ProtocolHub", "ProtocolThread exited status=" +  status + ", timeout_cnt=" + timeout_cnt + ", session=" + session);
				// Runs on the protocol thread and passes on the exit status: 0 for timeout, 1 for
				// breakdown, 2 for protocol error.
				if (shutdownListener != null)
					shutdownListener.sessionShutdown(status);
			}
		});
		protocolThread.setName("ProtocolThread");
		protocolThread.start();
		
		return true;
	}
	
	/**
	 * Answers heartbeat requests from the peer. The reply length 000017 is the 12-character module
	 * plus "reply", and the reply bytes use the protocol version current when the handler was
	 * created.
	 */
	class HeartBeatHandler implements ProtocolHandler {
		String heartbeat_reply = ProtocolHub.protocol_version + "000017" + "heartbeat   " + "reply";
		byte[] heartbeat_reply_bytes = heartbeat_reply.getBytes();

		@Override
		public void OnProtocolCome(String protocolData) {

			boolean request = protocolData.startsWith("request");
			if (request) {
				sendHeartbeat(heartbeat_reply_bytes);
			}
		}
	}
}
