// Part of the et.song IR library stand-in (closed library, not to be had): the code base shared by
// the remotes. It holds no native table: brand row has 2 + (row*5+1)%9 code sets, a code set's frame
// is computed from its row, column and key, and rows count on across brands (global row = the code
// sets of the brands before it + column). Frames are 0x30, payload, sum byte (like the module's
// 30 10 40 learn command), via ETIR.StudyCode.
package et.song.remote.instance;

import et.song.jni.ir.ETIR;

abstract class CodeBase {
	static int count(int row) throws Exception {
		if (row < 0) {
			throw new Exception("no brand " + row);
		}
		return 2 + (row * 5 + 1) % 9;
	}

	/** {brand row, column} of a global row. */
	static int[] split(int row) throws Exception {
		if (row < 0) {
			throw new Exception("no code row " + row);
		}
		int brand = 0;
		while (row >= count(brand)) {
			row -= count(brand++);
		}
		return new int[] { brand, row };
	}

	static byte[] frame(int type, int row, int col, int key, int... state) {
		byte[] b = new byte[8 + state.length];
		b[0] = (byte) type;
		b[1] = (byte) (row >> 8);
		b[2] = (byte) row;
		b[3] = (byte) (col >> 8);
		b[4] = (byte) col;
		b[5] = (byte) key;
		for (int i = 0; i < state.length; i++) {
			b[6 + i] = (byte) state[i];
		}
		return ETIR.StudyCode(b, b.length);
	}

	/** Checks that key is one of count odd values above base (base|1, base|3, ...). */
	static void checkKey(int key, int base, int count) throws Exception {
		int k = key - base;
		if (k < 1 || k > 2 * count - 1 || k % 2 == 0) {
			throw new Exception("no key 0x" + Integer.toHexString(key));
		}
	}
}
