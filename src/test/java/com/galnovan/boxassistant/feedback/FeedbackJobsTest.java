package com.galnovan.boxassistant.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.galnovan.boxassistant.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.TabHostShadow;
import stubs.cloud.FeedbackServer;
import stubs.cloud.StandInCloud;
import stubs.media.MediaStoreProvider;

/** Feedback (My -> feedback) against the stand-in feedback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class FeedbackJobsTest {
	/**
	 * Started on port 9999 in setUp and stopped in tearDown, so no server outlives its test.
	 */
	private StandInCloud cloud;
	private FeedbackServer server;

	@Before
	public void setUp() throws Exception {
		cloud = new StandInCloud(9999).start();
		// The server keeps each report in reports; its statusHeader flag decides whether answers
		// carry a status header.
		server = FeedbackServer.serve(cloud);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private static void tap(GridView grid, int position) {
		// The cell view is freshly built by the adapter, and the position doubles as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The current tab's screen, started from its tab spec as the tab host would. */
	@SuppressWarnings("unchecked")
	private static GridView tabGrid(FeedBackTabActivity tabs) throws Exception {
		// The tab host's shadow gives the current tab spec, and the spec's shadow gives the intent
		// the tab would start.
		Intent i = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// This builds a separate activity instance from that intent; the tab host does not hold
		// it.
		return (GridView) Robolectric.buildActivity(cls, i).setup().get().findViewById(R.id.feedback_gridview);
	}

	private static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		// getNextStartedActivity consumes the intent, so each call needs its own fresh start; with
		// none pending, the null intent fails before the assert.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Presses send and waits (up to 15 s) for the result toast. */
	private static String send(FeedBackTabActivity tabs) throws Exception {
		// Without this reset, a toast left over from an earlier send would end the wait at once.
		ShadowToast.reset();
		tabs.findViewById(R.id.txt_send).performClick();
		long end = System.currentTimeMillis() + 15000;
		// Sleeping gives the sending thread real time, and idle runs whatever it posted to the
		// main thread. After 15 s with no toast, send returns null.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** A photo under DCIM in the MediaStore, picked in FeedBackPicView from OtherFeedBack. */
	private File pickPhoto(OtherFeedBack other) throws Exception {
		File f = new File(other.getFilesDir(), "DCIM/shot.png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues v = new ContentValues();
		// The path and size must match the file, because the server reports each photo as
		// name:length (compared at the end of the first test).
		v.put("_data", f.getPath());
		v.put("_size", f.length());
		v.put("_display_name", f.getName());
		v.put("mime_type", "image/png");
		v.put("date_modified", 1700000000L);
		other.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// The add button is expected to start FeedBackPicView, and next asserts that it did.
		other.findViewById(R.id.add_pic).performClick();
		ActivityController<FeedBackPicView> pics = next(FeedBackPicView.class);
		tap((GridView) pics.get().findViewById(R.id.pic_gridview), 0);
		// Ending the picker's lifecycle hands control back to OtherFeedBack.
		pics.pause().stop().destroy();
		return f;
	}

	@Test
	public void sendsCheckedProblemsTextAndPhotos() throws Exception {
		FeedBackTabActivity tabs = Robolectric.buildActivity(FeedBackTabActivity.class).setup().get();
		GridView grid = tabGrid(tabs);
		// Cells 0 and 2 are sent as items 1 and 3 (position plus one, per the assert below).
		tap(grid, 0);
		tap(grid, 2);
		// Cell 6 is not sent as an item; it opens OtherFeedBack, which the next line requires.
		tap(grid, 6);
		ActivityController<OtherFeedBack> screen = next(OtherFeedBack.class);
		OtherFeedBack other = screen.get();
		((EditText) other.findViewById(R.id.edit_feedback)).setText("节目单");
		((EditText) other.findViewById(R.id.edit_des)).setText("换台后\"EPG\"不更新");
		File photo = pickPhoto(other);
		// back from the picker: the screen resumes and reloads its fields from the manager
		screen.pause().stop().restart().start().resume();
		// Submit hands the form back before send runs; without it the text and photo checks below
		// would see nothing.
		other.findViewById(R.id.submit).performClick();
		assertEquals("发送成功,谢谢您的反馈!", send(tabs));
		FeedbackServer.Report r = server.reports.get(0);
		assertEquals(Arrays.asList(1, 3), r.items);
		assertEquals(1, r.json.getInt("proKind"));
		assertEquals("节目单", r.json.getJSONObject("other").getString("proType"));
		assertEquals("换台后\"EPG\"不更新", r.json.getJSONObject("other").getString("proDesc"));
		assertEquals(Arrays.asList(photo.getName() + ":" + photo.length()), r.photos);
	}

	/** Nothing picked is refused before sending; the server's error answers (code 4, no status header) show as errors. */
	@Test
	public void emptyReportIsRefusedAndServerErrorsShowAsErrors() throws Exception {
		FeedBackTabActivity tabs = Robolectric.buildActivity(FeedBackTabActivity.class).setup().get();
		// With nothing checked, the refusal toast comes straight back.
		assertEquals("请先选择要反馈的问题!", send(tabs));
		// The empty cloud log proves that the refused send made no request.
		assertTrue(cloud.log.isEmpty());
		tabs.mTabHost.setCurrentTab(1);
		GridView grid = tabGrid(tabs);
		// On tab 1, cell 7 is the one that opens OtherFeedBack.
		tap(grid, 7);
		pickPhoto(next(OtherFeedBack.class).get());
		// The server's code 4 shows up in the toast.
		assertEquals("发送失败,服务器错误(4)!", send(tabs));
		// One more problem is checked before the second send.
		tap(grid, 1);
		// Dropping the status header makes the app show its network error instead of a server
		// error.
		server.statusHeader = false;
		assertEquals("网络异常,请检查网络连接!", send(tabs));
	}
}
