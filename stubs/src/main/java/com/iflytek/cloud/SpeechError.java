// Stand-in for iflytek MSC's SpeechError (closed speech SDK, not to be had): an error code and its text.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	/** MSC's code for "no speech heard". */
	static final int NO_SPEECH = 10118;
	private final int mCode;

	public SpeechError(int code, String description) {
		super(description);
		mCode = code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "(错误码:" + mCode + ")" : getMessage();
	}
}
