// Stand-in for the et.song library's fast-match order (closed library, not to be had): best Dice
// score first, equal scores by column.
package et.song.device;

import java.util.Comparator;

public class FastComparator implements Comparator<FastItem> {
	public int compare(FastItem a, FastItem b) {
		int c = Double.compare(b.dice, a.dice);
		return c != 0 ? c : a.col - b.col;
	}
}
