/*
 * Checks the shop tab with no active network. First it reads a reply written into FileCache under
 * the shop-info URL; then, once that file is deleted, a new tab shows the offline message. The
 * cache is written before shopTab() builds the tab, so the tab can find it when it starts.
 */
package com.galnovan.boxassistant.mainmenu.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache.FileCache;
import com.galnovan.boxassistant.mainmenu.shop.view.AbSlidingPlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The shop tab offline: it parses the cached reply, else says it is offline. */
@RunWith(RobolectricTestRunner.class)
public class ShopCacheTest {

	/** A string-held banner array parses; banners stand when a product lacks its fields; no cache, no-network text. */
	@Test
	public void offlineTabParsesTheCacheOrSaysItIsOffline() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see itself offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The cache file is keyed by the URL held in the boxassistant.shopInfoUrl system property.
		File cache = new FileCache(app).getFile(System.getProperty("boxassistant.shopInfoUrl"));
		FileOutputStream out = new FileOutputStream(cache);
		// Once single quotes become double quotes, calList holds its banner array as a JSON string
		// with escaped quotes, one banner with title, img and link, while productList is a real
		// array with one product that has only pid.
		out.write("{'calList':'[{\\'title\\':\\'t\\',\\'img\\':\\'i\\',\\'link\\':\\'l\\'}]','productList':[{'pid':'1'}]}"
				.replace('\'', '"').getBytes("UTF-8"));
		out.close();
		View tab = ShopJobsTest.shopTab();
		final AbSlidingPlayView banners = (AbSlidingPlayView) tab.findViewById(R.id.home_shop_info_flipper);
		ShopJobsTest.waitFor("cached banner", new Callable<Boolean>() {
			public Boolean call() {
				return banners.getCount() == 1;
			}
		});
		// That product, lacking its fields, gives no rows, yet the banner above still shows.
		assertEquals(0, ((ListView) tab.findViewById(R.id.home_product_list)).getCount());

		// With no cache file, the new tab falls back to the no-network text.
		cache.delete();
		final TextView noData = (TextView) ShopJobsTest.shopTab().findViewById(R.id.home_shop_nodata_txt);
		ShopJobsTest.waitFor("offline text", new Callable<Boolean>() {
			public Boolean call() {
				return "检测到您目前没有连网".equals(noData.getText().toString());
			}
		});
	}
}
