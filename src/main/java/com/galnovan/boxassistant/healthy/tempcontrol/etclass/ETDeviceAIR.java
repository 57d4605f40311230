package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.ContentValues;
import android.database.Cursor;

import et.song.remote.instance.AIR;

/**
 * An air conditioner: its code set (brand row, column), the MAC of the sensor paired with it, and
 * the state of its remote (power, mode 1-5, temperature, wind rate 1-4, direction 1-3, auto swing),
 * which each key changes the way the AC's own remote does.
 */
public class ETDeviceAIR extends ETDevice {
	private int mRow;
	private int mCol;
	private String mPairMac = "";
	private byte mPower = 0;
	private byte mMode = 1;
	private byte mTemp = 25;
	private byte mWindRate = 1;
	private byte mWindDir = 2;
	private byte mAutoWindDir = 0;

	public ETDeviceAIR(int row, int col) {
		mRow = row;
		mCol = col;
		SetType(0xC000);
		// power, mode, wind rate, wind direction, auto swing, temp +, temp -: 0xC001 ... 0xC00D
		for (int i = 0; i < 7; i++) {
			ETKey key = new ETKey();
			key.SetState(2);
			key.SetKey(i * 2 + 1 | 0xC000);
			key.SetBrandIndex(row);
			key.SetBrandPos(col);
			SetKey(key);
		}
	}

	/**
	 * A learned key sends its stored code. Any other key gets the code set's frame for the saved
	 * state after that key, and the state moves on: a new remote (off, auto, 25, auto wind, middle)
	 * is keyed into the saved state first, then the key is pressed.
	 */
	@Override
	public byte[] GetKeyValue(int key) throws Exception {
		ETKey k = GetKeyByValue(key);
		if (k != null && k.GetValue() != null) {
			return k.GetValue();
		}
		AIR air = new AIR();
		press(air, 0xC001, 1);
		press(air, 0xC003, (mMode + 4) % 5);
		press(air, 0xC005, (mWindRate + 3) % 4);
		press(air, 0xC007, (mWindDir + 1) % 3);
		press(air, 0xC009, mAutoWindDir);
		press(air, mTemp > 25 ? 0xC00B : 0xC00D, Math.abs(mTemp - 25));
		press(air, 0xC001, 1 - mPower);
		byte[] value = air.Search(mRow, mCol, key);
		mPower = air.GetPower();
		mMode = air.GetMode();
		mTemp = air.GetTemp();
		mWindRate = air.GetWindRate();
		mWindDir = air.GetWindDir();
		mAutoWindDir = air.GetAutoWindDir();
		return value;
	}

	private void press(AIR air, int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			air.Search(mRow, mCol, key);
		}
	}

	public void setmPairMac(String mac) {
		mPairMac = mac;
	}

	public String getmPairMac() {
		return mPairMac;
	}

	public void SetPower(byte power) {
		mPower = power;
	}

	public byte GetPower() {
		return mPower;
	}

	public void SetMode(byte mode) {
		mMode = mode;
	}

	public byte GetMode() {
		return mMode;
	}

	public void SetTemp(byte temp) {
		mTemp = temp;
	}

	public byte GetTemp() {
		return mTemp;
	}

	public void SetWindRate(byte rate) {
		mWindRate = rate;
	}

	public byte GetWindRate() {
		return mWindRate;
	}

	public void SetWindDir(byte dir) {
		mWindDir = dir;
	}

	public byte GetWindDir() {
		return mWindDir;
	}

	public void SetAutoWindDir(byte auto) {
		mAutoWindDir = auto;
	}

	public byte GetAutoWindDir() {
		return mAutoWindDir;
	}

	@Override
	void read(Cursor c) {
		super.read(c);
		mPairMac = c.getString(c.getColumnIndex("pair_mac"));
		mRow = c.getInt(c.getColumnIndex("code_row"));
		mCol = c.getInt(c.getColumnIndex("code_col"));
		mPower = (byte) c.getInt(c.getColumnIndex("power"));
		mMode = (byte) c.getInt(c.getColumnIndex("mode"));
		mTemp = (byte) c.getInt(c.getColumnIndex("air_temp"));
		mWindRate = (byte) c.getInt(c.getColumnIndex("wind_rate"));
		mWindDir = (byte) c.getInt(c.getColumnIndex("wind_dir"));
		mAutoWindDir = (byte) c.getInt(c.getColumnIndex("auto_wind_dir"));
	}

	@Override
	ContentValues values() {
		ContentValues v = super.values();
		v.put("pair_mac", mPairMac);
		v.put("code_row", mRow);
		v.put("code_col", mCol);
		v.put("power", mPower);
		v.put("mode", mMode);
		v.put("air_temp", mTemp);
		v.put("wind_rate", mWindRate);
		v.put("wind_dir", mWindDir);
		v.put("auto_wind_dir", mAutoWindDir);
		return v;
	}
}
