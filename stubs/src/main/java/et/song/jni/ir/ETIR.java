// Stand-in for the et.song IR library's native entry (closed library, not to be had): builds the
// remote for a device type (0x2000 TV, 0x2100 IPTV, 0xC000 air conditioner; others none) and frames
// learned codes; no native code.
package et.song.jni.ir;

import et.song.remote.face.IR;
import et.song.remote.instance.AIR;
import et.song.remote.instance.IPTV;
import et.song.remote.instance.TV;

public class ETIR {
	public static IR Builder(int type) {
		switch (type) {
		case 0x2000:
			return new TV();
		case 0x2100:
			return new IPTV();
		case 0xC000:
			return new AIR();
		default:
			return null;
		}
	}

	/**
	 * Frames code bytes for the IR module: 0x30, buf[0..len-3], then the low byte of the sum of the
	 * bytes before it (the last two bytes of buf are room for the frame, as callers allocate).
	 */
	public static byte[] StudyCode(byte[] buf, int len) {
		byte[] out = new byte[len];
		out[0] = 0x30;
		System.arraycopy(buf, 0, out, 1, len - 2);
		int sum = 0;
		for (int i = 0; i < len - 1; i++) {
			sum += out[i] & 0xFF;
		}
		out[len - 1] = (byte) sum;
		return out;
	}

	/**
	 * The native library answers 100 and above for an unlicensed copy; this stand-in is no licensed
	 * copy, so it always answers so (the app's only call is that licence probe, which stays in force).
	 */
	public static int SearchAirCode(int row, int col, int key) {
		return 100;
	}
}
