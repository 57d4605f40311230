/*
 * Compile-time switch holding a verbose flag that is set to true.
 */
package com.galnovan.ffmpeg.player.pragma;

public class Pragma {
	public static final boolean ENABLE_VERBOSE = true;
}
