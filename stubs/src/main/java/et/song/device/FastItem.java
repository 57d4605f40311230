// Stand-in for the et.song library's fast-match item (closed library, not to be had): one candidate
// code set (row, col) with its Dice score against a learned key.
package et.song.device;

public class FastItem {
	public int row;
	public int col;
	public String name;
	public double dice;

	public FastItem(int row, int col, String name, double dice) {
		this.row = row;
		this.col = col;
		this.name = name;
		this.dice = dice;
	}
}
