/*
 * Runs the shop tab against ShopServer on a StandInCloud at port 9999, started before each test
 * and stopped after it. shopTab() hosts ShopFragment and marks it visible. The test waits for
 * products, banners and downloaded images; then opened() turns the intent of each tap into a
 * TxShopMainActivity whose WebView must load the tapped link. ShopCacheTest reuses waitFor and
 * shopTab.
 */
package com.galnovan.boxassistant.mainmenu.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.shop.view.AbSlidingPlayView;
import com.galnovan.boxassistant.shop.TxShopMainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.cloud.ShopServer;
import stubs.cloud.StandInCloud;

/** The shop tab against the stand-in shop server. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
	private StandInCloud cloud;
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before any tab is built; ShopCacheTest keys its cache file by the same property.
		System.setProperty("boxassistant.shopInfoUrl", ShopServer.INFO_URL);
		cloud = new StandInCloud(9999).start();
		shop = ShopServer.serve(cloud);
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/** Waits with the main looper idled; fails after 20 s. */
	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		// The same loop as Screens.waitFor, with a 20 s limit.
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Shows a downloaded image (the stand-in's are 48 px wide), not the placeholder. */
	static boolean shown(ImageView v) {
		// The 48 px width tells a downloaded bitmap from the placeholder drawable.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 48;
	}

	/** The shop tab as the main pager shows it: created, then made the visible page. */
	static View shopTab() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ShopFragment tab = new ShopFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Setting the visible hint after the add mirrors the pager making this page current.
		tab.setUserVisibleHint(true);
		return tab.getView();
	}

	private static WebView opened(View tab, String url) {
		// The tab's context is its host activity; each call takes the next queued intent, so each
		// tap must be followed by its own opened() call.
		Intent i = shadowOf((FragmentActivity) tab.getContext()).getNextStartedActivity();
		assertEquals(TxShopMainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(url, i.getDataString());
		TxShopMainActivity page = Robolectric.buildActivity(TxShopMainActivity.class, i).setup().get();
		// Follows TxShopMainActivity's layout: the WebView is the second child of the first view
		// under the content root, so a layout change breaks this lookup.
		return (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void shopHomeListsBannersAndProductsAndTapsOpenTheirPages() throws Exception {
		View root = shopTab();
		final ListView list = (ListView) root.findViewById(R.id.home_product_list);
		final AbSlidingPlayView banners = (AbSlidingPlayView) root.findViewById(R.id.home_shop_info_flipper);
		waitFor("products and banners", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 2 && banners.getCount() == 2;
			}
		});
		assertEquals("3D眼镜", ((TextView) list.getChildAt(0).findViewById(R.id.shop_product_adapter_list_title)).getText().toString());
		assertEquals("￥99", ((TextView) list.getChildAt(0).findViewById(R.id.shop_product_adapter_list_price)).getText().toString());
		// Row 1 is built by the adapter with no view to reuse; it shows a coming-soon text where
		// the price would be.
		View row1 = list.getAdapter().getView(1, null, list);
		assertEquals("即将上市，敬请期待", ((TextView) row1.findViewById(R.id.shop_product_adapter_list_price)).getText().toString());
		final ImageView pic = (ImageView) list.getChildAt(0).findViewById(R.id.shop_product_adapter_list_pic);
		final ImageView banner = (ImageView) ((ViewGroup) banners.getChildAt(0)).getChildAt(0);
		// Images arrive after the text, so a second wait follows.
		waitFor("images", new Callable<Boolean>() {
			public Boolean call() {
				return shown(pic) && shown(banner);
			}
		});
		// Log entries are host, a space, then path; both image requests must appear.
		assertTrue(cloud.log.contains("www.shop.example /img.aspx?pid=39") && cloud.log.contains("www.shop.example /img.aspx?pid=b1"));

		// Product 1, banner 0 and the forum icon are tapped in turn, and each page is checked
		// before the next tap.
		list.performItemClick(row1, 1, 1);
		assertEquals(shop.products.get(1).link, shadowOf(opened(root, shop.products.get(1).link)).getLastLoadedUrl());
		banner.performClick();
		assertEquals(shop.banners.get(0).link, shadowOf(opened(root, shop.banners.get(0).link)).getLastLoadedUrl());
		root.findViewById(R.id.social_service_img).performClick();
		opened(root, "https://www.shop.example/bbs/forum.php");
	}
}
