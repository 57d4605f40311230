/*
 * The home screen body. It inflates the home layout, fills the centre column with TV, healthy,
 * security and shop entry rows, and then adds an ad row sized to the space left in the scroll
 * view. The title bar shows the app name plus a shortened box name or a status text, chosen by
 * connection state. A discover popup is created lazily, shown on the "showPopDiscover" event and
 * closed by the back key or on detach; finish() is where the event listener added in init is
 * removed.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.ad.AdEntryView;
import com.galnovan.boxassistant.healthy.HealthyEntryView;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.HomeContentIf;
import com.galnovan.boxassistant.security.SecurityEntryView;
import com.galnovan.boxassistant.shop.ShopEntryView;
import com.galnovan.boxassistant.tv.TvEntryView;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.VideoViewPlayer;
import com.galnovan.boxassistant.utils.EventNotification;

public class HomeContent extends RelativeLayout implements HomeContentIf,
		EventNotification.ENListener {
	private TitleBarLayout mTitleBar;
	private Context mContext;
	/**
	 * Null until the first showPopupView; later calls reuse the same instance.
	 */
	private PopDiscoverView popDiscover;
	private AdEntryView adView;

	/**
	 * Only the back key while the popup is showing is consumed here; every other case goes to
	 * RelativeLayout.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean used = false;

		// Back key closes the discover popup first
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (popDiscover != null && popDiscover.isShowing()) {
				popDiscover.hide();
				used = true;
			}
			break;
		}
		if (!used) {
			used = super.onKeyUp(keyCode, event);
		}
		return used;
	}

	public HomeContent(Context context) {
		super(context);
		init(context);
	}

	public HomeContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HomeContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void showPopupView() {
		if (popDiscover == null) {
			popDiscover = new PopDiscoverView(getContext());
		}
		popDiscover.showAtLocation(this);
	}

	/**
	 * Returns true only when a showing popup was hidden; it returns false when the popup was never
	 * created or was already hidden.
	 */
	public boolean hidePopupView() {
		boolean hided = false;
		if (popDiscover != null) {
			hided = popDiscover.isShowing();
			if (hided) {
				popDiscover.hide();
			}
		}
		return hided;
	}

	/**
	 * Wide characters count as two units and ASCII as one, and the character that crosses a limit
	 * is still kept. For charnum 5 the limits are 9 units and 8 ASCII: "ABCDEFGHIJKL" trips at i=8
	 * and returns 9 letters, while five wide characters reach 10 units at i=4 and return all five.
	 * An empty stbName falls back to stbId, and with no target the result is empty.
	 */
	private String getTargetName(int charnum) {
		int ncount_charnum = charnum * 2 - 1;
		int enCharnum = charnum * 2 - 2;
		String name = "";
		BoxInfo target = ConnectionManager.getInstance().getTarget();
		if (target != null) {
			if (target.stbName != null && target.stbName.length() > 0) {
				name = target.stbName;
			} else {
				name = target.stbId;
			}
			int slen = name.length();
			int count = 0;
			int cntEnChar = 0;
			for (int i = 0; i < slen; i++) {
				if (name.charAt(i) < 127) {
					count++;
					cntEnChar++;
				} else {
					count += 2;
				}
				if (count > ncount_charnum || cntEnChar > enCharnum) {
					try {
						return name.substring(0, i + 1);
					} catch (Exception e) {
						e.printStackTrace();
						return name;
					}
				}
			}
		}
		return name;
	}

	public void setTvEntryConnectState(int state) {
		Resources res = mContext.getResources();
		// A local connection keeps up to 5 wide characters of the name, a remote one 3 plus a
		// fixed suffix. Both refresh the ad, which does nothing until the delayed ad runnable has
		// set adView.
		if (state == BoxInfo.STB_FROM_LOCAL) {
			mTitleBar.setTitle(res.getString(R.string.app_name) + '-'
					+ getTargetName(5));
			if (adView != null) {
				adView.updateAd();
			}
		} else if (state == BoxInfo.STB_FROM_P2P) {
			mTitleBar.setTitle(res.getString(R.string.app_name) + '-'
					+ getTargetName(3) + "(远程)");
			if (adView != null) {
				adView.updateAd();
			}
		} else if (state == BoxInfo.STB_CONNECTING) {
			// Connecting and any other state show fixed status text instead of a name and leave
			// the ad untouched.
			mTitleBar.setTitle(res.getString(R.string.app_name) + '-' + "正在连接");
		} else {
			mTitleBar.setTitle(res.getString(R.string.app_name) + '-' + "未连接");
		}
	}

	private void init(Context context) {
		mContext = context;
		View.inflate(mContext, R.layout.home_content_layout, this);
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.app_name);
		// This registration is removed only in finish().
		EventNotification.getInstance().addListener("showPopDiscover", this);
	}

	@Override
	public void finish() {
		EventNotification.getInstance().removeListener("showPopDiscover", this);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onEvent(Object name) {
		// Any "showPopDiscover" event opens the popup; the event object is ignored.
		showPopupView();
	}

	@Override
	public TitleBarLayout getTitleView() {
		return mTitleBar;
	}

	public void gotoProgamListView() {
		Intent intent = new Intent(mContext, TvProgramPlayActivity.class);
		mContext.startActivity(intent);
	}

	public void startVideoViewPlayer() {
		Intent intent = new Intent(mContext, VideoViewPlayer.class);
		intent.putExtra("livestream", true);
		mContext.startActivity(intent);
	}

	@Override
	public void onAttach() {

	}

	@Override
	public void onDetach() {
		hidePopupView();
	}

	@Override
	public void initContentItem() {
		// Each row is full width and entry-height tall, with topPadding above and below. allHeight
		// sums these: four rows of 300 px with 8 px padding total 4 × 316 = 1264 px. The ad row
		// comes later from a delayed runnable, because it needs the scroll view's measured height.
		final int topPadding = dp2px(4);
		int allHeight = 0;
		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.home_content_center_layout);
		// 添加TV
		TvEntryView tventry = new TvEntryView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, tventry.getEntryHeight());
		lp.setMargins(0, topPadding, 0, topPadding);
		ll.addView(tventry, lp);
		allHeight += tventry.getEntryHeight() + topPadding + topPadding;
		// 添加HEALTHY
		HealthyEntryView healthyentry = new HealthyEntryView(getContext());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				healthyentry.getEntryHeight());
		lp.setMargins(0, topPadding, 0, topPadding);
		ll.addView(healthyentry, lp);
		allHeight += healthyentry.getEntryHeight() + topPadding + topPadding;
		// 添加SECURITY
		SecurityEntryView securityentry = new SecurityEntryView(getContext());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				securityentry.getEntryHeight());
		lp.setMargins(0, topPadding, 0, topPadding);
		ll.addView(securityentry, lp);
		allHeight += securityentry.getEntryHeight() + topPadding + topPadding;
		// 添加SHOP
		ShopEntryView shopentry = new ShopEntryView(getContext());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				shopentry.getEntryHeight());
		lp.setMargins(0, topPadding, 0, topPadding);
		ll.addView(shopentry, lp);
		allHeight += shopentry.getEntryHeight() + topPadding + topPadding;
		// 添加AD
		postDelayed(new AddAdViewRunable(ll, allHeight, topPadding), 10);
	}

	private int dp2px(int dp) {
		float scale = HomeContent.this.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 4 dp at density 2.0 gives 8.5, truncated to 8.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Adds the ad row once the scroll view has a measured height; until then it reposts itself
	 * every 10 ms on the centre layout.
	 */
	private class AddAdViewRunable implements Runnable {
		LinearLayout ll;
		int contentHeight;
		int marginTop;

		public AddAdViewRunable(LinearLayout ll, int h, int mt) {
			this.contentHeight = h;
			this.marginTop = mt;
			this.ll = ll;
		}

		public void run() {
			View scrollview = HomeContent.this
					.findViewById(R.id.home_content_scrollview);
			int ScrollViewHeight = scrollview.getHeight();
			if (ScrollViewHeight > 0) {
				AdEntryView adentry = new AdEntryView(HomeContent.this
						.getContext());
				int AD_MAX_WIDTH = (int) (scrollview.getWidth() * 0.9f);
				int cells_real_width = AD_MAX_WIDTH;
				// 计算适配高度
				int iRAD_HEIGHT = ScrollViewHeight - contentHeight
						- marginTop;
				// 从AdEntryView获取原始图片尺寸
				int[] wh = { cells_real_width, iRAD_HEIGHT };
				// After the call, the two values in wh are read as the ad image's original width
				// and height.
				adentry.getOriginalImageSize(wh);
				float fOrgWidth = wh[0] * 1.0f;
				float fOrgHeight = wh[1] * 1.0f;
				// 宽高比偏差过大时按原始比例调整广告高度
				float fOrgRate = fOrgWidth / fOrgHeight;
				float fRealRate = cells_real_width * 1.0f
						/ iRAD_HEIGHT;
				float fOffset = 0.22f;
				float fabs = Math.abs(fOrgRate - fRealRate);
				// If the space's aspect ratio is within 0.22 of the image's, the leftover height
				// is kept; otherwise the height follows the image ratio. For example, width 900
				// with 300 px left gives 3.0, and a 600 by 300 image gives 2.0. The gap of 1.0
				// exceeds 0.22, so the height becomes 900 / 2.0 = 450.
				if (fabs > fOffset) {
					iRAD_HEIGHT = (int) (cells_real_width / fOrgRate);
				}
				android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
						android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
						iRAD_HEIGHT);
				lp.setMargins(0, 0, 0, 0);
				ll.addView(adentry, lp);
				adView = adentry;
				adView.updateAd();
			} else {
				ll.postDelayed(this, 10);
			}
		}
	}
}
