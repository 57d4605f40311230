/*
 * Packs four-character codes into ints, first character in the lowest byte, last in the highest.
 */
package com.galnovan.ffmpeg.player.option;

public class AvFourCC {
	public static int SDL_FCC_YV12 = ('Y' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24);
	public static int SDL_FCC_RV16 = ('R' << 0) | ('V' << 8) | ('1' << 16) | ('6' << 24);
	public static int SDL_FCC_RV32 = ('R' << 0) | ('V' << 8) | ('3' << 16) | ('2' << 24);
}
