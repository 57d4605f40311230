// Stand-in for the et.song IR library's IPTV remote (closed library, not to be had): 23 keys 0x2101..0x212D.
package et.song.remote.instance;

public class IPTV extends KeyRemote {
	public IPTV() {
		super(0x2100, 23);
	}
}
