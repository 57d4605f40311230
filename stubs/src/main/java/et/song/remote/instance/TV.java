// Stand-in for the et.song IR library's TV remote (closed library, not to be had): 25 keys 0x2001..0x2031.
package et.song.remote.instance;

public class TV extends KeyRemote {
	public TV() {
		super(0x2000, 25);
	}
}
