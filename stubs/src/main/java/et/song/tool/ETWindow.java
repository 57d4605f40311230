// Stand-in for the et.song IR library's window helpers (closed library, not to be had): screen size
// in pixels and keep-screen-on.
package et.song.tool;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ETWindow {
	private static DisplayMetrics metrics(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int GetWindowWidth(Activity a) {
		return metrics(a).widthPixels;
	}

	public static int GetWindowHeight(Activity a) {
		return metrics(a).heightPixels;
	}

	public static void ScreenON(Activity a) {
		a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
