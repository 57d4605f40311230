// Stand-in for the et.song IR library's transport interface (closed library, not to be had): the
// channel the app implements (TempP2PIo, ETBleClient) to carry IR frames to and from the IR module.
package et.song.tg.face;

public interface ITg {
	void open(IFinish finish) throws Exception;

	void close();

	void ioctl(int cmd) throws Exception;

	int read(byte[] buf, int len) throws Exception;

	int write(byte[] buf, int len) throws Exception;
}
