/*
 * Runs a session with a box over a direct TCP connection on the local network. connect opens the
 * socket with retries and runs the inherited basicInfoSync handshake. read and write then pass
 * bytes straight through the socket streams, optionally logging them, and term closes everything.
 * On success the box is marked as reached locally and its address is updated.
 */
package com.galnovan.boxassistant;

import com.galnovan.boxassistant.net.MyDatagramSocket;
import com.galnovan.boxassistant.net.MySocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class LanSessionInfo extends SessionInfo {
	private MySocket socket;
	private InputStream in;
	private OutputStream out;
	private BoxInfo box;
	private InetSocketAddress sockAddr;
	private boolean debug = false;

	/**
	 * Without an explicit address, connect builds one from the box's boxAddr and cmdPort.
	 */
	public LanSessionInfo(BoxInfo box) {
		this.box = box;
		sockAddr = null;
	}
	public LanSessionInfo(BoxInfo box, InetSocketAddress sockAddr) {
		this.box = box;
		this.sockAddr = sockAddr;
	}
	@Override
	public RemotePeerDevice remoteDevice() {
		return box == null ? null : box.rpd;
	}

	@Override
	protected int connect() {
		boolean ret = false;
		if (sockAddr == null)
			sockAddr = new InetSocketAddress(box.boxAddr, box.cmdPort);
		int trycnt = 0;
		int maxcnt;
		// Allows seven attempts instead of three when the box carries a maciplist.
		if (box.maciplist != null)
			maxcnt = 7;
		else
			maxcnt = 3;
		Exception e;
		// Stops after maxcnt attempts, on the first successful handshake, or as soon as exited()
		// reports that the session is ending.
		for (; trycnt < maxcnt && ret == false && !exited(); trycnt++) {
			try {
				socket = new MySocket();
				// Reads block for at most 10 seconds, while establishing the connection is limited
				// to 1.2 seconds.
				socket.setSoTimeout(10000);
				socket.connect(sockAddr, 1200);
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				ret = basicInfoSync();
			} catch (Exception e1) {
				e = e1;	
				ALog.i("LanSessionInfo", "connect failed, exception=" + e);
				try {
					socket.close();
				} catch (Exception e2) {
				}
				// After a failed attempt, a 100-byte UDP datagram is sent to the same address and
				// port before the next try.
				trySendSomeData();
			}	
		}
		if (!ret) {
			term();
			try {
				cleanUp(null);
			} catch (Exception e2) {
			}
			ALog.i("LanSessionInfo", "connect failed");
		}else{
			// Success clears maciplist and records that the box was reached locally, at the
			// address actually connected.
			box.maciplist = null;
			box.stbFrom = BoxInfo.STB_FROM_LOCAL;
			box.boxAddr = sockAddr.getAddress();
		}
		// 0 means connected; 0xff means every attempt failed.
		return ret ? 0 : 0xff;
	}
	private void trySendSomeData() {
		DatagramPacket packet;
		byte[] buf = new byte[100];
		packet = new DatagramPacket(buf, buf.length);
		MyDatagramSocket us = null;
		try {
			us = new MyDatagramSocket();
			packet.setSocketAddress(sockAddr);
			us.send(packet);
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		if(us != null)
			us.close();
	}
	@Override
	protected int read(byte[] data, int offset, int len) throws Exception {
		// Returns the stream's count, which is -1 at end of stream; debug logging decodes only the
		// bytes actually read.
		int ret = in.read(data, offset,len);
		if(ret > 0 && debug){
			String str = new String(data,offset, ret);
			ALog.i("debug","read=" + str);
		}
		return ret;
	}
	@Override
	protected void write(byte[] data) throws Exception {
		if(debug){
			String str = new String(data);
			ALog.i("debug","write=" + str);
		}
		out.write(data);
	}
	@Override
	protected void term() {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		// Runs even when no socket was ever created; the resulting exception is swallowed like the
		// close errors above.
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * LAN connections report no progress, so the listener is ignored.
	 */
	@Override
	protected void setConnectProgressListener(ConnectProgressListener listener) {
	}
}
