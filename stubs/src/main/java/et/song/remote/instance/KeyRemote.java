// Part of the et.song IR library stand-in (closed library, not to be had): a stateless remote whose
// keys are base|1, base|3, ... (TV, IPTV); each key's frame comes from the code set and the key.
package et.song.remote.instance;

import et.song.remote.face.IR;

abstract class KeyRemote extends CodeBase implements IR {
	private final int mBase;
	private final int mKeys;

	KeyRemote(int base, int keys) {
		mBase = base;
		mKeys = keys;
	}

	public byte[] Search(int row, int key) throws Exception {
		int[] bc = split(row);
		return Search(bc[0], bc[1], key);
	}

	public byte[] Search(int brand, int col, int key) throws Exception {
		checkKey(key, mBase, mKeys);
		if (col < 0 || col >= count(brand)) {
			throw new Exception("no code set " + brand + "/" + col);
		}
		return frame(mBase >> 8, brand, col, key);
	}

	public int GetBrandCount(int row) throws Exception {
		return count(row);
	}
}
