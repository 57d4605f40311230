package com.galnovan.boxassistant.healthy.bpm.updateFw;

/**
 * 16-bit and hex conversions for BLE payloads (firmware images, IR keys).
 */
public class Conversion {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte loUint16(int v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(int v) {
		return (byte) ((v >> 8) & 0xFF);
	}

	public static int buildUint16(byte hi, byte lo) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	/** The first len bytes as upper-case hex without separators. */
	public static String BytetohexString(byte[] b, int len) {
		int n = Math.min(len, b.length);
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Reads hex digits pairwise into results, skipping any other characters (spaces, ':'); stops
	 * when results is full. Returns the number of bytes written.
	 */
	public static int hexStringtoByte(String hex, byte[] results) {
		if (hex == null || results == null) {
			return 0;
		}
		int count = 0;
		int high = -1;
		for (int i = 0; i < hex.length() && count < results.length; i++) {
			int d = Character.digit(hex.charAt(i), 16);
			if (d < 0) {
				continue;
			}
			if (high < 0) {
				high = d;
			} else {
				results[count++] = (byte) ((high << 4) | d);
				high = -1;
			}
		}
		return count;
	}
}
