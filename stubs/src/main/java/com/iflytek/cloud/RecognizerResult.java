// Stand-in for iflytek MSC's RecognizerResult (closed speech SDK, not to be had): one dictation
// result as the SDK's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String mJson;

	public RecognizerResult(String json) {
		mJson = json;
	}

	public String getResultString() {
		return mJson;
	}
}
