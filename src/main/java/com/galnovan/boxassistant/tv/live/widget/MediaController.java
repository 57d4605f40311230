/*
 * Shows and hides a controller view over a player, driven by a Handler. show makes the view
 * visible, starts a progress refresh and, unless the timeout is 0, schedules a delayed hide; hide
 * cancels both. Subclasses supply the view, its setup, setProgress and updatePausePlay.
 * setAnchorView builds the view on first use and adds the controller to the anchor, keeping it
 * GONE until it is shown.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Base of the player controllers: a view shown over the video that hides itself after a timeout
 * (message 1) and refreshes its progress once a second while shown (message 2). Subclasses build
 * their own views; a controller that has none yet inflates makeControllerView() into itself when
 * anchored and is added to the anchor.
 */
public abstract class MediaController extends FrameLayout {

	public interface MediaPlayerControl {
		void setUri(Uri uri);
		void setPlayWhenReady(boolean flag);
		void start();
		void pause();
		void stop();
		int getDuration();
		int getCurrentPosition();
		void seekTo(long pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		void next();
		void pre();
	}

	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	protected Context mContext;
	protected MediaPlayerControl mPlayer;
	/**
	 * This class does not read mPlayer or mMediaPlayerControl beyond storing them; what each one
	 * is used for is left to subclasses.
	 */
	protected MediaPlayerControl mMediaPlayerControl;
	protected boolean mDragging;
	protected boolean mInstantSeeking = false;
	protected AudioManager mAM;
	private boolean mShowing;

	/**
	 * Built with the current thread's looper, so the subclass callbacks run on the thread that
	 * created the controller.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FADE_OUT) {
				hide();
			} else if (msg.what == SHOW_PROGRESS) {
				// setProgress returns the position in ms, and the next refresh lands on the next
				// whole second. For example, at pos 2300 it waits 700 ms. The loop stops while
				// dragging or once hidden.
				long pos = setProgress();
				if (!mDragging && mShowing) {
					sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (pos % 1000));
					updatePausePlay();
				}
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		init(context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	protected abstract View makeControllerView();

	abstract void initControllerView(View v);

	abstract void setFileName(String name);

	protected abstract void disableUnsupportedButtons();

	protected abstract long setProgress();

	protected abstract void updatePausePlay();

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	public void setOnMediaPlayerControll(MediaPlayerControl ctrl) {
		mMediaPlayerControl = ctrl;
	}

	public void setAnchorView(View view) {
		// No children means no view has been built yet; a subclass that created its children
		// itself skips makeControllerView.
		if (getChildCount() == 0) {
			initControllerView(makeControllerView());
		}
		// The controller is added only once and only to a ViewGroup anchor, with full width and
		// wrapped height.
		if (getParent() == null && view instanceof ViewGroup) {
			((ViewGroup) view).addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (!mShowing) {
				setVisibility(GONE);
			}
		}
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** timeout 0 keeps the controller shown until hide(). */
	public void show(int timeout) {
		if (!mShowing) {
			setVisibility(VISIBLE);
			mShowing = true;
		}
		updatePausePlay();
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		// Removing the pending FADE_OUT restarts the countdown on every show. show(0) also cancels
		// a hide that an earlier show() scheduled.
		mHandler.removeMessages(FADE_OUT);
		if (timeout != 0) {
			mHandler.sendEmptyMessageDelayed(FADE_OUT, timeout);
		}
	}

	public void hide() {
		if (mShowing) {
			mHandler.removeMessages(SHOW_PROGRESS);
			mHandler.removeMessages(FADE_OUT);
			if (getVisibility() == VISIBLE) {
				setVisibility(GONE);
			}
			mShowing = false;
		}
	}

	public boolean isShowing() {
		// Also checks the visibility, so a view made invisible from outside reports that it is not
		// showing.
		return mShowing && getVisibility() == VISIBLE;
	}

	public void onActive() {
	}

	public void onInactive() {
	}

	/** 65000 -> "01:05", 3725000 -> "01:02:05". */
	protected static String generateTime(long time) {
		// Integer division drops the milliseconds. Hours are not wrapped, so 90000000 ms gives
		// "25:00:00".
		long totalSeconds = time / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
