/*
 * Hosts the TV remote screen. A TvRemoteLayout fills the window, and on API 19 and later the
 * status bar is made translucent and tinted. Touches at the activity level are forwarded to that
 * layout. Volume keys are sent to the box through LiveKeyHandler instead of being handled locally.
 * Title bar clicks either close the screen (home) or ask the layout to switch mode (title). The
 * layout's shutdown callback tears down RootActivity state and ends the process.
 */
package com.galnovan.boxassistant.tv.tvremote;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;
import com.galnovan.boxassistant.tv.tvremote.widget.TvRemoteLayout;
import com.galnovan.boxassistant.tv.tvremote.widget.TvRemoteTouchView;
import com.galnovan.widget.SystemBarTintManager;

public class TvRemoteActivity extends RootActivity
		implements TitleBarLayout.OnTitleClickListener {

	private TvRemoteLayout mView;
	private  TvRemoteTouchView  touchView;

	/**
	 * System.exit(0) ends the whole app process, not just this screen, after RootActivity.clean
	 * and finish.
	 */
	private TvRemoteLayout.ShutDownCallback mShutDownCallback = new TvRemoteLayout.ShutDownCallback() {
		public void OnShutDown() {
			RootActivity.clean();
			finish();
			System.exit(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 19) {
			Window win = this.getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}
	
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		mView = new TvRemoteLayout(this);
		setContentView(mView);
		touchView = (TvRemoteTouchView) mView.findViewById(R.id.tvremote_touch);

		mView.setShutDownCallback(mShutDownCallback);
		mView.requestFocus();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mView.onTouchEvent(event);
	}

	@Override
	public void onItemClick(View v) {
		if (v.getId() == R.id.home) {
			finish();
		} else if (v.getId() == R.id.title) {
			mView.showChangeMode();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true, so they are consumed and the phone's own volume stays
		// unchanged; every other key gets default handling.
		boolean iskeyHandler = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			LiveKeyHandler.getInstance().keyPress("volume_down");
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			LiveKeyHandler.getInstance().keyPress("volume_up");
		} else {
			iskeyHandler = super.onKeyDown(keyCode, event);
		}

		return iskeyHandler;
	}

	@Override
	public void onBackPressed() {
		// Back only finishes, without calling super.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this screen's class name in a shared static field each time it returns to the
		// foreground.
		AssistantApplication.currentActivity = TvRemoteActivity.class.getName();
	}
}
