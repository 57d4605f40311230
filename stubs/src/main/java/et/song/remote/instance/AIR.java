// Stand-in for the et.song IR library's air-conditioner remote (closed library, not to be had). Like
// an AC remote it keeps the state and each key changes it: 0xC001 power on/off, 0xC003 mode
// 1 auto>2 cool>3 dry>4 fan>5 heat, 0xC005 wind 1 auto>2 low>3 mid>4 high, 0xC007 direction
// 1 up>2 mid>3 down (ends auto swing), 0xC009 auto swing on/off, 0xC00B/0xC00D temperature +1/-1
// (16..30). While off only power acts. Search returns the frame of the code set (row, col), the key
// and the new state.
package et.song.remote.instance;

import et.song.remote.face.IR;

public class AIR extends CodeBase implements IR {
	private byte mPower = 0;
	private byte mMode = 1;
	private byte mTemp = 25;
	private byte mWindRate = 1;
	private byte mWindDir = 2;
	private byte mAutoWindDir = 0;

	public byte[] Search(int row, int key) throws Exception {
		int[] bc = split(row);
		return Search(bc[0], bc[1], key);
	}

	public byte[] Search(int row, int col, int key) throws Exception {
		checkKey(key, 0xC000, 7);
		if (col < 0 || col >= count(row)) {
			throw new Exception("no code set " + row + "/" + col);
		}
		if (key == 0xC001) {
			mPower = (byte) (1 - mPower);
		} else if (mPower == 1) {
			switch (key) {
			case 0xC003:
				mMode = (byte) (mMode % 5 + 1);
				break;
			case 0xC005:
				mWindRate = (byte) (mWindRate % 4 + 1);
				break;
			case 0xC007:
				mWindDir = (byte) (mWindDir % 3 + 1);
				mAutoWindDir = 0;
				break;
			case 0xC009:
				mAutoWindDir = (byte) (1 - mAutoWindDir);
				break;
			case 0xC00B:
				mTemp = (byte) Math.min(30, mTemp + 1);
				break;
			default:
				mTemp = (byte) Math.max(16, mTemp - 1);
				break;
			}
		}
		return frame(0xC0, row, col, key, mPower, mMode, mTemp, mWindRate, mWindDir, mAutoWindDir);
	}

	public int GetBrandCount(int row) throws Exception {
		return count(row);
	}

	public byte GetPower() {
		return mPower;
	}

	public byte GetMode() {
		return mMode;
	}

	public byte GetTemp() {
		return mTemp;
	}

	public byte GetWindRate() {
		return mWindRate;
	}

	public byte GetWindDir() {
		return mWindDir;
	}

	public byte GetAutoWindDir() {
		return mAutoWindDir;
	}
}
