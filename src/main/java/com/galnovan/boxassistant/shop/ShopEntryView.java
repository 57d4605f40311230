/*
 * Fills a home-screen entry with four shop cells and launches an activity when one is tapped.
 * addInitialCellsView builds each cell from the parallel icon and title arrays and tags it with
 * its position. onEntryItemClick maps that position to an action: three cells open the shop
 * activity on a fixed page, and the third cell opens the registration activity.
 */
package com.galnovan.boxassistant.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.HomeContentItem;
import com.galnovan.boxassistant.home.view.HomeEntryView;
import com.galnovan.boxassistant.social.shared.view.RegistActivity;

public class ShopEntryView extends HomeEntryView {

	private final int ITEM_INDEX_TAXIN_SHOP = 0;
	private final int ITEM_INDEX_HOT_SEALS = 1;
	private final int ITEM_INDEX_SOCIAL_SHARED = 2;
	private final int ITEM_INDEX_O2O = 3;

	public ShopEntryView(Context context) {
		super(context);
	}

	protected View getCategoryView() {
		return new View(getContext());
	}

	@Override
	protected int getCategoryImageResource() {
		return R.drawable.home_category_shop_icon;
	}

	/**
	 * Icons and titles are parallel arrays: the loop runs over mThumbIds.length and reads mTitles
	 * with the same i, so both arrays must keep equal length and order.
	 */
	private static Integer[] mThumbIds = { R.drawable.home_entry_txshop_icon,
			R.drawable.home_entry_hotp_icon,
			R.drawable.home_entry_hotact_icon,
			R.drawable.home_entry_o2o_icon };

	private static String[] mTitles = { "示例商城", "热卖产品", "热门活动", "社区服务" };

	protected void addInitialCellsView() {
		for (int i = 0; i < mThumbIds.length; i++) {
			HomeContentItem item = createHomeContentItem();
			item.setTag(new Integer(i));
			item.setImageResource(mThumbIds[i]);
			item.setTitle(mTitles[i]);
			addCell(item);
		}
	}

	@Override
	protected void onEntryItemClick(View view, int index) {
		// Index 2 starts registration, while indices 0, 1 and 3 all go to the same shop page; any
		// other index does nothing.
		switch (index) {
		case ITEM_INDEX_TAXIN_SHOP:
			startGalnovanShopActivity();
			break;
		case ITEM_INDEX_HOT_SEALS:
			startGalnovanShopActivity();
			break;
		case ITEM_INDEX_SOCIAL_SHARED:
			startSocialSharedActivity();
			break;
		case ITEM_INDEX_O2O:
			startGalnovanShopActivity();
			break;

		}
	}

	private void startGalnovanShopActivity() {
		Context context = getContext();
		Intent intent = new Intent(context, TxShopMainActivity.class);
		intent.setData(Uri.parse("https://www.vendor.example/m/shop/index.aspx"));
		context.startActivity(intent);
	}

	private void startSocialSharedActivity() {
		Context context = getContext();
		Intent intent = new Intent(context, RegistActivity.class);
		context.startActivity(intent);
	}

}
