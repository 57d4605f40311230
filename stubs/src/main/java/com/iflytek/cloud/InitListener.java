// Stand-in for iflytek MSC's InitListener (closed speech SDK, not to be had).
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
