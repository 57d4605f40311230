/*
 * Base for a transport session to a remote device, holding the framing and setup shared by its LAN
 * and P2P subclasses. create() picks the subclass from the peer's BoxInfo and the phone's Wi-Fi
 * network. Subclasses supply connect, read, write and term. readProtocolPacket turns raw reads
 * into header and body steps in one reusable buffer; getProtocolModule and getProtocolPacket read
 * from that buffer, and forNextProtocolPacket resets it. cleanUp marks the session exited once and
 * may queue term() on a handler.
 */
package com.galnovan.boxassistant;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.galnovan.boxassistant.p2proxy.P2PSessionInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public abstract class SessionInfo {
	/**
	 * Status codes returned by readProtocolPacket; the hub's read loop and basicInfoSync switch on
	 * them.
	 */
	public final static int SESSION_APACKET_OK = 4;	
	public final static int SESSION_HEADER_OK = 3;
	public final static int SESSION_CONTINUE = 5;
	public final static int SESSION_PROTOCOL_ERROR = 2;
	public final static int SESSION_BREAKDOWN = 1;
	public final static int SESSION_TIMEOUT = 0;

	public final static int CONNECT_UNKNOWN_REASON = 255;
	
	public final static int CONNECT_SUCCESS = 0;
	public final static int CONNECT_TURN_NOT_SUPPORT = 1;
	public final static int CONNECT_NET_UNREACHABLE = 2;
	
	protected int natType;
	
	protected ProtocolHub protocolHub;
	/**
	 * Set once by cleanUp and never cleared; guarded by the instance lock.
	 */
	private boolean exited = false;
	
	//for read
	private byte[] buffer = new byte[4096];
	/**
	 * Reader state: buffer holds the current header or body, readed and offset count the bytes
	 * received for it, wantlen is the bytes still missing, and bHeader tells which part is being
	 * read.
	 */
	private int readed = 0;
	private int offset = 0;
	private int wantlen = HEADER_LEN;
	private static final int HEADER_LEN = ProtocolHub.PROTOCOL_VERSION_LEN + ProtocolHub.PROTOCOL_LENGTH_LEN;
	
	private boolean bHeader = true;
	
	abstract protected int connect();
	abstract protected void setConnectProgressListener(ConnectProgressListener connectProgressListener);
	protected abstract void term();
	protected abstract void write(byte[] data) throws Exception;
	protected abstract int read(byte[] buf, int offset, int len) throws Exception;
	public abstract RemotePeerDevice remoteDevice();
	
	/**
	 * A local BoxInfo gets a LAN session. A P2P box gets a LAN session when its mac/IP list
	 * matches this network, and otherwise a P2P session. A non-BoxInfo peer gets P2P, and a
	 * BoxInfo with any other stbFrom yields null.
	 */
	protected static SessionInfo create(RemotePeerDevice remoteDevice, ProtocolHub protocolHub) {
		Object userObj;
		BoxInfo box;
		SessionInfo sessionTmp = null;
		
		userObj = remoteDevice.userObj;
		if (userObj instanceof BoxInfo) {
			box = (BoxInfo)userObj;
			if (box.stbFrom == BoxInfo.STB_FROM_LOCAL) {
				sessionTmp = new LanSessionInfo(box);
			} else if (box.stbFrom == BoxInfo.STB_FROM_P2P) {
				InetSocketAddress sockAddr;

				if (box.maciplist != null) {
					// Stores the phone's Wi-Fi address in the static field that selectBestIP
					// compares against; without Wi-Fi, the LAN path is skipped.
					myWifiIpAddr = getWifiIpAddr();
					if (myWifiIpAddr != null) {

						sockAddr = parse(box.maciplist);
						if (sockAddr != null) {
							sessionTmp = new LanSessionInfo(box, sockAddr);
						}
					}
				}
				
				if (sessionTmp == null)
					sessionTmp = new P2PSessionInfo(remoteDevice);
			}
		} else {
			sessionTmp = new P2PSessionInfo(remoteDevice);
		}
		
		if (sessionTmp != null) {
			sessionTmp.protocolHub = protocolHub;
			sessionTmp.natType = -1;
		}
			
		return sessionTmp;
	}
	
	public int getNatType() {
		return natType;
	}
	
	/**
	 * Sends the phone info, then reads until one full packet arrives or reading fails, and returns
	 * whether the peer accepted the connection.
	 */
	protected boolean basicInfoSync() {
		boolean ret = false;
		int status;
		boolean connected = false;
		
		InitialInfoSync infoSync = InitialInfoSync.getInstance();
		infoSync.reset();
		infoSync.sendPhoneInfo(this);
		
		loop :
			for (; ; ) {
				status = readProtocolPacket();

				// Partial reads (CONTINUE, HEADER_OK) keep looping; a full packet notes success
				// and falls through to the same exit as the failures.
				switch (status) {
				case SessionInfo.SESSION_APACKET_OK:
					connected = true;
				case SessionInfo.SESSION_BREAKDOWN:
				case SessionInfo.SESSION_TIMEOUT:
				case SessionInfo.SESSION_PROTOCOL_ERROR:
					break loop;
				}
			}

		if (!connected) {
			// Passing null only marks the session exited; no term() is queued.
			cleanUp(null);
		} else {
			String module;
			String protocol;

			ret = true;
			module = getProtocolModule();
			protocol = getProtocolPacket();
			forNextProtocolPacket();

			// A deny packet fails the sync. A connection packet decides the result only for
			// BoxInfo peers, and any other module counts as success.
			if (module.equals("connectdeny")) {				
				infoSync.parseDenyPacket(protocol);
				cleanUp(null);
				ret = false;
			} else if (module.equals("connection")) {
				if (remoteDevice().userObj instanceof BoxInfo)
					ret = infoSync.parsePacket(protocol);
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads up to wantlen bytes and advances a two-step state machine. For example, a header of
	 * v002.000.001 plus "    19" sets wantlen to 19 and returns SESSION_HEADER_OK; later calls
	 * return SESSION_CONTINUE until all 19 body bytes arrive, then SESSION_APACKET_OK. A socket
	 * timeout, or an exception whose message contains ETIMEDOUT, returns SESSION_TIMEOUT. Any
	 * other exception or a negative count returns SESSION_BREAKDOWN.
	 */
	protected int readProtocolPacket() {
		int len = -1;
		int status = SESSION_TIMEOUT;
		
		try {
			len = read(buffer, offset, wantlen);
		} catch (SocketTimeoutException e) {
			return status;
		} catch (Exception e) {
			e.printStackTrace();
			String errInfo = e.getMessage();
			if (errInfo != null && errInfo.indexOf("ETIMEDOUT") >= 0) {
				return status;
			}
		}
		
		if (len < 0) {
			ALog.i("SessionInfo", "alen = " + len + ", session breakdown");
			return SESSION_BREAKDOWN;
		}
		
		readed += len;
		offset += len;
		wantlen -= len;
		
		if (wantlen == 0) {
			if (bHeader) {
				ProtocolHub.protocol_version = new String(buffer, 0, ProtocolHub.PROTOCOL_VERSION_LEN);
				String str_len = new String(buffer, ProtocolHub.PROTOCOL_VERSION_LEN, ProtocolHub.PROTOCOL_LENGTH_LEN);
				try {
					wantlen = Integer.parseInt(str_len.trim());						
				} catch (Exception e) {
					ALog.i("ProtocolHub", "readProtocolPacket parseProtocolLen: " + e);
					return SESSION_PROTOCOL_ERROR;
				}
				// A body shorter than the 12-character module field is a protocol error, as is a
				// non-numeric length.
				if (wantlen < ProtocolHub.PROTOCOL_MODULE_LEN) {
					ALog.i("ProtocolHub", "readProtocolPacket invalid length: " + wantlen);
					return SESSION_PROTOCOL_ERROR;
				}
				// The buffer grows to fit a large body and never shrinks.
				if (wantlen > buffer.length)
					buffer = new byte[wantlen];
				// offset and readed restart, so the body overwrites the header from index 0.
				offset = 0;
				readed = 0;
				status = SESSION_HEADER_OK;
				bHeader = false;
			} else {
				status = SESSION_APACKET_OK;
				// wantlen is now 0, so forNextProtocolPacket must be called before the next read.
				bHeader = true;
			}
		} else {
			status = SESSION_CONTINUE;
		}
		
		return status;		
	}
	
	protected void forNextProtocolPacket() {
		readed = 0;
		offset = 0;
		wantlen = HEADER_LEN;
		bHeader = true;
	}
	
	protected String getProtocolModule() {
		String module = new String(buffer, 0, ProtocolHub.PROTOCOL_MODULE_LEN);
		return module.trim();
	}
	

	
	protected String getProtocolPacket() {
		// Returns the body after the 12-character module; readed is the body length, so a 19-byte
		// heartbeat body yields the 7-character "request".
		return new String(buffer, ProtocolHub.PROTOCOL_MODULE_LEN, readed - ProtocolHub.PROTOCOL_MODULE_LEN);
	}
	
	protected void sendProtocolPacket(String module, String protocolData) {
		byte[] bytes;
		String data;
		String len;
		String packet = module + protocolData;
		
		bytes = packet.getBytes();
		// Right-aligned byte count, e.g. 19 becomes "    19"; it counts the default charset's
		// bytes of module plus data.
		len = String.format("%" + ProtocolHub.PROTOCOL_LENGTH_LEN + "d", bytes.length);
		data = ProtocolHub.protocol_version + len + packet;
		
		try {
			write(data.getBytes());
		} catch (Exception e) {
			ALog.i("ProtocolHub", "sendProtocolPacket: " + e);
		}
	}
	
	/**
	 * Idempotent: only the first call marks the session exited and, when a handler is given,
	 * queues term() on it.
	 */
	protected synchronized void cleanUp(Handler handler) {
		if (exited)
			return;
		
		exited = true;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					term();
				}
			});
	}
	
	protected synchronized boolean exited() {
		
		return exited;
	}
	
	//for lan connect
	private static String myWifiIpAddr = null;
	/**
	 * Finds the default gateway in /proc/net/route, where destination and mask are both 0, falling
	 * back to the Wi-Fi DHCP gateway. It then looks up that address in /proc/net/arp and returns
	 * the hardware address without colons, or null on any exception.
	 */
	private static String getGatewayMAC() {
		String line;
		String gwmac = null;
		String gwaddr = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		try {
			br = new BufferedReader(new FileReader("/proc/net/route"));
			// Skips the column-header line.
			line = br.readLine();
			while ((line = br.readLine()) != null) {
				if (line.length() < 3)
					continue;
				String[] splits = line.split("[ \t]+");
				int dst = Integer.parseInt(splits[1], 16);
				int mask = Integer.parseInt(splits[7], 16);
				if (dst == 0 && mask == 0) {
					gwaddr = splits[2];
					break;
				}
			}
			
			if (gwaddr == null) {
				WifiManager wfManager = (WifiManager)AssistantApplication.appContext.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpinfo = wfManager.getDhcpInfo();
				int ipa = dhcpinfo.gateway;
				
				// Printed high byte first, so it can be compared with the reversed-octet hex built
				// from the arp entries below.
				gwaddr = String.format("%02X%02X%02X%02X", 
						(ipa >> 24) & 0xFF, 
						(ipa >> 16) & 0xFF,
						(ipa >> 8) & 0xFF,
						ipa & 0xFF);
			}
			
			if (gwaddr != null) {
				
				try {
					br.close();
				} catch (Exception e) {
				}
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				line = br.readLine();
				while ((line = br.readLine()) != null) {
					if (line.length() < 3)
						continue;

					String[] splits = line.split("[ \t]+");
					String[] ipfrags = splits[0].split("\\.");
					
					sb.setLength(0);
					for (int i = ipfrags.length - 1; i > -1; i--) {
						sb.append(String.format("%02x", Integer.parseInt(ipfrags[i])));
					}
					String tmp = sb.toString();
					
					if (gwaddr.equalsIgnoreCase(tmp)) {
						gwmac = splits[3].replace(":", "");							
						break;
					}							
				}
			}	
		} catch (Exception ex) {

			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}

		return gwmac;
	}
	
	/**
	 * The last '#' item is the box's gateway MAC, optionally followed by '-' and its BSSID; the
	 * items before it carry candidate IPs. Port 20020 is used with the chosen IP, and any
	 * exception yields null.
	 */
	private static InetSocketAddress parse(String maciplist) {
		
		InetSocketAddress sockAddr = null;		
		String[] maciparr = null;
		int i;
		try {
			maciparr = maciplist.split("#");
			if (maciparr.length < 1) 
				return sockAddr;
			
			String mygwmac = getGatewayMAC();
			if (mygwmac == null)
				return sockAddr;
			
			String mybssid;
			String boxgwmacbssid = maciparr[maciparr.length-1];
			
			String boxgwmac = null;
			String boxbssid = null;
			int sep = boxgwmacbssid.indexOf('-');
			if (sep > 0) {
				boxgwmac = boxgwmacbssid.substring(0, sep);
				boxbssid = boxgwmacbssid.substring(sep+1);
			} else {
				boxgwmac = boxgwmacbssid;
			}
			
			// The box counts as being on this network if its gateway MAC equals ours or, failing
			// that, if its BSSID equals the phone's.
			if (!mygwmac.equalsIgnoreCase(boxgwmac)) {
				if (boxbssid == null)
					return sockAddr;
				
				mybssid = getWifiBssid();
				if (mybssid == null || !boxbssid.equalsIgnoreCase(mybssid)) {
					return sockAddr;
				}
			} 
			
			String ipaddr;
			String bestipaddr = null;
			// Each item but the last is split on '-' and its second part is taken as an IP; the
			// one sharing the longest prefix with the phone's Wi-Fi IP wins.
			for (i = 0; i < maciparr.length - 1; i++) {
				String item = maciparr[i];
				String[] items = item.split("-");
				ipaddr = items[1];
				if (bestipaddr == null) {
					bestipaddr = ipaddr;
				} else {
					bestipaddr = selectBestIP(bestipaddr, ipaddr);
				}
			}
			
			if (bestipaddr != null)
				sockAddr = new InetSocketAddress(InetAddress.getByName(bestipaddr), 20020);
		} catch (Exception e) {

		}

		return sockAddr;
	}

	private static String getWifiIpAddr() {
		String ipaddr = null;
		
		WifiManager wf = (WifiManager)AssistantApplication.appContext.getSystemService(Context.WIFI_SERVICE);
		
		if (!wf.isWifiEnabled()) {
			return null;
		} else {
			WifiInfo winfo = wf.getConnectionInfo();
			int ipval = winfo.getIpAddress();			
			// WifiInfo holds the first octet in the low byte, so octets are taken from the low
			// byte first.
			ipaddr = "" + (ipval & 0xff) + "." + ((ipval>>8) & 0xff) + "." + ((ipval>>16) & 0xff) + "." + ((ipval>>24) & 0xff);
		}
		
		return ipaddr;
	}
	
	private static String selectBestIP(String ip1, String ip2) {
		int i;
		int cnt1 = 0;
		for (i = 0; i < ip1.length() && i < myWifiIpAddr.length(); i++) {
			if (ip1.charAt(i) == myWifiIpAddr.charAt(i))
				cnt1++;
			else
				break;
		}

		int cnt2 = 0;
		for (i = 0; i < ip2.length() && i < myWifiIpAddr.length(); i++) {
			if (ip2.charAt(i) == myWifiIpAddr.charAt(i))
				cnt2++;
			else
				break;
		}
		
		if (cnt1 > cnt2)
			return ip1;
		else
			return ip2;
	}
	
	/**
	 * Returns the BSSID without colons, or null when it cannot be read, since any exception is
	 * swallowed.
	 */
	private static String getWifiBssid() {
		String bssid = null;
		
		try{
			WifiManager manager = (WifiManager) AssistantApplication.appContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			bssid = info.getBSSID().replace(":", "");
		} catch(Exception e) {
			
		}
		
		return bssid;
	}
}
