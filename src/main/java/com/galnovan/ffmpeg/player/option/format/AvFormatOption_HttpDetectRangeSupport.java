package com.galnovan.ffmpeg.player.option.format;

import com.galnovan.ffmpeg.player.option.AvFormatOption;

/**
 * Whether the http protocol probes the server for range (seek) support before reading.
 */
public final class AvFormatOption_HttpDetectRangeSupport implements AvFormatOption {
	public static final AvFormatOption_HttpDetectRangeSupport Disable = new AvFormatOption_HttpDetectRangeSupport("0");

	private final String mValue;

	private AvFormatOption_HttpDetectRangeSupport(String value) {
		mValue = value;
	}

	@Override
	public String getName() {
		return "http-detect-range-support";
	}

	@Override
	public String getValue() {
		return mValue;
	}
}
