/*
 * Full-screen activity that plays the URI carried by its launching intent in a LiveVideoView. The
 * boolean "livestream" extra picks the layout and the media controller. It also decides whether
 * playback errors raise a dialog, whether the back button acts, and whether the controller is told
 * when the screen becomes active or inactive. The video view is put into the same parent as the
 * buffering view, so both layouts must contain live_buffer_view. Completion and onStop both finish
 * the activity, so it never outlives one playback.
 */
package com.galnovan.boxassistant.tv.live;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.player.TxPlayer;
import com.galnovan.boxassistant.tv.live.widget.BufferView;
import com.galnovan.boxassistant.tv.live.widget.LiveMediaController;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;
import com.galnovan.boxassistant.tv.live.widget.MediaController;
import com.galnovan.boxassistant.tv.live.widget.TxMediaController;
import com.galnovan.boxassistant.utils.Utils;

public class VideoViewPlayer extends RootActivity {
	/**
	 * Read once in onCreate and never changed afterwards; every use of mLiveMainLayout is guarded
	 * by it.
	 */
	private boolean liveFlag = false;
	private ImageButton mBackButton;
	private BufferView mBufferView;
	private ViewGroup mRootView;
	private LiveVideoView mVideoView;
	/**
	 * Only assigned in live mode and stays null otherwise.
	 */
	private LiveMediaController mLiveMainLayout;
	private MediaController mMediacontroller;
	private TxPlayer.OnCompletionListener mOnCompletionListener = new TxPlayer.OnCompletionListener() {
		public void onCompletion(TxPlayer player) {
			VideoViewPlayer.this.finish();

		}
	};
	private TxPlayer.OnErrorListener mOnErrorListener = new TxPlayer.OnErrorListener() {
		// Only in live mode does it show a non-cancelable dialog and return true. The dialog
		// button has a null listener, so pressing it only dismisses the dialog. Outside live mode
		// it returns false without any UI.
		public boolean onError(TxPlayer player, int what, int extra) {
			boolean result = false;
			if (liveFlag) {
				int i = R.string.vitamio_videoview_error_text_unknown;
				new AlertDialog.Builder(VideoViewPlayer.this)
						.setTitle(R.string.vitamio_videoview_error_title)
						.setMessage(i)
						.setPositiveButton(R.string.vitamio_videoview_error_button,
								null).setCancelable(false).show();
				result = true;
			}
			return result;

		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called with true here and with false in onStop, so the two calls bracket the activity's
		// visible life.
		Utils.muteAudioFocus(this, true);
		liveFlag = getIntent().getBooleanExtra("livestream",
				false);

		// Built before setContentView because initLiveMediaController hands this view to the live
		// controller.
		mVideoView = new LiveVideoView(this);
		
		if (liveFlag) {
			setContentView(R.layout.live_video_layout);
			initLiveMediaController();
			// In live mode the layout's controller view doubles as the media controller, so the
			// same object receives lifecycle calls and player control.
			mMediacontroller = mLiveMainLayout;
		} else {
			setContentView(R.layout.videoview_layout);
			mMediacontroller = new TxMediaController(this);
		}
		mBufferView = (BufferView) findViewById(R.id.live_buffer_view);
		mRootView = (ViewGroup) mBufferView.getParent();
		// Index 0 places the video beneath its siblings, the buffer view and controller, in
		// drawing order.
		mRootView.addView(mVideoView, 0);
		mVideoView.setMediaController(mMediacontroller);
		// Without intent data the view is still set up and wired, but nothing is played.
		if (getIntent().getData() != null) {
			Uri localUri = getIntent().getData();
			mVideoView.setPlayWhenReady(true);
			mVideoView.setUri(localUri);
			mVideoView.start();
		}
		mVideoView.setMediaBufferingIndicator(mBufferView);
		mVideoView.setOnCompletionListener(mOnCompletionListener);
		mVideoView.setOnErrorListener(mOnErrorListener);

		initTitleBarLayout();

	}

	private void initTitleBarLayout() {
		mBackButton = (ImageButton) findViewById(R.id.video_back_btn);
		// Does nothing outside live mode. In live mode the first press hides a showing controller,
		// and a press with the controller hidden deactivates it and finishes.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (liveFlag) {
					if(mLiveMainLayout.isShown()){
						mLiveMainLayout.hide();
					}else{
						mLiveMainLayout.onInactive();					
						finish();
					}
					    
				} 
			}
		});
	}

	@Override
	public void onResume() {
		// The controller is activated before the superclass resume runs.
		if (liveFlag) {
			mLiveMainLayout.onActive();
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		if (liveFlag) {
			mLiveMainLayout.onInactive();
		}
		Utils.muteAudioFocus(this, false);
		// Finishing here means leaving the screen ends playback rather than pausing it.
		this.finish();
		super.onStop();
	}

	private void initLiveMediaController() {
		// Must run after setContentView(live_video_layout) and after mVideoView exists, or the
		// lookup or the player hookup fails.
		mLiveMainLayout = (LiveMediaController) findViewById(R.id.live_controller_view);
		mLiveMainLayout.setActivity(this);
		mLiveMainLayout.setOnMediaPlayerControll(mVideoView);
	}
}
