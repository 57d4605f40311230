package com.google.android.exoplayer.util;

public final class MPEG2Util {
	/**
	 * Pairs of numerator and denominator indexed by frameRateId*2; id 1 gives 24000/1001 ≈ 23.976
	 * fps. Ids 0 and 14 hold 0/0.
	 */
	private static final int frame_rate_tab[] = { 0, 0, 24000, 1001, 24, 1, 25,
			1, 30000, 1001, 30, 1, 50, 1, 60000, 1001, 60, 1, 15, 1, 5, 1, 10,
			1, 12, 1, 15, 1, 0, 0, };

	public static final byte[] START_CODE = { 0, 0, 1 };

	public static int getStartCodeType(byte[] dataBuffer, int codeOffset) {
		// Reads the type byte right after the three-byte prefix, masked to 0..255; codeOffset+3
		// must be inside the buffer.
		return dataBuffer[codeOffset + 3] & 0xFF;
	}

	/**
	 * Finds the first byte-aligned occurrence of the binary prefix {@code 0x000001} in a buffer.
	 * 
	 * @param dataBuffer
	 *            The data buffer to search in.
	 * @param startOffset
	 *            The start index of the data.
	 * @param endOffset
	 *            The end index of the data (exclusive).
	 * @param prefixFlags
	 *            An array of at least three elements to hold flags representing matches of NAL unit
	 *            prefixes {@code 0x00, 0x00} and {@code 0x000001}.
	 * @return The offset of the first byte of the found prefix.
	 */
	public static int findStartCode(byte[] dataBuffer, int startOffset, int endOffset,
			boolean[] prefixFlags) {
		return NalUnitUtil.findNalUnit(dataBuffer, startOffset, endOffset, prefixFlags);
	}

	/**
	 * Clears the three values within {@code prefixFlags} to false;
	 * 
	 * @param prefixFlags
	 *            The values to clear.
	 */
	public static void clearPrefixFlags(boolean[] prefixFlags) {
		prefixFlags[0] = false;
		prefixFlags[1] = false;
		prefixFlags[2] = false;
	}

	/**
	 * Valid ids are 0..14 (the table holds 30 entries). Ids 0 and 14 give 0f/0f, which is NaN.
	 */
	public static float getFrameRate(int frameRateId) {
		return (float) frame_rate_tab[frameRateId * 2] * 1.0f
				/ ((float) frame_rate_tab[frameRateId * 2 + 1] * 1.0f);
	}
}
