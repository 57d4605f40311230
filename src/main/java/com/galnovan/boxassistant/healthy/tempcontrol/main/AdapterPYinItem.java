package com.galnovan.boxassistant.healthy.tempcontrol.main;

/** A brand with its pinyin, and its position in the brand array (its code row). */
public class AdapterPYinItem {
	private final String mBrand;
	private final String mPinyin;
	private final int mPos;

	public AdapterPYinItem(String brand, String pinyin, int pos) {
		mBrand = brand;
		mPinyin = pinyin;
		mPos = pos;
	}

	public String getBrand() {
		return mBrand;
	}

	public String getPinyin() {
		return mPinyin;
	}

	public int getPos() {
		return mPos;
	}

	/** The index letter: the pinyin's first letter in upper case, '#' for anything else. */
	public char getLetter() {
		char c = mPinyin.length() > 0 ? Character.toUpperCase(mPinyin.charAt(0)) : '#';
		return c >= 'A' && c <= 'Z' ? c : '#';
	}
}
