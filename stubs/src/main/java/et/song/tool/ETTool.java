// Stand-in for the et.song IR library's tools (closed library, not to be had): wall-clock ms, hex
// conversion, a message dialog and the Dice similarity of two codes.
package et.song.tool;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashMap;

public class ETTool {
	/** Wall-clock ms (callers busy-wait on it, so not a clock that only moves with the looper). */
	public static long T() {
		return System.currentTimeMillis();
	}

	public static String BytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** Reads hex digits in either case; spaces are skipped; an odd count or another char throws. */
	public static byte[] HexStringToBytes(String s) {
		String h = s.replaceAll("\\s", "");
		if (h.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + s);
		}
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(h.charAt(2 * i), 16);
			int lo = Character.digit(h.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + s);
			}
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	/** Shows text in a dialog with an OK button; alpha is the window's opacity. */
	public static void MessageBox(Context context, float alpha, String text, boolean cancelable) {
		AlertDialog d = new AlertDialog.Builder(context).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).setCancelable(cancelable).create();
		d.show();
		if (d.getWindow() != null) {
			d.getWindow().getAttributes().alpha = alpha;
		}
	}

	/**
	 * Sørensen–Dice coefficient of the byte pairs (bigrams) of two codes: 2*common/(pairs a + pairs
	 * b), 1.0 for equal codes, 0.0 for nothing shared.
	 */
	public static double Dice(byte[] a, byte[] b) {
		if (a.length < 2 || b.length < 2) {
			return java.util.Arrays.equals(a, b) ? 1.0 : 0.0;
		}
		HashMap<Integer, Integer> pairs = new HashMap<Integer, Integer>();
		for (int i = 0; i + 1 < a.length; i++) {
			int p = (a[i] & 0xFF) << 8 | (a[i + 1] & 0xFF);
			Integer n = pairs.get(p);
			pairs.put(p, n == null ? 1 : n + 1);
		}
		int common = 0;
		for (int i = 0; i + 1 < b.length; i++) {
			int p = (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
			Integer n = pairs.get(p);
			if (n != null && n > 0) {
				common++;
				pairs.put(p, n - 1);
			}
		}
		return 2.0 * common / (a.length - 1 + b.length - 1);
	}
}
