/*
 * Wraps a TxPlayer in a SurfaceView for live playback and exposes it through
 * MediaController.MediaPlayerControl. setUri stores the Uri and calls openVideo, which builds the
 * player with this view's own listener objects; surfaceCreated calls openVideo again when no
 * player exists yet, and surfaceDestroyed releases the player. Two fields track playback:
 * mCurrentState holds what the player has reached and mTargetState holds what was asked for, and
 * onPrepared and surfaceChanged consult them before calling start(). In PLAY_MODE_ALL_SCREEN,
 * vertical drags change window brightness or music volume and show a floating text overlay, and
 * horizontal drags call next or pre.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.player.TXFFMPEG;
import com.galnovan.boxassistant.player.TxPlayer;

import java.util.List;

public class LiveVideoView extends SurfaceView implements MediaController.MediaPlayerControl {

	/**
	 * Preview mode swallows every touch event and uses VIDEO_LAYOUT_SCALE; all-screen mode uses
	 * VIDEO_LAYOUT_STRETCH and enables the drag gestures.
	 */
	public final static int PLAY_MODE_PREVIEW = 0x01;
	public final static int PLAY_MODE_ALL_SCREEN = 0x02;

	/**
	 * isInPlaybackState treats PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as usable; ERROR,
	 * IDLE and PREPARING block start, pause and position queries.
	 */
	private final static int STATE_ERROR = -1;
	private final static int STATE_IDLE = 0;
	private final static int STATE_PREPARING = 1;
	private final static int STATE_PREPARED = 2;
	private final static int STATE_PLAYING = 3;
	private final static int STATE_PAUSED = 4;
	private final static int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Selects a branch in setVideoLayout(int, float): ORIGIN keeps the source height if the video
	 * fits on the display, SCALE fits inside it, STRETCH fills it, ZOOM covers it.
	 */
	public final static int VIDEO_LAYOUT_ORIGIN = 0;
	public final static int VIDEO_LAYOUT_SCALE = 1;
	public final static int VIDEO_LAYOUT_STRETCH = 2;
	public final static int VIDEO_LAYOUT_ZOOM = 3;

	/**
	 * Floor on the 0–255 brightness scale, applied after every step, so the window never drops
	 * below 50/255 (about 0.196).
	 */
	private static final int mMinBrightness = 50;

	/**
	 * Shared by every addView of the overlay; filled once in initMessageToast, and gravity is
	 * reset on each show.
	 */
	private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

	private int winW;

	/**
	 * Any value above 0.01 replaces the stream's own width/height ratio in setVideoLayout, so with
	 * this default every stream is laid out as 16:9 before the sample aspect ratio is applied.
	 */
	private float mAspectRatio = 16 / 9f;
	private int mVideoLayout = VIDEO_LAYOUT_STRETCH;

	private Uri mUri;
	private int mCurrentBufferPercentage;
	private SurfaceHolder mSurfaceHolder = null;
	private TxPlayer txplayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Set by surfaceChanged, but setVideoLayout overwrites them with the video size; onPrepared
	 * and surfaceChanged compare them with the video size to decide whether to start.
	 */
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	private MediaController mMediaController;
	private TxPlayer.OnCompletionListener mOnCompletionListener;
	private TxPlayer.OnPreparedListener mOnPreparedListener;
	/**
	 * mTargetState survives release(false), so a reopened player still knows whether playback was
	 * wanted.
	 */
	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;
	/**
	 * Within adjustVolume this holds the system volume, then the 0–15 step, then the system volume
	 * again.
	 */
	private int mCurrentVolume = 0;

	private TxPlayer.OnInfoListener mOnInfoListener;
	private TxPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private TxPlayer.OnErrorListener mOnErrorListener;
	private TxPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private View mMediaBufferingIndicator;

	private Activity mContext;

	private int mPlayMode = PLAY_MODE_PREVIEW;
	private GestureDetector mGestureDetector;
	private AudioManager mAudioManager;
	private int mMaxVolume;
	/**
	 * Seeded once from the system setting; afterwards only drags change it, so outside brightness
	 * changes are not picked up.
	 */
	private int mCurrentBrightness;
	// 滑动距离达到这个值（dp）时才调整一次音量或亮度
	private static final float ADJUST_STEP = 1f;
	/**
	 * Number of volume steps shown in the overlay, whatever the stream's real maximum is.
	 */
	private static final int quantizeMax = 15;
	// 手机的音量的最小范围是0--15，（声音 = 音量值 * quantizeParam）
	private static float quantizeParam = ADJUST_STEP;
	// 音量和亮度的悬浮提示条控件
	private TextView mToastTextView;
	private View mToastView;
	private boolean mToastIsShown;
	private WindowManager mWM;
	/**
	 * Set when the gesture detector consumes an event and cleared on UP/CANCEL, so a drag that
	 * ends is not also treated as a tap.
	 */
	private boolean isMoving;
	/**
	 * Created with the constructing thread's looper; it only schedules hiding the overlay.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Gates openVideo when there is no surface, the automatic start in onPrepared, the buffering
	 * indicator, and resuming after buffering ends.
	 */
	private boolean mPlayWhenReady = false;
	/**
	 * Read only in openVideo, so a change takes effect with the next opened stream.
	 */
	private boolean isForceSoftSolution = false;
	/**
	 * When set, setVideoLayout shrinks the height to 9/32 of the width and centres it with a top
	 * margin.
	 */
	private boolean _3dEnabled = false;

	/**
	 * Values of -1 are passed as they are to TxPlayer.Factory.createPlayer; the TXFFMPEG branch
	 * does not use them.
	 */
	private int minBufferMs = -1;
	private int minRebufferMs = -1;

	/**
	 * getDefaultSize returns the spec size for EXACTLY and AT_MOST, so the video size only matters
	 * when the parent leaves the size unspecified.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Takes the size from the player rather than from the callback arguments, and keeps the sample
	 * aspect ratio for setVideoLayout; a zero dimension skips layout.
	 */
	TxPlayer.OnVideoSizeChangedListener mSizeChangedListener = new TxPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(TxPlayer tp, int width, int height,
				int sarNum, int sarDen) {
			mVideoWidth = tp.getVideoWidth();
			mVideoHeight = tp.getVideoHeight();
			mVideoSarNum = sarNum;
			mVideoSarDen = sarDen;
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				setVideoLayout(mVideoLayout, mAspectRatio);
			}
		}
	};

	/**
	 * Marks the player prepared, hides the buffering indicator, enables the controller and
	 * notifies the outside listener before handling size and the automatic start.
	 */
	TxPlayer.OnPreparedListener mPreparedListener = new TxPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(TxPlayer tp) {
			mCurrentState = STATE_PREPARED;
			mTargetState = STATE_PLAYING;
			if (mMediaBufferingIndicator != null) {
				mMediaBufferingIndicator.setVisibility(View.GONE);
				mMediaBufferingIndicator.setBackgroundColor(Color.TRANSPARENT);

			}
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}

			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(txplayer);
			}

			// When the view has layout params, setVideoLayout copies the video size into
			// mSurfaceWidth/Height, so the check below passes; otherwise it passes only if
			// surfaceChanged already reported a matching size.
			mVideoWidth = tp.getVideoWidth();
			mVideoHeight = tp.getVideoHeight();
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				setVideoLayout(mVideoLayout, mAspectRatio);
				if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
					if (mTargetState == STATE_PLAYING && mPlayWhenReady) {
						start();
					}
				}
			} else {
				if (mTargetState == STATE_PLAYING && mPlayWhenReady) {
					start();
				}
			}
		}
	};

	/**
	 * Forwards first, then pauses on BUFFERING_START whatever mPlayWhenReady is, and resumes on
	 * BUFFERING_END only when mPlayWhenReady is set; mCurrentState is left unchanged by both.
	 */
	TxPlayer.OnInfoListener mInfoListener = new TxPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(TxPlayer tp, int what, int extra) {
			if (mOnInfoListener != null) {
				mOnInfoListener.onInfo(tp, what, extra);
			}
			if (txplayer != null) {
				if (what == TxPlayer.MEDIA_INFO_BUFFERING_START) {
					txplayer.pause();
					if (mPlayWhenReady) {
						if (mMediaBufferingIndicator != null) {
							mMediaBufferingIndicator.setVisibility(View.VISIBLE);
						}
					}
				} else if (what == TxPlayer.MEDIA_INFO_BUFFERING_END) {
					if (mPlayWhenReady) {
						txplayer.start();
						if (mMediaBufferingIndicator != null) {
							mMediaBufferingIndicator.setVisibility(View.GONE);
						}
					}
				}
			}
			return true;
		}
	};

	/**
	 * Sets both states to completed so neither onPrepared nor surfaceChanged restarts playback.
	 */
	TxPlayer.OnCompletionListener mCompletionListener = new TxPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(TxPlayer tp) {
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(tp);
			}
		}
	};

	/**
	 * The outside listener can return true to suppress the dialog; the dialog is shown only while
	 * the view is attached to a window, and its button reports completion to the outside
	 * completion listener.
	 */
	TxPlayer.OnErrorListener mErrorListener = new TxPlayer.OnErrorListener() {
		@Override
		public boolean onError(TxPlayer tp, int framework_err, int impl_err) {
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnErrorListener == null
					|| !mOnErrorListener.onError(tp, framework_err, impl_err)) {
				if (getWindowToken() != null) {
					final int message;
					message = R.string.vitamio_videoview_error_text_unknown;
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.vitamio_videoview_error_title)
							.setMessage(message)
							.setPositiveButton(
									R.string.vitamio_videoview_error_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											if (mOnCompletionListener != null) {
												mOnCompletionListener
														.onCompletion(txplayer);
											}
										}
									}).setCancelable(false).show();
				}
			}
			return true;
		}
	};

	TxPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new TxPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(TxPlayer tp, int percent) {
			mCurrentBufferPercentage = percent;
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(tp, percent);
			}
		}
	};

	/**
	 * Starts in surfaceChanged only when playing is wanted and the surface size equals the video
	 * size, then restarts the controller's 3000 ms display by hiding it first.
	 */
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			mSurfaceHolder = holder;
			if (txplayer != null) {
				txplayer.setDisplay(mSurfaceHolder);
			}
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			boolean isValidState = (mTargetState == STATE_PLAYING);
			boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
			if (txplayer != null && isValidState && hasValidSize) {
				start();
				if (mMediaController != null) {
					if (mMediaController.isShowing()) {
						mMediaController.hide();
					}
					mMediaController.show(3000);
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (txplayer != null) {
				txplayer.setDisplay(mSurfaceHolder);
			} else {
				// Covers a Uri that was set before any surface existed: openVideo returned early
				// then and is retried here.
				openVideo();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mMediaController != null)
				mMediaController.hide();
			// Clears mTargetState too, so a player rebuilt by the next surfaceCreated does not
			// start on its own until start() or onPrepared sets the target again.
			release(true);
		}
	};
	private int mVideoSarNum;
	private int mVideoSarDen;

	/**
	 * mContext must be assigned before initGestureDetectorControl, which uses it for the detector,
	 * system services and the overlay inflation.
	 */
	public LiveVideoView(Activity context) {
		super(context);

		mContext = context;
		initGestureDetectorControl();
		initVideoView(context);
	}

	private void initVideoView(Context ctx) {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mVideoSarNum = 0;
		mVideoSarDen = 0;
		getHolder().addCallback(mSHCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
		// Makes the hardware volume keys adjust the music stream, the same stream the drag gesture
		// changes.
		if (ctx instanceof Activity) {
			((Activity) ctx).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	public void forceSoftSolution(boolean isSoft) {
		isForceSoftSolution = isSoft;
	}

	public void setPlayerBuffer(int minBufferMs, int minRebufferMs) {
		this.minBufferMs = minBufferMs;
		this.minRebufferMs = minRebufferMs;
	}

	public int getCurrentPlayMode() {
		return mPlayMode;
	}

	/**
	 * Only stores the mode; it takes effect the next time a size change or preparation lays the
	 * view out, and changePlayMode overwrites it.
	 */
	public void setVideoLayout(int layout) {
		mVideoLayout = layout;
	}

	public void set3DMode(boolean enable3d) {
		_3dEnabled = enable3d;
	}

	/**
	 * Each mode forces its own layout and re-lays out immediately if the player already knows a
	 * nonzero video size.
	 */
	public void changePlayMode(int mode) {
		mPlayMode = mode;
		if (mPlayMode == PLAY_MODE_PREVIEW) {
			mVideoLayout = VIDEO_LAYOUT_SCALE;
			if (txplayer != null) {
				mVideoWidth = txplayer.getVideoWidth();
				mVideoHeight = txplayer.getVideoHeight();
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					setVideoLayout(mVideoLayout, mAspectRatio);
				}
			}
		} else if (mPlayMode == PLAY_MODE_ALL_SCREEN) {
			mVideoLayout = VIDEO_LAYOUT_STRETCH;
			if (txplayer != null) {
				mVideoWidth = txplayer.getVideoWidth();
				mVideoHeight = txplayer.getVideoHeight();
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					setVideoLayout(mVideoLayout, mAspectRatio);
				}
			}
		}
	}

	/**
	 * In all-screen mode a tap toggles the controller and returns false; drags and other events
	 * are consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (mPlayMode == PLAY_MODE_PREVIEW) {
			return true;
		}
		// The gesture listener returns true from onScroll and onFling, so this flags any drag or
		// fling.
		if (mGestureDetector.onTouchEvent(ev))
			isMoving = true;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isMoving) {
				isMoving = false;
			} else {
				if (mMediaController != null) {
					toggleMediaControlsVisiblity();
				}
				return false;
			}
			break;
		}

		return true;
	}

	/**
	 * Back, volume, menu and call keys are never handled here. Play/pause keys toggle playback and
	 * are consumed; STOP pauses only while playing; any other key toggles the controller and also
	 * goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported
				&& mMediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_SPACE) {
				if (txplayer.isPlaying()) {
					pause();
					mMediaController.show();
				} else {
					start();
					mMediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					&& txplayer.isPlaying()) {
				pause();
				mMediaController.show();
			} else {
				toggleMediaControlsVisiblity();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the brightness/volume overlay once; it is later added to and removed from the
	 * WindowManager as its own window.
	 */
	private void initMessageToast() {
		mToastView = mContext.getLayoutInflater().inflate(
				R.layout.transient_notification, null);
		mToastTextView = (TextView) mToastView.findViewById(R.id.message);

		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.windowAnimations = R.style.Toast;
		mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		mParams.setTitle("Toast");
		// Not focusable and not touchable, so the overlay never takes the drag that is adjusting
		// it; it also keeps the screen on while shown.
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// 得到WindowManager
		mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * mToastIsShown stops each scroll event from adding the window again; a view still attached is
	 * removed first so addView does not fail.
	 */
	private void handleShowToast() {
		if (mToastIsShown)
			return;
		mToastIsShown = true;
		mParams.gravity = Gravity.CENTER;
		if (mToastView.getParent() != null) {
			mWM.removeView(mToastView);
		}
		mWM.addView(mToastView, mParams);
		return;
	}

	private void handleHideToast() {
		if (!mToastIsShown)
			return;
		mToastIsShown = false;
		if (mToastView.getParent() != null) {
			mWM.removeView(mToastView);
		}
		return;
	}

	private final Runnable mShow = new Runnable() {
		public void run() {
			handleShowToast();
		}
	};

	private final Runnable mHide = new Runnable() {
		public void run() {
			handleHideToast();
		}
	};

	/**
	 * quantizeParam is the real-to-step ratio, e.g. a maximum of 30 gives 2.0; if the brightness
	 * setting cannot be read it starts at 0 and is raised to 50 on the first adjustment.
	 */
	private void initGestureDetectorControl() {
		mGestureDetector = new GestureDetector(mContext, mGestureListener);
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// 得到当前最大音量
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 计算得到手机音量和实际声音大小的缩小比例
		quantizeParam = mMaxVolume / (float) quantizeMax;
		initMessageToast();
		// 获取当前系统亮度值;
		mCurrentBrightness = android.provider.Settings.System.getInt(
				mContext.getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return true;
		}

		// GestureDetector reports distance as previous minus current position, so moving the
		// finger up or left gives positive values. Mostly vertical drags pick brightness or volume
		// by where the drag began relative to half the display width, not the view width.
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (Math.abs(distanceX) < Math.abs(distanceY)) {
				// 获取width值
				DisplayMetrics dm = getResources().getDisplayMetrics();
				winW = dm.widthPixels;
				if (e1.getX() < winW / 2) {
					// 调整亮度
					adjustBrightness(distanceY);
				} else {
					// 调整音量
					adjustVolume(distanceY);
				}
			} else {
				changeProgs(distanceX);
			}
			return true;
		}
	};

	/**
	 * Rounds to the nearest pixel, e.g. 1 dp at density 2.0 gives 2 px.
	 */
	private int dip2px(float dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Moves one step per scroll event once the event exceeds 1 dp, however far it moved. With a
	 * maximum of 30, system volume 9 becomes step 5 (9/2 + 0.5 truncated), an upward step gives 6,
	 * and 6 × 2 + 0.5 writes back 12.
	 */
	private void adjustVolume(float distanceY) {
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// 换算成0--15的音量值，便于显示。
		mCurrentVolume = (int) (mCurrentVolume / quantizeParam + 0.5f);

		if (distanceY >= dip2px(ADJUST_STEP)) {
			// 向下滑动为负号(控件的坐标系为左上角为原点)
			if (mCurrentVolume < quantizeMax)
				mCurrentVolume++;
			else
				mCurrentVolume = quantizeMax;
		} else if (distanceY <= -dip2px(ADJUST_STEP)) {
			if (mCurrentVolume > 0)
				mCurrentVolume--;
			else {
				mCurrentVolume = 0;
			}
		}

		int currentVolume = mCurrentVolume;
		int maxVolume = quantizeMax;
		float volumeButtom = currentVolume / (float) maxVolume;

		handleShowToast();
		mToastTextView.setText("音量" + ":" + mCurrentVolume);
		mHandler.removeCallbacks(mHide);
		mHandler.postDelayed(mHide, 1500);

		// 将0--15的音量值换算回系统音量
		mCurrentVolume = (int) (mCurrentVolume * quantizeParam + 0.5f);
		if (mCurrentVolume > mMaxVolume)
			mCurrentVolume = mMaxVolume;
		// Flags of 0 set the volume without the system volume panel, since the overlay shows the
		// value.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mCurrentVolume, 0);
	}

	/**
	 * Moves 5 units per scroll event past the 1 dp threshold, clamps to 0–255, then lifts to the
	 * floor, e.g. 52 stepped down gives 47 and then 50. Only this window's screenBrightness
	 * changes, not the system setting.
	 */
	private void adjustBrightness(float distanceY) {
		if (distanceY >= dip2px(ADJUST_STEP)) {
			// 向下滑动为负号(控件的坐标系为左上角为原点)
			mCurrentBrightness += 5;
			if (mCurrentBrightness > 255)
				mCurrentBrightness = 255;
		} else if (distanceY <= -dip2px(ADJUST_STEP)) {
			mCurrentBrightness -= 5;
			if (mCurrentBrightness < 0)
				mCurrentBrightness = 0;
		}
		if (mCurrentBrightness < mMinBrightness)
			mCurrentBrightness = mMinBrightness;
		handleShowToast();
		mToastTextView.setText("亮度" + ":" + mCurrentBrightness);
		mHandler.removeCallbacks(mHide);
		mHandler.postDelayed(mHide, 1500);

		// 调整亮度
		WindowManager.LayoutParams wl = mContext.getWindow().getAttributes();
		float tmpFloat = mCurrentBrightness / 255.0f;
		// screenBrightness 的取值范围为 0--1
		if (tmpFloat > 0 && tmpFloat <= 1) {
			wl.screenBrightness = tmpFloat;
		}
		mContext.getWindow().setAttributes(wl);
	}

	/**
	 * Ignores horizontal moves under 10 px per event; a finger moving left (positive distance)
	 * calls next, moving right calls pre.
	 */
	private void changeProgs(float distance) {
		if (Math.abs(distance) < 10)
			return;

		if (distance > 0) {
			next();
		} else {
			pre();
		}
	}

	@Override
	public void next() {

	}

	@Override
	public void pre() {

	}

	/**
	 * The new controller is wired up only if a player exists; otherwise openVideo attaches it when
	 * mPlayWhenReady is set.
	 */
	public void setMediaController(MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		attachMediaController();
	}

	public void setMediaBufferingIndicator(View mediaBufferingIndicator) {
		if (mMediaBufferingIndicator != null) {
			mMediaBufferingIndicator.setVisibility(GONE);
		}
		mMediaBufferingIndicator = mediaBufferingIndicator;
	}

	/**
	 * Anchors to the parent view when there is one, and labels the controller with the Uri's last
	 * path segment, or the literal "null" when it has none.
	 */
	private void attachMediaController() {
		if (txplayer != null && mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			mMediaController.setOnMediaPlayerControll(this);
			View anchorView = this.getParent() instanceof View ? (View) this
					.getParent() : this;
			mMediaController.setAnchorView(anchorView);
			mMediaController.setEnabled(isInPlaybackState());
			if (mUri != null) {
				List<String> paths = mUri.getPathSegments();
				String name = paths == null || paths.isEmpty() ? "null" : paths
						.get(paths.size() - 1);
				mMediaController.setFileName(name);
			}
		}
	}

	/**
	 * Sizes the view from the display and the video ratio, multiplied by the sample aspect ratio
	 * when known. Example: display 1920x1080 and 16/9 with SAR 4:3 gives 2.37; SCALE yields
	 * 1920x810, ZOOM 2560x1080, STRETCH 1920x1080. ORIGIN applies only when the video is smaller
	 * than the display in both directions, otherwise it falls through to the SCALE rule.
	 */
	private void setVideoLayout(int layout, float aspectRatio) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			DisplayMetrics disp = mContext.getResources().getDisplayMetrics();
			int windowWidth = disp.widthPixels;
			int windowHeight = disp.heightPixels;
			float windowRatio = windowWidth / (float) windowHeight;
			int sarNum = mVideoSarNum;
			int sarDen = mVideoSarDen;
			if (mVideoHeight > 0 && mVideoWidth > 0) {
				float videoRatio;
				if (aspectRatio > 0.01f) {
					videoRatio = aspectRatio;
				} else {
					videoRatio = (float) mVideoWidth / (float) mVideoHeight;
				}
				if (sarNum > 0 && sarDen > 0)
					videoRatio = videoRatio * sarNum / sarDen;
				// These now hold the video size, which lets the size comparisons in onPrepared and
				// surfaceChanged succeed.
				mSurfaceHeight = mVideoHeight;
				mSurfaceWidth = mVideoWidth;
				if (VIDEO_LAYOUT_ORIGIN == layout && mSurfaceWidth < windowWidth && mSurfaceHeight < windowHeight) {
					lp.width = (int) (mSurfaceHeight * videoRatio);
					lp.height = mSurfaceHeight;
				} else if (layout == VIDEO_LAYOUT_ZOOM) {
					lp.width = windowRatio > videoRatio ? windowWidth : (int) (windowHeight * videoRatio);
					lp.height = windowRatio < videoRatio ? windowHeight : (int) (windowWidth / videoRatio);
				} else {
					boolean full = layout == VIDEO_LAYOUT_STRETCH;
					lp.width = (full || windowRatio < videoRatio) ? windowWidth : (int) (windowHeight * videoRatio);
					lp.height = (full || windowRatio > videoRatio) ? windowHeight : (int) (windowWidth / videoRatio);
				}
				// Example: width 1920 gives height 540, and from a height of 1080 the top margin
				// is 270, centring the strip.
				if (_3dEnabled) {
					int height = (int) (lp.width * 9f / 32f);
					int topMargin = (lp.height  - height) / 2;
					lp.height = height;
					if (lp instanceof ViewGroup.MarginLayoutParams) {
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
						mlp.topMargin = topMargin;
					}
				} else {
					if (lp instanceof ViewGroup.MarginLayoutParams) {
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
						mlp.topMargin = 0;
					}
				}
				setLayoutParams(lp);
				mVideoLayout = layout;
				mAspectRatio = aspectRatio;
			}
		}
	}

	/**
	 * Builds a new player for mUri, wiring all of this view's listeners into it, and moves to
	 * PREPARING.
	 */
	private void openVideo() {
		// Without a surface, playback continues only when mPlayWhenReady is false and the new
		// player reports isCanCache; otherwise the player is discarded below.
		if (mUri == null || (mSurfaceHolder == null && mPlayWhenReady)) {
			// not ready for playback just yet, will try again later
			return;
		}
		// Passing false keeps mTargetState, so the reopened stream keeps the requested play/pause
		// intent.
		release(false);
		mCurrentBufferPercentage = 0;
		if (isForceSoftSolution) {
			txplayer = TXFFMPEG.create(mBufferingUpdateListener, mCompletionListener,
					mErrorListener, mInfoListener, mPreparedListener, null,
					mSizeChangedListener);
		} else {
			txplayer = TxPlayer.Factory.createPlayer(mBufferingUpdateListener,
					mCompletionListener, mErrorListener, mInfoListener, mPreparedListener,
					null, mSizeChangedListener, minBufferMs, minRebufferMs);
		}
		if (txplayer != null) {
			if (mSurfaceHolder != null || txplayer.isCanCache()) {
				txplayer.setPlayWhenReady(mPlayWhenReady);
				if (mUri != null) {
					// The player gets the decoded string form of the Uri, not the Uri object.
					txplayer.setDataSource(Uri.decode(mUri.toString()));
				}
				// In the caching case mSurfaceHolder may still be null; surfaceCreated sets the
				// display later.
				txplayer.setDisplay(mSurfaceHolder);
				txplayer.setScreenOnWhilePlaying(true);

				mCurrentState = STATE_PREPARING;
				if (mPlayWhenReady) {
					if (mMediaBufferingIndicator != null) {
						mMediaBufferingIndicator.setVisibility(View.VISIBLE);
					}
					attachMediaController();
				}
			} else {
				txplayer.release();
				txplayer = null;
			}
		} else {
			// A null player is reported through the same error path as runtime errors, which may
			// show the dialog.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			mErrorListener.onError(txplayer, -1, 0);
		}
	}

	public void setOnPreparedListener(TxPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(TxPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(TxPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferingUpdateListener(TxPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(TxPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void setOnInfoListener(TxPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	/**
	 * cleartargetstate is true only from surfaceDestroyed; openVideo passes false so the pending
	 * intent survives a reopen.
	 */
	private void release(boolean cleartargetstate) {
		if (txplayer != null) {
			txplayer.reset();
			txplayer.release();
			txplayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		}
	}

	private boolean isInPlaybackState() {
		return (txplayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}

	private void toggleMediaControlsVisiblity() {
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	/**
	 * Opens at once, then asks for a new layout pass so onMeasure sees the reset video size.
	 */
	private void setVideoURI(Uri uri) {
		mUri = uri;
		openVideo();
		requestLayout();
		invalidate();
	}

	// /////////////
	// MediaPlayerControl implement
	// ////////////
	private void stopPlayback() {
		// Clearing mUri makes a later surfaceCreated's openVideo return early instead of reopening
		// the stream.
		if (txplayer != null) {
			txplayer.stop();
			txplayer.release();
			txplayer = null;
			mUri = null;
			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
		}
	}

	@Override
	public void setUri(Uri uri) {
		setVideoURI(uri);
	}

	/**
	 * Stored for players created later and also pushed to the current one.
	 */
	@Override
	public void setPlayWhenReady(boolean flag) {
		mPlayWhenReady = flag;
		if (txplayer != null) {
			txplayer.setPlayWhenReady(flag);
		}
	}

	/**
	 * The target is set even when the player is not yet usable, so onPrepared or surfaceChanged
	 * can start it later.
	 */
	@Override
	public void start() {
		if (isInPlaybackState()) {
			txplayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	/**
	 * A paused target stops surfaceChanged from starting playback when the surface comes back.
	 */
	@Override
	public void pause() {
		if (isInPlaybackState()) {
			if (txplayer.isPlaying()) {
				txplayer.pause();
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public void stop() {
		stopPlayback();
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return (int) txplayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(long msec) {
	}

	/**
	 * Guarded by isInPlaybackState, so it returns false without querying the player while idle,
	 * preparing or in error.
	 */
	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && txplayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

}
