// Stand-in for Tencent MTA's start failure (closed analytics SDK, not to be had).
package com.tencent.stat;

public class MtaSDkException extends Exception {
	public MtaSDkException(String msg) {
		super(msg);
	}
}
