// Stand-in for the et.song IR library's open callback (closed library, not to be had): status 0 ok, -1 failed.
package et.song.tg.face;

public interface IFinish {
	void OpenCallbk(int status);
}
