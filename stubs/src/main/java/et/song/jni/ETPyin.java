// Stand-in for the et.song library's pinyin converter (closed library, not to be had): mode 1 gives
// the first letter of each syllable, any other mode the full spelling as ETPyinEx.
package et.song.jni;

import java.io.UnsupportedEncodingException;

public class ETPyin {
	public static String Pyin(String s, int mode) throws UnsupportedEncodingException {
		if (mode != 1) {
			return ETPyinEx.Pyin(s);
		}
		StringBuilder sb = new StringBuilder();
		for (String p : ETPyinEx.syllables(s)) {
			if (p.length() > 0) {
				sb.append(Character.toLowerCase(p.charAt(0)));
			}
		}
		return sb.toString();
	}
}
