package com.galnovan.boxassistant.healthy.tempcontrol.main;

import java.util.Comparator;
import java.util.Locale;

/** Orders brands by pinyin, those not starting with a letter ('#') last. */
public class PinyinComparator implements Comparator<AdapterPYinItem> {
	@Override
	public int compare(AdapterPYinItem a, AdapterPYinItem b) {
		boolean aOther = a.getLetter() == '#';
		if (aOther != (b.getLetter() == '#')) {
			return aOther ? 1 : -1;
		}
		return a.getPinyin().toLowerCase(Locale.ROOT).compareTo(b.getPinyin().toLowerCase(Locale.ROOT));
	}
}
