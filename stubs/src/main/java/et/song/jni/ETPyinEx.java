// Stand-in for the et.song library's pinyin helper (closed library, not to be had; it had a native
// table): spells Han characters in toneless lowercase pinyin with Android's ICU transliterator,
// syllables run together (长虹 -> "zhanghong"); other characters stay as they are.
package et.song.jni;

import android.icu.text.Transliterator;

public class ETPyinEx {
	private static Transliterator sHanLatin;

	static synchronized String[] syllables(String s) {
		if (sHanLatin == null) {
			sHanLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		return sHanLatin.transliterate(s).trim().split("\\s+");
	}

	public static String Pyin(String s) {
		StringBuilder sb = new StringBuilder();
		for (String p : syllables(s)) {
			sb.append(p.toLowerCase(java.util.Locale.ROOT));
		}
		return sb.toString();
	}
}
