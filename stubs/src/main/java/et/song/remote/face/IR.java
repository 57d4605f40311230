// Stand-in for the et.song IR library's remote interface (closed library, not to be had): builds a
// key's IR frame for a code set, given as a global row, or as a brand row and a column within it.
package et.song.remote.face;

public interface IR {
	byte[] Search(int row, int key) throws Exception;

	byte[] Search(int row, int col, int key) throws Exception;

	/** Number of code sets (columns) of brand row. */
	int GetBrandCount(int row) throws Exception;
}
