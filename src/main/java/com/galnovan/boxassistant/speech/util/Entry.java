/*
 * Pairs a key with alternative phrases joined by TxMap.SPLIT and tests whether given text contains
 * any of them. Each phrase longer than one character also gets its getPingYin form appended. The
 * joined string is then split into the value array, which matchValue scans in order.
 */
package com.galnovan.boxassistant.speech.util;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.tempcontrol.main.PingYinUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Entry {
	private String key = "";
	private String[] value = null;
	private String valueString = "";
	/**
	 * Set by matchValue to the position of the match in value; it keeps its old number when
	 * nothing matches.
	 */
	public int index;

	public Entry() {

	}

	public Entry(String key, String value) {
		this.key = key;
		// Pattern.quote is needed because "$" is a regex end anchor; unquoted, the split would
		// return the whole string as one piece.
		String[] tmp = value.split(Pattern.quote(TxMap.SPLIT));
		valueString = value;
		// For "ab$c" the loop produces "ab$c$p$", where p is getPingYin("ab"); the split drops the
		// trailing empty piece and yields ab, c, p.
		for (int i = 0; i < tmp.length; i++) {
			valueString += TxMap.SPLIT;
			if (tmp[i].length() > 1)
				valueString += PingYinUtil.getPingYin(tmp[i]);
		}
		this.value = valueString.split(Pattern.quote(TxMap.SPLIT));
	}

	public String[] getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public String getValueToString() {
		return valueString;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValueString(String value) {
		String[] tmp = value.split(Pattern.quote(TxMap.SPLIT));
		valueString = value;
		ALog.i("tmp.length = "+tmp.length);
		for (int i = 0; i < tmp.length; i++) {
			valueString += TxMap.SPLIT;
			if (tmp[i].length() > 1)
				valueString += PingYinUtil.getPingYin(tmp[i]);
		}
		this.value = valueString.split(Pattern.quote(TxMap.SPLIT));
	}

	/**
	 * Appends to the existing valueString and wraps each item in separators, so empty pieces
	 * appear in the array; matchValue skips them.
	 */
	public void setValue(String[] value) {
		if (value != null) {
			String tmp[] = value;
			ALog.i("tmp.length = "+tmp.length);
			for (int i = 0; i < tmp.length; i++) {
				valueString += (TxMap.SPLIT + tmp[i] + TxMap.SPLIT);
				if (tmp[i].length() > 1)
					valueString += PingYinUtil.getPingYin(tmp[i]);
			}
			this.value = valueString.split(Pattern.quote(TxMap.SPLIT));
		}
	}

	@Override
	public String toString() {
		// Builds a one-field JSON object that maps key to valueString; if put fails, returns an
		// empty string.
		JSONObject object = new JSONObject();
		String ret = "";
		try {
			object.put(key, valueString);
			ret = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 判断当前字符串是否匹配
	 * 
	 * @param original
	 * @return 是否匹配，匹配时index为匹配项的下标
	 */
	public boolean matchValue(String original) {
		try {
			String tmp = new String(original.getBytes(), "UTF-8");
			for (int i = 0; i < value.length; i++) {
				// This is a substring test where the first match wins: with values "cctv1" and
				// "cctv", the text "cctv11" matches index 0. Empty pieces are skipped because
				// every string contains "".
				if (!value[i].equals("") && tmp.contains(value[i])) {
					index = i;
					return true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

}
