// Stand-in for iflytek MSC's SpeechUtility (closed speech SDK, not to be had): there is no cloud to
// log in to, so creating it only hands back an instance.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
