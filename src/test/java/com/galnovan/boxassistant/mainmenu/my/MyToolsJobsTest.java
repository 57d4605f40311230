/*
 * Drives two rows of the My tab from the click to the screen's result. row() hosts MyFragment,
 * clicks a list position, checks the class of the started intent and builds that screen from it;
 * waitFinished then idles the main looper until the screen finishes. The share test picks a
 * platform once and cancels once, reading what ShareSDK recorded. The scan test installs a
 * FrameSource that feeds generated frames to CaptureActivity from its own thread.
 */
package com.galnovan.boxassistant.mainmenu.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.social.shared.view.SharedConst;
import com.galnovan.boxassistant.sweep.camera.FrameSource;
import com.galnovan.boxassistant.sweep.view.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Share the app and scan a QR code, from the My tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class MyToolsJobsTest {

	/** Taps a row of the My tab and starts the screen it asks for. */
	private static <T extends Activity> T row(int position, Class<T> expected) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) host.findViewById(R.id.content_list)).performItemClick(null, position, 0);
		// The click's intent is taken from the host's started-activity queue.
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		// The same intent is passed on, so the new screen sees its extras and data.
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	/**
	 * Polls for up to 15 s, idling every 20 ms; unlike Screens.waitFor it does not fail early but
	 * asserts once after the loop.
	 */
	private static void waitFinished(Activity a) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("screen still open", a.isFinishing());
	}

	/** Sharing on a picked platform completes (RESULT_OK); dismissing the platform list cancels. */
	@Test
	public void shareTheAppReportsCompletion() throws Exception {
		ShareActivity share = row(5, ShareActivity.class);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the platform list is the one recorded as "WechatMoments" below.
		shadowOf(list).clickOnItem(1);
		waitFinished(share);
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		String shared = ShareSDK.getShares().get(0);
		// The recorded share is the assert message, so a failure shows what was sent.
		assertTrue(shared, shared.startsWith("WechatMoments ") && shared.contains("url=" + SharedConst.USER_SHARED_URL));

		ShareActivity again = row(5, ShareActivity.class);
		// Cancelling the list must finish the screen with RESULT_CANCELED and add no share: the
		// count stays at 1 from the first run.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertEquals(1, ShareSDK.getShares().size());
	}

	/** The scanner skips frames without a code and returns the text of the first code it sees. */
	@Test
	public void scanReturnsTheCodesText() throws Exception {
		final String text = "https://www.boxvendor.example/vnum.aspx?pcode=A1";
		// The code is rendered as a 200 × 200 matrix, then as ARGB pixels at index y * 200 + x,
		// black for set modules and white otherwise.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] px = new int[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				px[y * 200 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		final RGBLuminanceSource code = new RGBLuminanceSource(200, 200, px);
		// A uniform frame carrying no code.
		final RGBLuminanceSource blank = new RGBLuminanceSource(200, 200, new int[200 * 200]);
		CaptureActivity.setFrameSource(new FrameSource() {
			// volatile so the feeding thread sees stop() clearing the flag.
			volatile boolean on;

			public void start(SurfaceHolder preview, final FrameListener listener) {
				on = true;
				new Thread() {
					public void run() {
						// Frames 0 to 4 are blank and each later one carries the code, one every
						// 30 ms, so the scanner has to pass over five frames before it can decode.
						for (int n = 0; on; n++) {
							listener.onFrame(n < 5 ? blank : code);
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}.start();
			}

			public void stop() {
				on = false;
			}
		});
		// The frame source is set before row() builds and sets up the scanner.
		CaptureActivity scan = row(3, CaptureActivity.class);
		waitFinished(scan);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// The decoded text comes back in the result intent under CaptureActivity.RESULT.
		assertEquals(text, shadowOf(scan).getResultIntent().getStringExtra(CaptureActivity.RESULT));
	}
}
