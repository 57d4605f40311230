/*
 * Pages are ImageViews in the pages list, which the inner PagerAdapter serves to a ViewPager
 * filling the layout. addViews and removeAllViews change that list, then notify the adapter.
 * Auto-play is a Runnable on the view's Handler that reposts itself every five seconds while
 * playing is set. startPlay and stopPlay set the flag and its pending post, and leaving the window
 * stops it.
 */
package com.galnovan.boxassistant.mainmenu.shop.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.mainmenu.shop.ShopInfo;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache.ImageLoader;

import java.util.ArrayList;

/**
 * Banner slider: one image page per item added (ShopInfo images), auto-play, and a click
 * listener that gets the page position and its item. Play type 1 wraps from the last page to
 * the first, 2 goes back and forth. Without an exact height it is 2/5 of its width.
 */
public class AbSlidingPlayView extends LinearLayout {
	private static final long PLAY_INTERVAL = 5000;
	private final ViewPager pager;
	private final ArrayList<View> pages = new ArrayList<View>();
	private final Handler handler = new Handler();
	private ImageLoader imageLoader;
	private AbOnItemClickListener itemClickListener;
	/**
	 * Any value other than 2 behaves as type 1.
	 */
	private int playType = 1;
	/**
	 * Direction for type 2. It flips only at the ends, so it carries over between ticks.
	 */
	private boolean forward = true;
	private boolean playing;

	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = pages.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for pages no longer in the list makes the pager drop them after
			// removeAllViews. Pages still listed keep their index.
			int i = pages.indexOf(object);
			return i < 0 ? POSITION_NONE : i;
		}
	};

	private final Runnable playNext = new Runnable() {
		@Override
		public void run() {
			int count = pages.size();
			// With fewer than two pages there is nothing to move to, and the loop ends without
			// reposting until startPlay is called again.
			if (!playing || count < 2) {
				return;
			}
			int cur = pager.getCurrentItem();
			int next;
			// With 3 pages, type 2 goes 0,1,2,1,0,1 and so on, while type 1 wraps 0,1,2,0 by the
			// modulo.
			if (playType == 2) {
				if (cur == count - 1) {
					forward = false;
				} else if (cur == 0) {
					forward = true;
				}
				next = forward ? cur + 1 : cur - 1;
			} else {
				next = (cur + 1) % count;
			}
			pager.setCurrentItem(next, true);
			handler.postDelayed(this, PLAY_INTERVAL);
		}
	};

	public AbSlidingPlayView(Context context) {
		this(context, null);
	}

	public AbSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		pager.setAdapter(adapter);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// A 1080 pixel width gives an exact height of 432.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 2 / 5,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setPlayType(int playType) {
		this.playType = playType;
	}

	public void setOnItemClickListener(AbOnItemClickListener listener) {
		itemClickListener = listener;
	}

	/** Adds one image page per item; ShopInfo items show their image. */
	public void addViews(ArrayList<Object> list) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(getContext());
		}
		for (Object item : list) {
			// Captured per item at add time, so a later addViews continues numbering after the
			// existing pages.
			final int position = pages.size();
			final Object obj = item;
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (item instanceof ShopInfo) {
				imageLoader.DisplayImage(((ShopInfo) item).getImageUrl(), iv, false);
			}
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onClick(position, obj);
					}
				}
			});
			pages.add(iv);
		}
		adapter.notifyDataSetChanged();
	}

	/** Removes the pages, not the slider itself. */
	@Override
	public void removeAllViews() {
		pages.clear();
		adapter.notifyDataSetChanged();
	}

	public int getCount() {
		return pages.size();
	}

	public void startPlay() {
		// The pending tick is removed first, so calling startPlay twice still leaves one loop.
		handler.removeCallbacks(playNext);
		playing = true;
		handler.postDelayed(playNext, PLAY_INTERVAL);
	}

	public void stopPlay() {
		playing = false;
		handler.removeCallbacks(playNext);
	}

	public boolean getPlayStatus() {
		return playing;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop so no tick stays posted for a view that has left its window.
		stopPlay();
		super.onDetachedFromWindow();
	}
}
