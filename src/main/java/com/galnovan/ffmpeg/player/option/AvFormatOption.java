/*
 * A named option whose name and value are both exposed as strings.
 */
package com.galnovan.ffmpeg.player.option;

public interface AvFormatOption {
	public String getName();
	public String getValue();
}
