/*
 * Mutable description of one set-top box: its network address, identifiers, ports, protocol
 * version and capabilities. The stbFrom field records whether the box was reached locally, over
 * P2P, or is not connected. Transient fields are left out by serializers that honour transient.
 */
package com.galnovan.boxassistant;

import java.net.InetAddress;

public class BoxInfo {
	public static int STB_FROM_LOCAL = 0 ;
	public static int STB_FROM_P2P = 1 ;
	public static int STB_NOT_CONNECTED = -1 ;
	public static int STB_CONNECTING = -2 ;
	//等待网络数据返回的时候，表明没网络了
	public static int STB_NOT_CONNECTED_NO_NETWORK = -3;
	
	
	public InetAddress boxAddr;
	public String boxNum;
	public String boxShortNum;
	public String boxModel;
	public String stbId;
	public String stbName;
	public String platform;
	public String programVersion;
	public String areaCode;
	public String areaName;
	public int discoverPort;
	public int httpServerPort;
	public int cmdPort;
	public int dtvType;
	public long protocolVersion;
	
	public int volume;
	public String clientId;
	public String account;
	public boolean pvrSupported;
	public boolean isSupportMutiRate;
	public boolean isSupportTvPreparedStatus;
	/**
	 * Default STB_NOT_CONNECTED; set to STB_FROM_LOCAL or STB_FROM_P2P once the source
	 * is known.
	 */
	public int stbFrom = STB_NOT_CONNECTED;
	public transient String ssid;
	public transient int boxVersionCode = -1;
	public transient RemotePeerDevice rpd;
	/**
	 * BoxInfo的新鲜度
	 */
	public long discoveredTime;
	public transient int natType;
	public transient String oldmaciplist;
	public transient String maciplist;
	
	/**
	 * Each box owns a RemotePeerDevice whose userObj points back to it; natType stays -1 until
	 * set.
	 */
	public BoxInfo() {
		rpd = new RemotePeerDevice();
		rpd.userObj = this;
		natType = -1;
	}

	/**
	 * Compares stbId only and needs other and its stbId non-null; as an overload of Object.equals,
	 * collections do not use it.
	 */
	public boolean equals(BoxInfo other) {
		return other.stbId.equals(this.stbId);
	}
	public String Log()
	{
		return "box:"+stbName+" ip: "+boxAddr.toString()+" "+clientId+" "+account+"stbfrom:"+stbFrom;
	}
	
}
