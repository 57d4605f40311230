/*
 * Builds the remote screen from tvremote_layout and turns every input into a key name sent through
 * LiveKeyHandler. Key taps pass the tapped view's tag. D-pad and touch-pad gestures arrive through
 * the MouseGesture methods and map to fixed names such as "up" or "ok". A mode flag picks which of
 * the two pads is visible and sets the title to match. The shut_down key first asks for
 * confirmation, then notifies an optional callback.
 */
package com.galnovan.boxassistant.tv.tvremote.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;

/**
 * Remote screen: title bar (a title tap switches mode), d-pad or touch pad, key rows whose tags
 * are the key names sent on the "common" module, and the voice/text bar.
 */
public class TvRemoteLayout extends LinearLayout implements TvRemoteTouchView.MouseGesture,
		View.OnClickListener {

	public interface ShutDownCallback {
		void OnShutDown();
	}

	private TitleBarLayout mTitleBar;
	private View mPressView;
	private View mTouchView;
	private boolean mTouchMode;
	private ShutDownCallback mShutDownCallback;

	public TvRemoteLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		View.inflate(context, R.layout.tvremote_layout, this);
		mTitleBar = (TitleBarLayout) findViewById(R.id.tvremote_title_bar);
		mTitleBar.setImageResource(R.drawable.back_btn_selector);
		// Title clicks reach the hosting Activity only if it implements the listener; otherwise no
		// listener is set.
		if (context instanceof TitleBarLayout.OnTitleClickListener) {
			mTitleBar.setOnTitleClickListener((TitleBarLayout.OnTitleClickListener) context);
		}
		TvRemotePressView press = (TvRemotePressView) findViewById(R.id.tvremote_press);
		press.setOnGestureListener(this);
		mPressView = press;
		TvRemoteTouchView touch = (TvRemoteTouchView) findViewById(R.id.tvremote_touch);
		touch.setOnGestureListener(this);
		mTouchView = touch;
		// Every direct child of both key rows gets this layout as its click listener, so each
		// child's tag must be the String key name that onClick casts and sends.
		bindKeys((ViewGroup) findViewById(R.id.tvremote_keys1));
		bindKeys((ViewGroup) findViewById(R.id.tvremote_keys2));
		// The voice bar needs an Activity, so it is set up only when the layout is created with
		// one.
		if (context instanceof Activity) {
			((BottomLayout) findViewById(R.id.tvremote_bottom)).initVoiceManager((Activity) context);
		}
		// mTouchMode starts false, so the screen opens on the d-pad.
		updateMode();
	}

	private void bindKeys(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setOnClickListener(this);
		}
	}

	public void setShutDownCallback(ShutDownCallback callback) {
		mShutDownCallback = callback;
	}

	/** Switches between the d-pad and the touch pad. */
	public void showChangeMode() {
		mTouchMode = !mTouchMode;
		updateMode();
	}

	private void updateMode() {
		mPressView.setVisibility(mTouchMode ? GONE : VISIBLE);
		mTouchView.setVisibility(mTouchMode ? VISIBLE : GONE);
		mTitleBar.setTitle(mTouchMode ? R.string.tvremote_mode_touch : R.string.tvremote_mode_press);
	}

	@Override
	public void onClick(View v) {
		String key = (String) v.getTag();
		// Every key except shut_down is sent at once; shut_down goes only through the confirmation
		// dialog below.
		if (!"shut_down".equals(key)) {
			LiveKeyHandler.getInstance().keyPress(key);
			return;
		}
		new AlertDialog.Builder(getContext()).setMessage(R.string.tvremote_shut_down_ask)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Cancel does nothing; on OK the key is sent first and the callback runs after
					// it.
					public void onClick(DialogInterface dialog, int which) {
						LiveKeyHandler.getInstance().keyPress("shut_down");
						if (mShutDownCallback != null) {
							mShutDownCallback.OnShutDown();
						}
					}
				}).show();
	}

	public void gestureUp() {
		LiveKeyHandler.getInstance().keyPress("up");
	}

	public void gestureDown() {
		LiveKeyHandler.getInstance().keyPress("down");
	}

	public void gestureLeft() {
		LiveKeyHandler.getInstance().keyPress("left");
	}

	public void gestureRight() {
		LiveKeyHandler.getInstance().keyPress("right");
	}

	public void gestureClick() {
		LiveKeyHandler.getInstance().keyPress("ok");
	}
}
