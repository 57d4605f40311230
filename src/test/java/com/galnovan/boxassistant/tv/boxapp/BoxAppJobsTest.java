package com.galnovan.boxassistant.tv.boxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.BoxSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import stubs.StandIns;
import stubs.box.AppRecommendModule;
import stubs.cloud.AppMarketServer;

/** Apps on the box, against the stand-in market (down.znds.com) and the stand-in box (APPRECOMMEND). */
@RunWith(RobolectricTestRunner.class)
public class BoxAppJobsTest {

	private StandIns standIns;
	private AppMarketServer market;
	private AppRecommendModule box;
	/**
	 * The recommend activity supplies string resources and the rmtext view used for removal; one
	 * test rebuilds it after adding box apps.
	 */
	private AppRecommendActivity activity;

	@Before
	public void setUp() throws Exception {
		standIns = BoxSession.connect();
		box = AppRecommendModule.on(standIns.box);
		market = new AppMarketServer(80).start();
		activity = Robolectric.buildActivity(AppRecommendActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		market.stop();
		BoxSession.stop(standIns);
	}

	/**
	 * Builds a fresh activity on each call, so each tab helper starts its own loading from
	 * scratch.
	 */
	private <T extends Activity> T tab(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static void waitFor(String what, final Callable<Boolean> c) throws Exception {
		BoxSession.waitFor(what, c);
	}

	/**
	 * Every child must be a TextView, otherwise the cast throws.
	 */
	private static List<String> titles(android.view.ViewGroup grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.add(((TextView) grid.getChildAt(i)).getText().toString());
		}
		return out;
	}

	/**
	 * Waits until the first section shows its 4 hot apps, so callers can click child 0 right away.
	 */
	private MarketAppActivity market() throws Exception {
		final MarketAppActivity apps = tab(MarketAppActivity.class);
		waitFor("hot apps", new Callable<Boolean>() {
			public Boolean call() {
				return apps.briefview.classifiedViews[0].layout.getChildCount() == 4;
			}
		});
		return apps;
	}

	private static void waitRows(final MarketActivity apps, final int n) throws Exception {
		waitFor(n + " detail rows", new Callable<Boolean>() {
			public Boolean call() {
				// Both the switch to the detail view and the exact row count n must hold.
				return apps.contentview == apps.detailview && apps.detailview.infoList.getChildCount() == n;
			}
		});
	}

	private static AppInfoView row(MarketActivity apps, int i) {
		return (AppInfoView) apps.detailview.infoList.getChildAt(i);
	}

	private BoxAppActivity boxGrid(int n) throws Exception {
		BoxAppActivity grid = tab(BoxAppActivity.class);
		waitGrid(grid, n);
		return grid;
	}

	private static void waitGrid(final BoxAppActivity grid, final int n) throws Exception {
		waitFor(n + " box apps with icons", new Callable<Boolean>() {
			public Boolean call() {
				// Any app still without an icon keeps the wait going, even when the count already
				// equals n.
				for (int i = 0; i < grid.layout.getChildCount(); i++) {
					if (((BoxApp) grid.layout.getChildAt(i).getTag()).icon == null) {
						return false;
					}
				}
				return grid.layout.getChildCount() == n;
			}
		});
	}

	private void waitLabel(final AppInfoView row, final int resId) throws Exception {
		waitFor("install label", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(resId).equals(row.installBtn.getText().toString());
			}
		});
	}

	@Test
	public void browseMarketSectionsDetailsAndSearch() throws Exception {
		final MarketAppActivity apps = market();
		assertEquals(Arrays.asList("体育3", "休闲1", "教育2", "掌机2"), titles(apps.briefview.classifiedViews[0].layout));
		waitFor("live apps", new Callable<Boolean>() {
			public Boolean call() {
				return apps.briefview.classifiedViews[1].layout.getChildCount() == 3;
			}
		});
		assertEquals(Arrays.asList("直播1", "直播2", "直播3"), titles(apps.briefview.classifiedViews[1].layout));
		apps.briefview.classifiedViews[0].layout.getChildAt(0).performClick();
		waitRows(apps, 4);
		assertEquals("体育3", row(apps, 0).title.getText().toString());
		// The misc line joins the size and the date with a space.
		assertEquals("4MB 2014-06-12", row(apps, 0).misc.getText().toString());
		// Back returns to the section view, where the search box and icon are used next.
		apps.onBackPressed();
		apps.briefview.editText.setText("ZHIBO");
		apps.briefview.searchIcon.performClick();
		waitRows(apps, 3);
		assertEquals(Arrays.asList("直播1", "直播2", "直播3"), Arrays.asList(row(apps, 0).title.getText().toString(),
				row(apps, 1).title.getText().toString(), row(apps, 2).title.getText().toString()));
	}

	/** A section's detail list scrolls, and dragging it at its end loads the next apps. */
	@Test
	public void detailListDraggedToItsEndLoadsMoreApps() throws Exception {
		MarketAppActivity apps = market();
		apps.briefview.classifiedViews[0].layout.getChildAt(0).performClick();
		waitRows(apps, 4);
		ScrollView scroll = apps.detailview.scroll;
		// Scrolling by the list's full height leaves the view at its bottom end, since ScrollView
		// clamps the position.
		scroll.scrollTo(0, apps.detailview.infoList.getHeight());
		assertTrue(scroll.getScrollY() > 0);
		long t = SystemClock.uptimeMillis();
		// A drag from y 300 to y 100 at x 100, upward by 200 pixels, with every event stamped at
		// the same time t.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// 4 rows become 14, so the drag loaded 10 more.
		waitRows(apps, 14);
	}

	@Test
	public void installFromMarketAddsTheAppToTheBoxGrid() throws Exception {
		BoxAppActivity grid = boxGrid(2);
		MarketAppActivity apps = market();
		apps.briefview.classifiedViews[0].layout.getChildAt(0).performClick();
		waitRows(apps, 1);
		row(apps, 0).installBtn.performClick();
		waitLabel(row(apps, 0), R.string.boxapp_appinfo_installed);
		waitGrid(grid, 3);
		// The box must record version code 3 for the installed package.
		assertEquals(3, box.apps.get("com.market.tiyu3").vercode);
		assertEquals(Arrays.asList("设置", "数字电视", "体育3"), titles(grid.layout));
	}

	/** A market app whose title has a '"' gets onto the box's app list with its title intact. */
	@Test
	public void installKeepsAQuotedTitle() throws Exception {
		for (AppMarketServer.App a : market.apps) {
			if (a.packname.equals("com.market.tiyu3")) {
				a.title = "体育\"3\"";
			}
		}
		MarketAppActivity apps = market();
		apps.briefview.classifiedViews[0].layout.getChildAt(0).performClick();
		waitRows(apps, 1);
		row(apps, 0).installBtn.performClick();
		waitLabel(row(apps, 0), R.string.boxapp_appinfo_installed);
		assertEquals("体育\"3\"", box.apps.get("com.market.tiyu3").title);
	}

	@Test
	public void boxAppsAreListedSortedWithTheirIcons() throws Exception {
		BoxAppActivity grid = boxGrid(2);
		assertEquals(Arrays.asList("设置", "数字电视"), titles(grid.layout));
		// Index 1 of getCompoundDrawables is the top drawable; the second grid entry's icon must
		// be 48 pixels wide.
		BoxIconDrawable icon = (BoxIconDrawable) ((TextView) grid.layout.getChildAt(1)).getCompoundDrawables()[1];
		assertEquals(48, icon.getBitmap().getWidth());
	}

	@Test
	public void uninstallByDropOrSelectionRemovesAppsFromTheBox() throws Exception {
		BoxAppActivity grid = boxGrid(2);
		// Robolectric's window has no valid surface, so the long press cannot start the drag: the drop
		// carries the text such a drag carries.
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
				DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			// Each drag event carries the same plain-text clip naming the app to remove, in the
			// remove:{json} form.
			activity.rmtext.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipData(ClipData.newPlainText(
					"com.box.dtv", "remove:{\"pkgname\":\"com.box.dtv\",\"apptitle\":\"数字电视\"}")).build());
		}
		waitGrid(grid, 1);
		assertEquals(Arrays.asList("设置"), titles(grid.layout));
		// Clicking the one app left marks it for removal; clicking rmtext then removes every
		// marked app and empties the selection.
		grid.layout.getChildAt(0).performClick();
		assertEquals(1, PrepareRMBoxApp.getInstance().getRMApps().size());
		activity.rmtext.performClick();
		waitGrid(grid, 0);
		assertTrue(box.apps.isEmpty());
		assertTrue(PrepareRMBoxApp.getInstance().getRMApps().isEmpty());
	}

	@Test
	public void installLabelsFollowTheBoxAndAFailedInstallCanBeRetried() throws Exception {
		// Box versions 2 and 1 are set before the activity is rebuilt, so the first row reads
		// upgrade for its version 2 and the second reads installed.
		box.add("com.market.tiyu3", "体育3", 2);
		box.add("com.market.xiuxian1", "休闲1", 1);
		activity = Robolectric.buildActivity(AppRecommendActivity.class).setup().get();
		MarketAppActivity apps = market();
		apps.briefview.classifiedViews[0].layout.getChildAt(0).performClick();
		waitRows(apps, 3);
		waitLabel(row(apps, 0), R.string.boxapp_appinfo_upgradetobox);
		waitLabel(row(apps, 1), R.string.boxapp_appinfo_installed);
		assertEquals("教育2", row(apps, 2).title.getText().toString());
		// Dropping jiaoyu2 from the market makes its install fail.
		for (AppMarketServer.App a : market.apps) {
			if (a.packname.equals("com.market.jiaoyu2")) {
				market.apps.remove(a);
			}
		}
		row(apps, 2).installBtn.performClick();
		// The installing label is set at once on click, before the failure turns it back into
		// install-to-box with canInstall true again.
		assertEquals(activity.getString(R.string.boxapp_appinfo_installing), row(apps, 2).installBtn.getText().toString());
		waitLabel(row(apps, 2), R.string.boxapp_appinfo_installtobox);
		assertTrue(row(apps, 2).canInstall);
		assertTrue(!box.apps.containsKey("com.market.jiaoyu2"));
	}

	@Test
	public void marketJsonParseAndPaging() throws Exception {
		DBOpenApi api = new DBOpenApi();
		// With start 1 and end 3, only keys 1 and 2 become briefs; key 0, key 3 and total are
		// skipped.
		api.start = 1;
		api.end = 3;
		ArrayList<AppBrief> briefs = api.parseAppBrief(new StringBuffer("{\"0\":{\"apptitle\":\"a\"},\"total\":\"9\","
				+ "\"1\":{\"view\":\"http:\\/\\/h\\/v.php?id=1\",\"apptitle\":\"\\u76f4\\u64ad1\",\"size\":\"1\"},"
				+ "\"2\":{\"appid\":7,\"packname\":\"p.q\"},\"3\":{\"apptitle\":\"d\"}}"));
		assertEquals(2, briefs.size());
		// Escaped slashes and unicode escapes come back decoded, and the numeric appid 7 becomes
		// the string "7".
		assertEquals("http://h/v.php?id=1", briefs.get(0).view);
		assertEquals("直播1", briefs.get(0).apptitle);
		assertEquals("7", briefs.get(1).appid);
		assertEquals("p.q", briefs.get(1).packname);
		AppDetail detail = api.parseAppDetail(new StringBuffer("{\"downurl\":\"http:\\/\\/d\\/x.apk\",\"appcode\":\"12\"}"));
		assertEquals("http://d/x.apk", detail.downurl);
		assertEquals(12, detail.getVersionCode());

		// Two null slots, each filled by its callback; end 40 picks slot 0 and end 30 picks slot
		// 1.
		final List<ArrayList<AppBrief>> pages = new ArrayList<ArrayList<AppBrief>>(Arrays.asList(null, null));
		for (final int[] range : new int[][] {{20, 40}, {25, 30}}) {
			new DBOpenApi().requestAppList(DBOpenApi.API_HOT, DBOpenApi.RANDING_HOT, range[0], range[1], new AppBriefListener() {
				public void OnBriefRequestFinished(ArrayList<AppBrief> list) {
					pages.set(range[1] == 40 ? 0 : 1, list);
				}
			});
		}
		waitFor("pages", new Callable<Boolean>() {
			public Boolean call() {
				return pages.get(0) != null && pages.get(1) != null;
			}
		});
		assertEquals(19, pages.get(0).size());
		assertEquals(5, pages.get(1).size());
		for (int i = 0; i < 5; i++) {
			// The second page starts at 25, which is 5 past the first page's 20, so its five apps
			// must match items 5 to 9 of the first.
			assertTrue(pages.get(1).get(i).same(pages.get(0).get(5 + i)));
		}
	}
}
