/*
 * Turns spoken or typed text into TV remote key codes and structured channel descriptions, using
 * keyword tables loaded from the "channelmap" asset. parse must run first on the single shared
 * instance: it fills a key map holding one Entry per remote key, and a channel map holding single
 * Entries (cctv, stars, hd, native) and lists of Entries (cctv and province details, plus hd and
 * native detail lists that grow at runtime). matchKeyMap and getKeyCode test the key entries in a
 * fixed priority to pick one key code. matchChannelMap and parseChannelEntryList describe a text
 * as the channel categories it matches plus a "self" entry holding the text and its pinyin. The
 * channelEquals and channelContains overloads then compare two texts by those category keys.
 */
package com.galnovan.boxassistant.speech;

import android.content.Context;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.speech.util.Entry;
import com.galnovan.boxassistant.speech.util.TxMap;
import com.galnovan.boxassistant.healthy.tempcontrol.main.PingYinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapManager {

	/**
	 * Mixed-value map filled by parse: Entry values under "cctv", "stars", "hd" and "native", and
	 * ArrayList<Entry> values under "cctv_detail1", "cctv_detail2", "province", "hd_detail" and
	 * "native_detail". Callers cast by key, so each key's value type must stay fixed.
	 */
	private HashMap mAllChannelMap = new HashMap();
	/**
	 * One Entry per remote key name, filled by parse from the "key_map" object and read by
	 * matchKeyMap.
	 */
	private HashMap mAllKeyMap = new HashMap();
	private List<Entry> mEntryList = new ArrayList<Entry>();
	private static MapManager mManager;
	
	/**
	 * Lazily creates the one shared instance on first call; every caller then shares the same
	 * maps, so one parse call serves all later lookups.
	 */
	public static MapManager getChannelMapManager() {
		if(mManager == null) {
			mManager = new MapManager();
		}
		return mManager;
	}
	
	/**
	 * Reads the whole asset as one string (lines joined without separators), parses it as JSON and
	 * rebuilds both maps; returns the raw text, or "" if reading fails. The "split" value,
	 * "key_map" with all thirteen keys, "channel_map" and its "cctv" value are required: an absent
	 * one jumps to the outer catch and leaves the maps holding only what was stored before it.
	 * Each later channel section sits in its own try, so an absent section is logged and skipped.
	 */
	public String parse(Context context) {
		// Clearing first lets parse be called again to reload; hd and native detail entries added
		// since the last load are dropped.
		mAllChannelMap.clear();
		mAllKeyMap.clear();
		// 直接读取本地配置文件的数据，格式为json格式
		InputStreamReader inputReader;
		String result="";
		try {
			inputReader = new InputStreamReader(context.getResources().getAssets().open("channelmap"));
			BufferedReader bufferReader = new BufferedReader(inputReader);
			StringBuffer sb = new StringBuffer("");
			String line;
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			bufferReader.close();
			
			// 返回读取的数据
			result = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			ALog.i("reading error = " + e.getMessage());
			return result;
		}
		
		// 将json数据当做一个对象来处理，任何必需字段解析失败都直接返回
		JSONObject jsonInputString;
		try {
			jsonInputString = new JSONObject(result);
			
			// 解析“分隔符”字段
			String split = jsonInputString.getString("split");
			// Kept in a static so the joins in this class, in setNativeMap and in the "self"
			// entries, use the separator given by the file.
			TxMap.SPLIT = split;
			
			// 将遥控器按键的对象和数据解析出来，保存到mAllKeyMap中
			JSONObject key_json;
			String text;
			key_json = jsonInputString.getJSONObject("key_map");
			
			// Each key name is both the JSON field and the map key; getString throws when a field
			// is absent, which ends the rest of parse.
			text = key_json.getString("volume");
			Entry entry = new Entry("volume", text);
			mAllKeyMap.put("volume", entry);
			
			text = key_json.getString("home");
			entry = new Entry("home", text);
			mAllKeyMap.put("home", entry);
			
			text = key_json.getString("back");
			entry = new Entry("back", text);
			mAllKeyMap.put("back", entry);
			
			text = key_json.getString("volume_up");
			entry = new Entry("volume_up", text);
			mAllKeyMap.put("volume_up", entry);
			
			text = key_json.getString("volume_down");
			entry = new Entry("volume_down", text);
			mAllKeyMap.put("volume_down", entry);
			
			text = key_json.getString("ok");
			entry = new Entry("ok", text);
			mAllKeyMap.put("ok", entry);
			
			text = key_json.getString("up");
			entry = new Entry("up", text);
			mAllKeyMap.put("up", entry);
			
		    text = key_json.getString("down");
		    entry = new Entry("down", text);
		    mAllKeyMap.put("down", entry);
		    
		    text = key_json.getString("left");
		    entry = new Entry("left", text);
		    mAllKeyMap.put("left", entry);
		    
		    text = key_json.getString("right");
		    entry = new Entry("right", text);
		    mAllKeyMap.put("right", entry);
			
		    text = key_json.getString("menu");
			entry = new Entry("menu", text);
			mAllKeyMap.put("menu", entry);
			
			text = key_json.getString("channel_list");
			entry = new Entry("channel_list", text);
			mAllKeyMap.put("channel_list", entry);
			
			text = key_json.getString("shut_down");
			entry = new Entry("shut_down", text);
			mAllKeyMap.put("shut_down", entry);
			
			ALog.i("mAllkeyMap to string is " + mAllKeyMap.toString());
		
			// 将频道数据解析出来，保存到mAllChannelMap中
			JSONObject channel_json;
			channel_json = jsonInputString.getJSONObject("channel_map");
			
			text = channel_json.getString("cctv");
			entry = new Entry("cctv", text);
			mAllChannelMap.put("cctv", entry);
	
			try {
			    JSONObject cctv_detail = channel_json.getJSONObject("cctv_detail1");
				// Recovers the field names by text: strips the outer braces from the object's JSON
				// text, splits on commas, and takes each item's part before its first colon
				// without the quotes, then reads the value by that name. For
				// {"cctv1":"a","cctv2":"b"} this yields the keys cctv1 and cctv2 in that order.
				String detailString = cctv_detail.toString().substring(1, cctv_detail.toString().length()-1);
				String[] itemlist = detailString.split(",");
				
				ArrayList<Entry> entryList = new ArrayList<Entry>();
				for(int i=0; i<itemlist.length; i++) {
				    String[] itemvalue =  itemlist[i].split(":");
					String key = itemvalue[0].substring(1, itemvalue[0].length()-1);
					Entry entry1 = new Entry(key, cctv_detail.getString(key));
					entryList.add(entry1);
				}
				mAllChannelMap.put("cctv_detail1", entryList);
			} catch (JSONException e) {
				e.printStackTrace();
				ALog.i("cctv_detail error = " + e.getMessage());
			}
			
			try {
				// Same key extraction as cctv_detail1; this list is searched only when
				// cctv_detail1 gives no match.
				JSONObject cctv_detail = channel_json.getJSONObject("cctv_detail2");
				String detailString = cctv_detail.toString().substring(1, cctv_detail.toString().length()-1);
				
				String[] itemlist = detailString.split(",");
				
				ArrayList<Entry> entryList = new ArrayList<Entry>();
				for(int i=0; i<itemlist.length; i++) {
					String[] itemvalue =  itemlist[i].split(":");
					String key = itemvalue[0].substring(1, itemvalue[0].length()-1);
					Entry entry1 = new Entry(key, cctv_detail.getString(key));
					entryList.add(entry1);
				}
				mAllChannelMap.put("cctv_detail2", entryList);
			} catch (JSONException e) {
				e.printStackTrace();
				ALog.i("cctv_detail error = " + e.getMessage());
			}
			
			try {
				// Same extraction, giving one Entry per province for getProvinceEntry.
				JSONObject province = channel_json.getJSONObject("province");
				String provinceString = province.toString().substring(1, province.toString().length()-1);
				
				String[] itemlist = provinceString.split(",");
				
				ArrayList<Entry> entryList = new ArrayList<Entry>();
				for(int i=0; i<itemlist.length; i++) {
					String[] itemvalue =  itemlist[i].split(":");
					String key = itemvalue[0].substring(1, itemvalue[0].length()-1);
					Entry entry1 = new Entry(key, province.getString(key));
					entryList.add(entry1);
				}
				mAllChannelMap.put("province", entryList);
			} catch (JSONException e) {
				e.printStackTrace();
				ALog.i("province error = " + e.getMessage());
			}
			
			try {
				text = channel_json.getString("stars");
				entry = new Entry("stars", text);
				mAllChannelMap.put("stars", entry);
			} catch (JSONException e) {
				e.printStackTrace();
				ALog.i("parse weishi error = " + e.getMessage());
			}	
			
			try {
				text = channel_json.getString("hd");
				entry = new Entry("hd", text);
				mAllChannelMap.put("hd", entry);
				
				// The empty detail list is created together with the hd entry, so whenever
				// getHighEntry can match, addHDDetailEntry finds a list to append to.
				mAllChannelMap.put("hd_detail", new ArrayList<Entry>());
			}catch (JSONException e) {
				e.printStackTrace();
				ALog.i("parse hd error = " + e.getMessage());
			}
			
			try {
				text = channel_json.getString("native");
				entry = new Entry("native", text);
				mAllChannelMap.put("native", entry);
				
				// Created together with the native entry for the same reason, feeding
				// addNativeDetailEntry.
				mAllChannelMap.put("native_detail", new ArrayList<Entry>());
			}catch (JSONException e) {
				e.printStackTrace();
				ALog.i("parse nativestring error = " + e.getMessage());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ALog.i("new json error = " + e.getMessage());
			return result;
		}
		return result;
	}
	
	/**
	 * Prepends a runtime keyword string to the native entry's value, joined with TxMap.SPLIT, so
	 * getNativeEntry matches it too. Requires parse to have stored a "native" entry; each call
	 * adds to the previous result rather than replacing it.
	 */
	public void setNativeMap(String nativeString) {
		ALog.i("nativeString = " + nativeString);
		
		try {
			// Lowercases the text; on a platform whose default charset is UTF-8, as on Android,
			// the byte round trip leaves it otherwise unchanged.
			nativeString = new String(nativeString.toLowerCase().getBytes(), "UTF-8");
			
			Entry nativeEntry = (Entry)mAllChannelMap.get("native");
			nativeString += TxMap.SPLIT + nativeEntry.getValueToString();
			nativeEntry = new Entry("native", nativeString);
			mAllChannelMap.put("native", nativeEntry);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Describes a text as a map from category key to the Entry it matched, plus a "self" entry,
	 * for the channelEquals and channelContains overloads. Returns null only if the UTF-8 decoding
	 * throws.
	 */
	public HashMap matchChannelMap(String inputString) {
		ALog.i("originInputString = " + inputString);
		Entry entry;
		
		try {
			// The full stop "。" becomes "@" before matching, the same rewrite
			// parseChannelEntryList applies, so both sides of a comparison see identical text.
			inputString = new String(inputString.toLowerCase().replace("。", "@").getBytes(), "UTF-8");
			
			// 以HashMap的结构，组合符合条件的entry，并返回
			HashMap map = new HashMap();
			
			// 查找高清entry
			entry = getHighEntry(inputString);
			if(entry != null) {
				ALog.i("find High entry");
				// Keyed by the matched Entry's own key, which parse set to "hd".
				map.put(entry.getKey(), entry);
			}
			
			// 查找cctv类型的entry
			entry = getCCTVEntry(inputString);
			// A cctv match rules out the stars and province lookups. "hd" above and native below
			// are checked in every case, as in parseChannelEntryList.
			if(entry != null) {
				ALog.i("find cctventry");
				map.put("cctv", entry);
				// 查找cctv子类型的entry
				Entry cctvEntry = getCCTVDetailEntry(inputString);
				if(cctvEntry != null) {
					ALog.i("find cctvdetailentry cctvEntry = " + cctvEntry.toString());
					map.put(cctvEntry.getKey(), cctvEntry);
				}
			}else{
				// 查找卫视想的Entry
				entry = getStarsEntry(inputString);
				if(entry != null) {
					map.put(entry.getKey(), entry);
					// 查找地方卫视Entry
					entry = getProvinceEntry(inputString);
					if(entry != null) {
						ALog.i("find getProvinceEntry");
						map.put(entry.getKey(), entry);
					}
				}
			}
			// 查找本地Entry
			Entry nativeEntry = getNativeEntry(inputString);
			if(nativeEntry != null) {
				ALog.i("find Native entry");
				map.put(nativeEntry.getKey(), nativeEntry);
			}
			
			// 将原始的输入以SPLIT拼接成字段参加匹配
			map.put("self", new Entry("self", inputString + TxMap.SPLIT + PingYinUtil.getPingYin(inputString)));
			return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Picks a remote key for the text by testing keys in a fixed priority, returning the matched
	 * key name mapped to its Entry plus "key_code" mapped to the code string; an empty map means
	 * no match.
	 */
	public HashMap matchKeyMap(String inputString) {
				
		HashMap map = new HashMap();
		
		ALog.i("originInputString = " + inputString);
		
		try {
			inputString = new String(inputString.toLowerCase().getBytes(), "UTF-8");
			
			Entry entry;
			// 查找音量调节
			entry = (Entry)mAllKeyMap.get("volume");
			// A volume match confines the search to volume_up then volume_down; if neither
			// matches, the map stays empty even though volume matched.
			if(entry != null && entry.matchValue(inputString)) {
				// 查找增大
				entry = (Entry)mAllKeyMap.get("volume_up");
				if(entry != null && entry.matchValue(inputString)) {
					map.put("volume_up", mAllKeyMap.get("volume_up"));
					map.put("key_code", "volume_up");
				// 查找减小
				}else {
					entry = (Entry)mAllKeyMap.get("volume_down");
					if(entry != null && entry.matchValue(inputString)) {
						map.put("volume_down", mAllKeyMap.get("volume_down"));
						map.put("key_code", "volume_down");
					}
				}
			}else {
				entry = (Entry)mAllKeyMap.get("ok");
				if(entry != null && entry.matchValue(inputString)) {
					map.put("ok", mAllKeyMap.get("ok"));
					map.put("key_code", "ok");
				}else {
					entry = (Entry)mAllKeyMap.get("menu");
					// menu sits outside the else chain: after a menu match, home, back and the
					// rest are still tested, and a later match overwrites "key_code" while the
					// "menu" entry stays in the map. For example, text matching both menu and back
					// yields key_code "back".
					if(entry != null && entry.matchValue(inputString)) {
						map.put("menu", mAllKeyMap.get("menu"));
						map.put("key_code", "menu");
					}
					// 查找home key
					entry = (Entry)mAllKeyMap.get("home");
					if(entry != null && entry.matchValue(inputString)) {
						map.put("home", mAllKeyMap.get("home"));
						map.put("key_code", "home");
					// 查找back key
					}else{
						entry = (Entry)mAllKeyMap.get("back");
						if(entry != null && entry.matchValue(inputString)) {
							map.put("back", mAllKeyMap.get("back"));
							map.put("key_code", "back");
						}else{
							// 查找up
							entry = (Entry)mAllKeyMap.get("up");
							if(entry != null && entry.matchValue(inputString)) {
								map.put("up", mAllKeyMap.get("up"));
								map.put("key_code", "up");
							// 查找down
							}else{
								entry = (Entry)mAllKeyMap.get("down");
								if(entry != null && entry.matchValue(inputString)) {
									map.put("down", mAllKeyMap.get("down"));
									map.put("key_code", "down");
								}else {
									entry = (Entry)mAllKeyMap.get("left");
								    if(entry != null && entry.matchValue(inputString)) {
								    	map.put("left", mAllKeyMap.get("left"));
								    	map.put("key_code", "left");
								    }else {
								    	entry = (Entry)mAllKeyMap.get("right");
									    if(entry != null && entry.matchValue(inputString)) {
									    	map.put("right", mAllKeyMap.get("right"));
									    	map.put("key_code", "right");
									    }else {
									    	entry = (Entry)mAllKeyMap.get("shut_down");
										    if(entry != null && entry.matchValue(inputString)) {
										    	map.put("shut_down", mAllKeyMap.get("shut_down"));
										    	map.put("key_code", "shut_down");
										    }else {
										    	entry = (Entry)mAllKeyMap.get("channel_list");
											    if(entry != null && entry.matchValue(inputString)) {
											    	map.put("channel_list", mAllKeyMap.get("channel_list"));
											    	// channel_list is reported under the code "epg", not
											    	// under its own name.
											    	map.put("key_code", "epg");
											    }else {
											    	entry = (Entry)mAllKeyMap.get("record");
												    if(entry != null && entry.matchValue(inputString)) {
												    	map.put("record", mAllKeyMap.get("record"));
												    	map.put("key_code", "record");
												    }
											    }
										    }
									    }
								    }
								}
							}
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	// 传入输入字符串，生成关联改行输入的ArrayList<Entry>集合，可以根据参数“inputString”判断“是否属于某种entry”的情形
	// 例如属于“cctv类型”的输入或者属于“本地Entry”的输入等
	public ArrayList<Entry> parseChannelEntryList(String inputString) {

		ArrayList<Entry> list = new ArrayList<Entry>();
		Entry entry;
		
		ALog.i("originInputString = " + inputString);
		
		try {
			inputString = new String(inputString.toLowerCase().replace("。", "@").getBytes(), "UTF-8");
			
			// 匹配cctv类型的entry
			entry = getCCTVEntry(inputString);
			if(entry != null) {
				ALog.i("find cctventry");
				list.add(entry);
				
				Entry cctvEntry = getCCTVDetailEntry(inputString);
				if(cctvEntry != null) {
					ALog.i("find cctvdetailentry cctvEntry = " + cctvEntry.toString());
					list.add(cctvEntry);
				}else{
					String otherString = ((Entry)mAllChannelMap.get("cctv")).getValueToString();
					otherString += TxMap.SPLIT;
					// Without a matching detail, the cctv_other entry carries the processed input
					// itself as its value.
					list.add(new Entry("cctv_other", inputString));
				}
			// 匹配非cctv类型的卫视
			}else{
				// 匹配卫视想的Entry
				entry = getStarsEntry(inputString);
				if(entry != null) {
					list.add(entry);
					
					// 匹配地方卫视Entry
					entry = getProvinceEntry(inputString);
					if(entry != null) {
						ALog.i("find getProvinceEntry");
						list.add(entry);
					}
				}
			}
			
			// 以下是各种频道分支百搭
			
			// 匹配高清
			entry = getHighEntry(inputString);
			if(entry != null) {
				ALog.i("find HighEntry");
				list.add(entry);
			}

			// As in matchChannelMap, native is looked up even after a cctv or stars match.
			entry = getNativeEntry(inputString);
			if(entry != null) {
				ALog.i("find nativeEntry");
				list.add(entry);
			}
			// 将输入字符串自身也添加进去，为后面匹配做准备
			list.add(new Entry("self", inputString + TxMap.SPLIT + PingYinUtil.getPingYin(inputString)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	// 如达式高清，将输入按高清关键字拆分，作为hd_item*(0,1,2...n)类型的entry加入hd_detail列表
	public Entry addHDDetailEntry(String inputString) {
		
		Entry result = null;
		
		try {
			inputString = new String(inputString.toLowerCase().getBytes(), "UTF-8");
			Entry hdEntry = getHighEntry(inputString);
			if(hdEntry == null) {
				result = null;
			}else{

				ALog.i("entry.getValue()[entry.index] = " + hdEntry.getValue()[hdEntry.index]);
				// The keyword is the hd entry's value at hdEntry.index, read right after
				// getHighEntry matched. String.split treats it as a regular expression and drops
				// trailing empty pieces: with keyword "hd" and text "abc hd", the value becomes
				// ["abc "].
				String[] value = inputString.split(hdEntry.getValue()[hdEntry.index]);
				ArrayList<Entry> hdDetailList = (ArrayList<Entry>)mAllChannelMap.get("hd_detail");
				int size = hdDetailList.size();
				ALog.i("hd_detail size = " + hdDetailList.size());
				result = new Entry();
				result.setKey("hd_item" + size);
				result.setValue(value);
				ALog.i("hd_detail add entry = " + result.toString());
				hdDetailList.add(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	// 这部分和高清部分相似，不作细述
	public Entry addNativeDetailEntry(String inputString) {
		
		Entry result = null;

		try {
			inputString = new String(inputString.toLowerCase().getBytes(), "UTF-8");
			Entry natiiveEntry = getNativeEntry(inputString);
			if(natiiveEntry == null) {
				result = null;
			}else{
				ALog.i("entry.getValue()[entry.index] = " + natiiveEntry.getValue()[natiiveEntry.index]);
				String[] value = inputString.split(natiiveEntry.getValue()[natiiveEntry.index]);
				ArrayList<Entry> nativeDetailList = (ArrayList<Entry>)mAllChannelMap.get("native_detail");
				int size = nativeDetailList.size();
				ALog.i("Native Detail size = " + nativeDetailList.size());
				result = new Entry();
				result.setKey("native_item" + size);
				result.setValue(value);
				ALog.i("NativeDetailEntry add entry = " + result.toString());
				nativeDetailList.add(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
		
	/**
	 * Returns the stored cctv Entry if its value matches the text, else null; also null before
	 * parse has stored it.
	 */
	public Entry getCCTVEntry(String inputString) {
		Entry entry = (Entry)mAllChannelMap.get("cctv");
		if(entry == null) {
			return null;
		}else{
			if(!entry.matchValue(inputString)) {
				entry = null;
			}
		}
		return entry;
	}
	
	/**
	 * Returns the first province Entry whose value matches, scanning in the order parse built the
	 * list, or null.
	 */
	public Entry getProvinceEntry(String inputString) {
		ALog.i("");
		ArrayList<Entry> entryList = (ArrayList<Entry>) mAllChannelMap.get("province");
		if(entryList != null) {
			for(Entry entry : entryList) {
				if(entry.matchValue(inputString)) {
					return entry;
				}
			}	
		}
		return null;
	}
	
	/**
	 * cctv_detail1 is searched first and its first match wins; when that list is absent the method
	 * returns null without consulting cctv_detail2.
	 */
	public Entry getCCTVDetailEntry(String inputString) {
		ALog.i("");
		
		ArrayList<Entry> entryList = (ArrayList<Entry>) mAllChannelMap.get("cctv_detail1");
		if(entryList == null) {
			return null;
		}
		for(Entry entry : entryList) {
			if(entry.matchValue(inputString)) {
				ALog.i("find entry = " + entry.toString());
				return entry;
			}
		}
		
		// cctv_detail1中没有匹配时再查找cctv_detail2，其中cctv1不作为结果
		entryList = (ArrayList<Entry>) mAllChannelMap.get("cctv_detail2");
		if(entryList != null) {
			for(Entry entry : entryList) {
				if(entry.matchValue(inputString)) {
					ALog.i("find entry = " + entry.toString());
					// A cctv1 match from the second list is passed over and the scan continues, so
					// a later entry can still be returned.
					if(!entry.getKey().equals("cctv1")) {
						return entry;
					}	
				}
			}	
		}
		
		return null;
	}
	
	/**
	 * Same pattern as getCCTVEntry, for the stars entry.
	 */
	public Entry getStarsEntry(String inputString) {
		Entry entry = (Entry)mAllChannelMap.get("stars");
		if(entry == null) {
			return null;
		}else{
			if(!entry.matchValue(inputString)) {
				entry = null;
			}
		}
		return entry;
	}
	
	/**
	 * Same pattern as getCCTVEntry, for the hd entry.
	 */
	public Entry getHighEntry(String inputString) {
		Entry entry = (Entry)mAllChannelMap.get("hd");
		if(entry == null) {
			return null;
		}else{
			if(!entry.matchValue(inputString)) {
				entry = null;
			}
		}
		return entry;
	}
	
	/**
	 * Searches entries added by addHDDetailEntry, first match wins; empty until that method has
	 * run.
	 */
	public Entry getHighDetailEntry(String inputString) {
		ALog.i("");
		
		ArrayList<Entry> entryList = (ArrayList<Entry>) mAllChannelMap.get("hd_detail");
		if(entryList != null) {
			for(Entry entry : entryList) {
				if(entry.matchValue(inputString)) {
					ALog.i("find entry = " + entry.toString());
					return entry;
				}
			}	
		}
		return null;
	}
	
	/**
	 * Same pattern as getCCTVEntry, for the native entry, whose value may have been extended by
	 * setNativeMap.
	 */
	public Entry getNativeEntry(String inputString) {
		Entry entry = (Entry)mAllChannelMap.get("native");
		if(entry == null) {
			return null;
		}else{
		    ALog.i("value = " + entry.getValueToString());
			if(!entry.matchValue(inputString)) {
				entry = null;
			}
		}
		return entry;
	}
	
	/**
	 * Searches entries added by addNativeDetailEntry, first match wins.
	 */
	public Entry getNativeDetailEntry(String inputString) {
		ALog.i("");
		
		ArrayList<Entry> entryList = (ArrayList<Entry>) mAllChannelMap.get("native_detail");
		if(entryList != null) {
			for(Entry entry : entryList) {
				if(entry.matchValue(inputString)) {
					ALog.i("find entry = " + entry.toString());
					return entry;
				}
			}	
		}
		return null;
	}
	
	// 封装成map类型，便于查找
	public HashMap changeEntryListToMap(ArrayList<Entry> list) {
		HashMap map = new HashMap();
		if(list == null || list.size() == 0) {
			return map;
		}else {
			for(Entry entry : list) {
				map.put(entry.getKey(), entry);
			}
		}
		return map;
	}
	
	// 将map封装成ArrayList<Entry>的形式
	public ArrayList<Entry> changeMapToEntryList(HashMap map) {
		Collection<Entry> c = map.values();
		return new ArrayList<Entry>(c);
	}
	
		
	// 输入一个查询的频道名称和需要比对的用户输入的拼音，返回查询结果
	public boolean channelEquals(String searchString, String inputString) {
		boolean result = true;
		
		// 将频道名称解析成entry的格式
		HashMap searchMap = matchChannelMap(searchString);

		// 如果查找自带输入
		Entry entry = (Entry)searchMap.get("self");
		if(entry.matchValue(inputString)) {
			return true;
		}
		
		// 将输入的拼音解析成entry的列表矩阵，用于判断输入
		ArrayList<Entry> inputList = parseChannelEntryList(inputString);
		
		if(channelContains(inputList, searchMap) && channelContains(searchMap, inputList)) {
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Same as the String overload with the search map already built by matchChannelMap, which
	 * saves re-parsing a fixed channel name for each input.
	 */
	public boolean channelEquals(HashMap searchMap, String inputString) {
		boolean result = true;
		
		// 如果查找自带输入
		Entry entry = (Entry)searchMap.get("self");
		if(entry.matchValue(inputString)) {
			return true;
		}
		
		// 将输入的拼音解析成entry的列表矩阵，用于判断输入
		ArrayList<Entry> inputList = parseChannelEntryList(inputString);
		
		if(channelContains(inputList, searchMap) && channelContains(searchMap, inputList)) {
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Expects both the map and the list to hold a "self" entry, as matchChannelMap and
	 * parseChannelEntryList always add; the direct test uses the input's self value, text plus
	 * pinyin.
	 */
	public boolean channelEquals(HashMap searchMap, ArrayList<Entry> inputList) {
		boolean result = true;
		
		HashMap inputMap = changeEntryListToMap(inputList);
		Entry entry = (Entry)searchMap.get("self");
		Entry inputEntry = (Entry)inputMap.get("self");
		// 如果查找自带输入
		if(entry.matchValue(inputEntry.getValueToString())) {
			return true;
		}
		
		if(channelContains(inputList, searchMap) && channelContains(searchMap, inputList)) {
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Converts both sides so the check asks whether every key of searchMap's entries appears among
	 * the list's keys.
	 */
	public boolean channelContains(ArrayList<Entry> list, HashMap searchMap) {
		HashMap inputMap = changeEntryListToMap(list);
		return channelContains(inputMap, changeMapToEntryList(searchMap));
	}
	
	public boolean channelContains(HashMap searchMap, String inputString) {
		ArrayList<Entry> inputList = parseChannelEntryList(inputString);
		return inputList==null? false:channelContains(searchMap, inputList);
	}
	
	/**
	 * With one entry, which from parseChannelEntryList can only be "self", falls back to matching
	 * the map's self entry against that value, so the map must hold "self". With more entries,
	 * every entry's key must be present in the map; only keys are compared, not values.
	 */
	public boolean channelContains(HashMap searchMap, ArrayList<Entry> inputList) {
		
		boolean result = false;
		
		if(inputList.size() == 0) {
			result=false;
		}else if(inputList.size() == 1) {
			result = ((Entry)searchMap.get("self")).matchValue(inputList.get(0).getValueToString());
		}else{
			for(Entry inputEntry : inputList) {
				ALog.i("entry = " + inputEntry.toString());
				boolean flag = channelContains(searchMap, inputEntry);
				if(!flag) {
					result = false;
					break;
				}else{
					result = true;
				}
			}
			ALog.i("find result" + result);
		}
		
		return result;
	}
	
	// 判断原始查找内容的map中是否有和该entry相同key的entry
	public boolean channelContains(HashMap searchMap, Entry entry) {
		// 如果为null，则直接不通过
		if(searchMap.get(entry.getKey()) == null) {
			return false;
		}else{
			return true;
		}
	}
	
	// 给出查找内容和输入内容，判断输入内容是否包含查找内容
	public boolean channelContains(String searchString, String inputString) {
		
		// 将查询内容解析成entry格式
		HashMap searchMap = matchChannelMap(searchString);
				
		// 将输入内容解析成entry格式
		ArrayList<Entry> inputList = parseChannelEntryList(inputString);
		
		boolean result=true;
		for(Entry inputEntry : inputList) {
			if(channelContains(searchMap, inputEntry)==false) {
				result = false;
				return result;
			}
		}
		return result;
	}
	
	// 输入用户输入的拼音，判断其应该对应哪个按键
	public String getKeyCode(String inputString) {
		HashMap entryList = matchKeyMap(inputString);
		
		ALog.i("map = " + entryList.toString());
		
		if(entryList != null && !entryList.isEmpty()) {
			return (String)entryList.get("key_code");
		}
		
		return null;
	}
     
}
