/*
 * Converts the input string with ETPyin.Pyin in mode 2, falling back to ETPyinEx.Pyin on the same
 * input if an UnsupportedEncodingException is thrown.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import et.song.jni.ETPyin;
import et.song.jni.ETPyinEx;

import java.io.UnsupportedEncodingException;

public class PingYinUtil {
	public static String getPingYin(String inputString) {
		String result;
		try {
			result = ETPyin.Pyin(inputString, 2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = ETPyinEx.Pyin(inputString);
		}
		return result;
	}
}
