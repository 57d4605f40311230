/*
 * Sorts BoxApp lists in place by the pinyin of each app name. One shared comparator, returned by
 * getInstance, keeps a cache of pinyin strings so that each package's name is converted only once.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.healthy.tempcontrol.main.PingYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BoxAppSort implements Comparator<BoxApp>{
	static volatile BoxAppSort sort = null;
	
	HashMap<String, String> pkgPinyin = new HashMap<String, String>();
	
	private BoxAppSort(){}
	
	public static BoxAppSort getInstance(){
		if(sort == null){
			synchronized(BoxAppSort.class){
				if(sort == null){
					sort = new BoxAppSort();
				}
			}
		}
		return sort;
	}
	
	@Override
	public int compare(BoxApp object1, BoxApp object2) {
		// The cache is keyed by package name, so the first pinyin computed for a package is reused
		// in every later comparison and sort.
		String pinyin1 = pkgPinyin.get(object1.packageName);
		if(pinyin1 == null){
			pinyin1 = PingYinUtil.getPingYin(object1.appName);
			pkgPinyin.put(object1.packageName, pinyin1);
		}
		String pinyin2 = pkgPinyin.get(object2.packageName);
		if(pinyin2 == null){
			pinyin2 = PingYinUtil.getPingYin(object2.appName);
			pkgPinyin.put(object2.packageName, pinyin2);
		}
		return pinyin1.compareTo(pinyin2);
	}
	
	public void sort(ArrayList<BoxApp> apps){
		Collections.sort(apps, this);
	}

}
