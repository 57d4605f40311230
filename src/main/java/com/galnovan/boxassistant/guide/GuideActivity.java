/*
 * Shows the first-run guide as four swipeable pages in a GuideViewPager: three background-only
 * pages and a last page that reuses show_new_layout with only its enter button visible. Four
 * indicator dots from the activity layout are handed to the pager, which highlights the dot for
 * the selected page. The enter button and the back key both open MainActivity and finish this
 * screen. onDestroy drops the indicator images and both page lists.
 */
package com.galnovan.boxassistant.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.mainmenu.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends RootActivity {

	List<View> adapterImageList;
	LinearLayout group;
	GuideViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guide);

		init();
	}

	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Sets or clears only the translucent-status bit and leaves the other window flags as
			// they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onDestroy() {
		// The indicator drawables are cleared so the views stop holding their images before the
		// list is dropped.
		if (pointList != null) {
			for (ImageView iv : pointList) {
				iv.setImageDrawable(null);
				iv.setImageBitmap(null);
			}
			while (pointList.size() > 0) {
				pointList.remove(0);
			}
			pointList = null;
		}

		if (adapterImageList != null) {

			for (View v : adapterImageList) {
			}

			while (adapterImageList.size() > 0) {
				adapterImageList.remove(0);
			}
			adapterImageList = null;
		}
		super.onDestroy();
	}

	void init() {
		pointList = new ArrayList<ImageView>();
		adapterImageList = new ArrayList<View>();

		mPager = (GuideViewPager) findViewById(R.id.viewpager);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Only the first three pages are plain backgrounds; the fourth page is built separately
		// below because it needs a button.
		int[] guide_bmps = { R.drawable.guide_item1, R.drawable.guide_item2, R.drawable.guide_item3,};
		// for item 0~2
		for (int i = 0; i < guide_bmps.length; i++) {
			LinearLayout page = new LinearLayout(this);
			page.setBackgroundResource(guide_bmps[i]);
			adapterImageList.add(page);
		}

		// The inflated layout gets no parent because the pager adapter attaches it; its title,
		// content, logo and app name are hidden, so only the background and the button show.
		RelativeLayout lastPage = (RelativeLayout) inflater.inflate(R.layout.show_new_layout, null);
		lastPage.setBackgroundResource(R.drawable.guide_item4);
		Button startBtn = (Button) lastPage.findViewById(R.id.enter_btn);
		startBtn.setVisibility(View.VISIBLE);
		lastPage.findViewById(R.id.title).setVisibility(View.GONE);
		lastPage.findViewById(R.id.content).setVisibility(View.GONE);
		lastPage.findViewById(R.id.logo).setVisibility(View.GONE);
		lastPage.findViewById(R.id.app_name).setVisibility(View.GONE);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});
		adapterImageList.add(lastPage);

		// The dots are listed in page order because GuideViewPager uses the selected page index to
		// pick the dot to highlight.
		ImageView guide1 = (ImageView) findViewById(R.id.guide1);
		ImageView guide2 = (ImageView) findViewById(R.id.guide2);
		ImageView guide3 = (ImageView) findViewById(R.id.guide3);
		ImageView guide4 = (ImageView) findViewById(R.id.guide4);

		pointList.add(guide1);
		pointList.add(guide2);
		pointList.add(guide3);
		pointList.add(guide4);

		mPager.setImageList(pointList);
		mPager.setAdapter(new MyViewPagerAdapter(this, adapterImageList));
		mPager.setCurrentItem(0);
	}

	/**
	 * 按键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the guide for the main screen instead of going to the previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startMainActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so returning from MainActivity does not
		// show it again.
		finish();
	}

	private ArrayList<ImageView> pointList;

}
