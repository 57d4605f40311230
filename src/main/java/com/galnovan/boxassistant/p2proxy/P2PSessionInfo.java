/*
 * Runs one session with a remote peer over P2P. connect negotiates an ICE session with retries and
 * a forced-TURN fallback, opens a command channel that read and write use, syncs basic info, and
 * then listens for data channels on the same session. An accept thread replaces the current data
 * channel with each new one. A data thread forwards what it receives to a local UDP port, watched
 * by a speed monitor. term undoes this in reverse, and exited() checks let connect abandon its
 * work midway.
 */
package com.galnovan.boxassistant.p2proxy;

import android.util.Log;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ConnectProgressListener;
import com.galnovan.boxassistant.RemotePeerDevice;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.net.MyDatagramSocket;
import com.galnovan.p2p.DeviceNode;
import com.galnovan.p2p.IceNegoHelper;
import com.galnovan.p2p.IceSession;
import com.galnovan.p2p.TxRudp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PSessionInfo extends SessionInfo implements
		P2PChannelMonitorListener {

	private final boolean debug = false;
	private RemotePeerDevice remotePeer;
	private IceSession icesession;
	private TxRudp cmdChannel;
	private TxRudp dataChannel;

	/**
	 * Receive buffer for the command channel; read grows it on demand.
	 */
	private byte[] buffer;
	private MyDatagramSocket udp;
	private Thread dataThread;

	/**
	 * Listening endpoint on the session's channel 2; accept pulls new data channels from it until
	 * term destroys it.
	 */
	private TxRudp dataSrv;

	private Thread acceptThread;
	private ConnectProgressListener progressListener;

	private P2PChannelMonitor monitor;

	public P2PSessionInfo(RemotePeerDevice remotePeer) {
		this.remotePeer = remotePeer;
		buffer = new byte[4096];
	}

	/**
	 * @throws Exception
	 */
	@Override
	protected int read(byte[] data, int offset, int len) throws Exception {
		// A request for 8000 bytes replaces the 4096-byte buffer with an 8000-byte one that is
		// kept for later reads; requests over 102400 bytes throw instead.
		if (len > buffer.length) {
			if (len > 102400) {
				throw new Exception("P2PSessionInfo recv len=" + len
						+ ", is too large");
			}
			buffer = new byte[len];
		}
		// recv2 gets 30000 as its timeout argument; -2 becomes a SocketTimeoutException so callers
		// can tell a timeout from other negative errors.
		int ret = cmdChannel.recv2(buffer, len, 0, 30000);
		if (ret == -2) {
			throw new SocketTimeoutException("TxRudp(cmd) recv timeout");
		} else if (ret < 0) {
			throw new Exception("TxRudp(cmd) recv error ret=" + ret);
		}
		System.arraycopy(buffer, 0, data, offset, ret);
		return ret;
	}

	@Override
	protected void write(byte[] data) throws Exception {
		// Sends the whole array in one call; the value returned by send is not used.
		cmdChannel.send(data, data.length, 0);
	}

	protected void displayRemoteSendFileData(byte[] data) {
		String sendInfo = new String(data);
		// Layout read here: an 18-character prefix, a 12-character module name padded with spaces,
		// then the command data; only the MEDIASHARE module is handled.
		String subInfo = sendInfo.substring(18, sendInfo.length());

		String module = subInfo.substring(0, 12).trim();
		String cmdAndData = subInfo.substring(12, subInfo.length());
		ALog.i("--------------------cmdAndDAta is :" + cmdAndData);
		if (module.equalsIgnoreCase("MEDIASHARE")) {
			try {
				JSONObject jso = new JSONObject(cmdAndData);
				Iterator<String> iterator = jso.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (key.equals("set_next_avtransport_url")) {
						String url = jso.getString(key);
						// The path is everything after :9002 in the URL; a URL ending in
						// :9002/sdcard/a.jpg yields /sdcard/a.jpg.
						String path = url.substring(
								url.indexOf(":9002") + 5, url.length());
						String type = jso.getString("type");
						ALog.i("the path is :" + path);
						// Only entries whose type contains image are queued for sending, and the
						// loop stops at the first set_next_avtransport_url key either way; a
						// missing type key throws JSONException, caught below.
						if (type != null && type.contains("image")) {
							P2PFileSendManager.getInstance().sendData(path);
						}
						break;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void term() {
		// Destroying dataSrv and nulling it first lets the accept loop see dataSrv == null after
		// accept2 returns and leave, so the join below can finish.
		if (dataSrv != null) {
			dataSrv.destroyWrapper();
			dataSrv = null;
		}

		if (acceptThread != null) {
			try {
				acceptThread.interrupt();
				acceptThread.join();
			} catch (Exception e) {
				ALog.i("P2PSessionInfo", "term e=" + e);
			}
		}
		// Data channel, command channel and ICE session are then released in the reverse of the
		// order connect built them.
		destroyOldDataChannel();
		if (cmdChannel != null) {
			cmdChannel.destroyWrapper();
			cmdChannel = null;
		}
		if (icesession != null) {
			icesession.term();
			icesession = null;
		}
	}

	@Override
	protected int connect() {
		P2PConnection p2p = P2PConnection.getInstance();
		DeviceNode myNode = p2p.myDeviceNode();
		// The local XMPP node must be online, and the peer's jid must be set and reported online,
		// before any ICE work starts.
		if (myNode == null || myNode.isOnline() != 1) {
			ALog.i("P2PSessionInfo", "connect failed, myNode=" + myNode);
			return CONNECT_UNKNOWN_REASON;
		}
		if (remotePeer.jid == null || remotePeer.jid.equals("")) {
			ALog.i("P2PSessionInfo", "connect failed, box.jid=" + remotePeer.jid);
			return CONNECT_UNKNOWN_REASON;
		}
		ALog.i("P2PSessionInfo", "connecting to jid=" + remotePeer.jid
				+ ", progressListener=" + progressListener);

		if (myNode.isBuddyOnline(remotePeer.jid) != 1) {
			ALog.i("P2PSessionInfo", "connect failed, box.jid=" + remotePeer.jid
					+ ", not online");
			return CONNECT_UNKNOWN_REASON;
		}
		if (exited()) {
			return CONNECT_UNKNOWN_REASON;
		}
		if (progressListener != null) {
			progressListener.onConnectProgress(remotePeer, 0);
		}
		IceNegoHelper iceHelper = new IceNegoHelper();
		// Three attempts use the detected NAT type; after the third failure the counter drops back
		// to 2 and one last attempt forces TURN, so at most four attempts run, reporting progress
		// 20, 30, 40 and 40 again.
		int iceConnectFailCount = 0;
		icesession = null;
		boolean forceUseTurnServer = false;
		while (iceConnectFailCount < 3) {
			int natype = NatDetector.getInstance().getNatType();
			if (forceUseTurnServer) {
				natype = 6; // set as symmetry to force using turn server
			}
			int usingTurn = iceHelper.isTurnNeeded(natype);
			if (progressListener != null) {
				progressListener.onConnectProgress(remotePeer,
						(10 + ((iceConnectFailCount + 1) * 10)));
			}
			icesession = iceHelper.connect(
					myNode, remotePeer.jid, 1, usingTurn, p2p.user(), p2p.pass());
			// natType is overwritten on every attempt, so after the loop it holds the value from
			// the last one.
			natType = iceHelper.getType(natype);
			// exited() is checked after each blocking step; a session made just before the exit is
			// terminated so it is not left open.
			if (exited()) {
				if (icesession != null) {
					icesession.term();
				}
				return CONNECT_UNKNOWN_REASON;
			}
			if (icesession != null) {
				break;
			}
			iceConnectFailCount++;
			if (iceConnectFailCount == 3) {
				if (forceUseTurnServer) {
					break;
				}
				forceUseTurnServer = true;
				iceConnectFailCount--;
			}
		}
		if (icesession == null) {
			ALog.i("P2PSessionInfo", "iceHelper connect failed, peer="
					+ remotePeer.jid);
			return CONNECT_NET_UNREACHABLE;
		}
		if (progressListener != null) {
			progressListener.onConnectProgress(remotePeer, 60);
		}
		TxRudp rudp = new TxRudp();
		// Channel 1 on the session carries commands and backs read and write; each failure path
		// below tears down what was made so far and nulls the fields, so a later term does not
		// release them again.
		cmdChannel = rudp.create(icesession, 1, "cmd");
		if (cmdChannel == null) {
			icesession.term();
			icesession = null;
			ALog.i("P2PSessionInfo", "connect failed, create cmdChannel failed");
			return CONNECT_UNKNOWN_REASON;
		}
		int ret = cmdChannel.connect();
		if (exited()) {
			// -100 only marks an exit during connect, sending it down the same cleanup path as a
			// connect failure.
			ret = -100;
		}
		if (ret != 0) {
			cmdChannel.destroyWrapper();
			icesession.term();
			cmdChannel = null;
			icesession = null;
			ALog.i("P2PSessionInfo", "connect failed, cmdChannel connect failed, ret=" + ret);
			return CONNECT_NET_UNREACHABLE;
		}
		if (progressListener != null) {
			progressListener.onConnectProgress(remotePeer, 70);
		}
		// A failed sync or an exit at this point releases the command channel and session.
		if (basicInfoSync() == false || exited()) {
			if (cmdChannel != null) {
				cmdChannel.destroyWrapper();
			}
			if (icesession != null) {
				icesession.term();
			}
			cmdChannel = null;
			icesession = null;
			ALog.i("P2PSessionInfo", "connect failed, basicInfoSync failed");
			return CONNECT_UNKNOWN_REASON;
		}
		if (progressListener != null) {
			progressListener.onConnectProgress(remotePeer, 80);
		}
		dataSrv = new TxRudp();
		if (dataSrv.createAndListen(icesession, 2,
				"data") == null) {
			dataSrv = null;
			cmdChannel.destroyWrapper();
			cmdChannel = null;
			icesession.term();
			icesession = null;
			ALog.i("P2PSessionInfo", "connect failed, createAndListen data channel failed");
			return CONNECT_UNKNOWN_REASON;
		}
		// Accepting runs on its own thread so connect can return; an exception there only ends
		// that thread.
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					accept();
				} catch (Exception e) {
					ALog.i("P2PSessionInfo", "acceptThread e=" + e);
				}
			}
		});
		acceptThread.start();
		// Once the accept thread is running, an exit is handled by term, which also destroys
		// dataSrv and joins the accept thread.
		if (exited()) {
			term();
			return CONNECT_UNKNOWN_REASON;
		}
		if (progressListener != null) {
			progressListener.onConnectProgress(remotePeer, 100);
		}
		return CONNECT_SUCCESS;
	}

	private void accept() throws Exception {
		// Loops while the session exists, waiting on accept2 with 5 * 1000; each new channel
		// replaces the current one, so only one data channel is forwarded at a time.
		while (icesession != null) {
			TxRudp newDataChannel = dataSrv.accept2(5 * 1000);
			if (dataSrv == null) {
				break;
			}
			if (newDataChannel != null) {
				ALog.i("P2PSessionInfo", "destroyOldDataChannel");
				destroyOldDataChannel();
				ALog.i("P2PSessionInfo", "createDataThread");
				createDataThread(newDataChannel);
			}
		}
	}

	/**
	 * The monitor watches the new channel against the 10240 bound and reports to this session
	 * through lowSpeed; the thread forwards data until the channel ends, then closes the UDP
	 * socket and releases the channel and monitor.
	 */
	private void createDataThread(TxRudp newDataChannel) {
		dataChannel = newDataChannel;
		dataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					forwardData();
				} catch (Exception e) {
					ALog.i("P2PSessionInfo", "dataThread e=" + e);
				} finally {
					if (udp != null) {
						try {
							udp.close();
						} catch (Exception e) {
						}
					}
					stopDataChannel();
				}
			}
		});
		monitor = new P2PChannelMonitor(dataChannel, this, 10240 /*
																 * 80kb/s
																 * lowest bound
																 */);
		monitor.startMonitor();
		dataThread.start();
	}

	private void destroyOldDataChannel2() {
		if (monitor != null) {
			monitor.setP2PChannel(null);
		}
		if (dataChannel != null) {
			dataChannel.destroyWrapper();
			dataChannel = null;
		}
		if (dataThread != null) {
			try {
				dataThread.interrupt();
				dataThread.join();
				dataThread = null;
			} catch (Exception e) {
				ALog.i("P2PSessionInfo", "destroyOldDataChannel e=" + e);
			}
		}
	}

	// The data thread's end and destroyOldDataChannel both release the monitor and channel,
	// under the session's lock.
	private synchronized void stopDataChannel() {
		// Both fields are nulled, so when the data thread's finally and destroyOldDataChannel both
		// call this, the second call does nothing.
		if (monitor != null) {
			monitor.stopMonitor();
			monitor = null;
		}
		if (dataChannel != null) {
			dataChannel.destroyWrapper();
			dataChannel = null;
		}
	}

	private void destroyOldDataChannel() {
		stopDataChannel();
		// Interrupting and joining after stopDataChannel waits for the old forwarding thread to
		// finish before a new one is created.
		if (dataThread != null) {
			try {
				dataThread.interrupt();
				dataThread.join();
				dataThread = null;
			} catch (Exception e) {
				ALog.i("P2PSessionInfo", "destroyOldDataChannel e=" + e);
			}
		}
	}

	@Override
	public RemotePeerDevice remoteDevice() {
		return remotePeer;
	}

	private void forwardData() throws Exception {
		// Binds a loopback socket starting at 9000, moving to the next port when one is in use and
		// throwing SocketException on reaching 9100; if 9000 is busy and 9001 is free, the socket
		// binds to 9001.
		int udpPort = 9000;
		while (true) {
			try {
				udp = new MyDatagramSocket(new InetSocketAddress(
						InetAddress.getByName("127.0.0.1"), udpPort));
				udpPort++;
			} catch (SocketException e) {
				udpPort++;
				if (udpPort < 9100) {
					continue;
				}
			}
			if (udpPort >= 9100) {
				throw new SocketException("P2PSessionInfo, udp bind failed");
			}
			break;
		}
		byte[] buffer = new byte[1316];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		InetSocketAddress sockaddr = new InetSocketAddress(
				InetAddress.getByName("127.0.0.1"), 8765);
		while (true) {
			// Only -1 ends forwarding; other negative returns, such as a timeout after the 6000
			// wait, loop and poll again, and a return of 0 is skipped.
			int ret = dataChannel.recv2(buffer, buffer.length, 0, 6000);
			if (ret == -1) {
				ALog.i("P2PSessionInfo", "dataChannel recv2 ret=" + ret);
				break;
			} else if (ret > 0) {
				packet.setSocketAddress(sockaddr);
				packet.setData(buffer, 0, ret);
				udp.send(packet);
			}
		}
	}

	@Override
	protected void setConnectProgressListener(ConnectProgressListener listener) {
		progressListener = listener;
	}

	@Override
	public void lowSpeed(P2PChannelMonitor monitor, TxRudp dataChannel) {
		Log.i("P2PSessionInfo", "dataChannel low speed");
	}
}
