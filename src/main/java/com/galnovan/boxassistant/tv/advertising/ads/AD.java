/*
 * getType() is the key under which an ad is queued and its view chosen.
 */
package com.galnovan.boxassistant.tv.advertising.ads;

public interface AD {
	public int getType();
}
