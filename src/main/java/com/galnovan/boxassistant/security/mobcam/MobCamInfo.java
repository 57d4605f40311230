/*
 * Describes one phone camera and pairs it with a RemotePeerDevice whose userObj points back to
 * this object. The pairing is done in an instance initializer, so every constructor gets it.
 * Equality and hashing use only mobCamId and the peer's jid, with the jid compared without regard
 * to case, while the name and model are ignored.
 */
package com.galnovan.boxassistant.security.mobcam;

import com.galnovan.boxassistant.RemotePeerDevice;

/** 
 * 手机端摄像头相关信息
 *
 */
public class MobCamInfo {
	public String mobCamId;
	public String mobCamName;
	
	public String mobModel;
	public RemotePeerDevice remoteDevice;
	{
		remoteDevice = new RemotePeerDevice();
		remoteDevice.userObj=this;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mobCamId == null) ? 0 : mobCamId.hashCode());
		result = prime * result
				+ ((remoteDevice == null || remoteDevice.jid == null) ? 0 : caseInsensitiveHash(remoteDevice.jid));
		return result;
	}
	/**
	 * Folds each char through upper case and then lower case, so strings that equalsIgnoreCase
	 * treats as equal hash alike, keeping hashCode consistent with equals. For example, "Ab" and
	 * "aB" both give 31*97+98 = 3105, the same as "ab".
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MobCamInfo other = (MobCamInfo) obj;
		if (mobCamId == null) {
			if (other.mobCamId != null)
				return false;
		} else if (!mobCamId.equals(other.mobCamId))
			return false;
		if (remoteDevice == null) {
			if (other.remoteDevice != null)
				return false;
		} else if (remoteDevice.jid == null) {
			if (other.remoteDevice.jid != null)
				return false;
		} else if (!remoteDevice.jid.equalsIgnoreCase(other.remoteDevice.jid))
			return false;
		return true;
	}
	
	
	
}
