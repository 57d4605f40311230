/*
 * Wraps a native player. Each public control updates Java-side state and then calls the matching
 * native method. Native events take one path: postEventFromNative, then mEventHandler, then
 * dispatchEvent, which updates the cached video size and screen-on state before calling whichever
 * listener is set. loadLibrariesOnce loads the native libraries at most once per process, before
 * native_setup. native_setup receives only a weak reference, so events for a collected player are
 * dropped. The held SurfaceHolder's keep-screen-on flag needs both setScreenOnWhilePlaying(true)
 * and stayAwake(true). start sets stayAwake; stop, pause, reset, release, completion and error
 * clear it.
 */
package com.galnovan.ffmpeg.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galnovan.ffmpeg.player.annotations.AccessedByNative;
import com.galnovan.ffmpeg.player.annotations.CalledByNative;
import com.galnovan.ffmpeg.player.option.AvFormatOption;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Java side of the native FFmpeg player. The native code keeps its player in mNativeMediaPlayer
 * and reports through postEventFromNative, whose events are delivered on the creating thread's
 * looper (the main looper when it has none).
 */
public final class TXMediaPlayer implements IMediaPlayer {
	/**
	 * Loaded in array order.
	 */
	private static final String[] LIBS = { "txffmpeg", "txplayer" };

	/**
	 * Codes the native side passes as an event's what; SAR (10001) is handled together with SIZE.
	 */
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;
	private static final int MEDIA_SET_VIDEO_SAR = 10001;

	/**
	 * System.loadLibrary maps a name such as "txffmpeg" to the platform library file,
	 * libtxffmpeg.so on Android.
	 */
	private static final TXLibLoader sLocalLibLoader = new TXLibLoader() {
		@Override
		public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
			System.loadLibrary(libName);
		}
	};
	/**
	 * Read and written only inside the synchronized loadLibrariesOnce, which guards it with the
	 * class lock.
	 */
	private static boolean sLoaded;

	/**
	 * Native player handle; the Java code never reads it.
	 */
	@AccessedByNative
	private long mNativeMediaPlayer;

	private SurfaceHolder mSurfaceHolder;
	private final Handler mEventHandler;
	private boolean mScreenOnWhilePlaying;
	private boolean mStayAwake;
	/**
	 * The SAR pair starts at 0/0 and keeps its last values through reset.
	 */
	private int mVideoWidth, mVideoHeight, mVideoSarNum, mVideoSarDen;

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;

	/** @throws IllegalStateException when the native libraries cannot be loaded */
	public TXMediaPlayer() {
		loadLibrariesOnce();
		// Binds event delivery to this thread's looper, so listeners never run on the native
		// thread that posts events.
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		mEventHandler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				dispatchEvent(msg.what, msg.arg1, msg.arg2);
			}
		};
		// Runs after mEventHandler is assigned, so an event posted during setup already finds a
		// handler.
		native_setup(new WeakReference<TXMediaPlayer>(this));
	}

	private static synchronized void loadLibrariesOnce() {
		if (!sLoaded) {
			try {
				for (String lib : LIBS) {
					sLocalLibLoader.loadLibrary(lib);
				}
			} catch (UnsatisfiedLinkError e) {
				// A failure leaves sLoaded false, so the next constructor tries loading again.
				throw new IllegalStateException("ffmpeg player libraries not available", e);
			}
			sLoaded = true;
		}
	}

	public void setAvOption(AvFormatOption option) {
		// Example: AvFormatOption_HttpDetectRangeSupport.Disable sets "http-detect-range-support"
		// to "0".
		_setAvFormatOption(option.getName(), option.getValue());
	}

	/** chroma as an AvFourCC code, e.g. SDL_FCC_RV32 */
	public void setOverlayFormat(int chromaFourCC) {
		_setOverlayFormat(chromaFourCC);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mSurfaceHolder = sh;
		// A null holder clears the native surface.
		_setVideoSurface(sh != null ? sh.getSurface() : null);
		// Applies the current keep-screen-on state to the new holder; a replaced holder keeps
		// whatever flag it had.
		updateSurfaceScreenOn();
	}

	@Override
	public void setDataSource(String path) throws IOException {
		_setDataSource(path);
	}

	@Override
	public void prepareAsync() {
		_prepareAsync();
	}

	@Override
	public void start() {
		stayAwake(true);
		_start();
	}

	@Override
	public void stop() {
		stayAwake(false);
		_stop();
	}

	@Override
	public void pause() {
		stayAwake(false);
		_pause();
	}

	@Override
	public void reset() {
		stayAwake(false);
		_reset();
		// Drops events already queued, so a prepared or completion event from the previous source
		// is not delivered after reset.
		mEventHandler.removeCallbacksAndMessages(null);
		mVideoWidth = mVideoHeight = 0;
	}

	@Override
	public void release() {
		stayAwake(false);
		// Clearing the listeners means events still queued after release reach no listener.
		mSurfaceHolder = null;
		mOnPreparedListener = null;
		mOnCompletionListener = null;
		mOnBufferingUpdateListener = null;
		mOnSeekCompleteListener = null;
		mOnVideoSizeChangedListener = null;
		mOnErrorListener = null;
		mOnInfoListener = null;
		_release();
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying = screenOn;
		updateSurfaceScreenOn();
	}

	private void stayAwake(boolean awake) {
		mStayAwake = awake;
		updateSurfaceScreenOn();
	}

	private void updateSurfaceScreenOn() {
		if (mSurfaceHolder != null) {
			// Both switches must be on: with screen-on requested but playback paused, the flag is
			// false.
			mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
		}
	}

	private void dispatchEvent(int what, int arg1, int arg2) {
		switch (what) {
		case MEDIA_PREPARED:
			if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
			break;
		case MEDIA_PLAYBACK_COMPLETE:
			// Cleared before the listener runs, so a listener that calls start() ends with the
			// screen kept on.
			stayAwake(false);
			if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
			break;
		case MEDIA_BUFFERING_UPDATE:
			if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(this, arg1);
			break;
		case MEDIA_SEEK_COMPLETE:
			if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(this);
			break;
		case MEDIA_SET_VIDEO_SIZE:
		case MEDIA_SET_VIDEO_SAR:
			// Each event updates its own pair and reports all four cached values: size 1280x720
			// and then SAR 1/1 give two calls, the first with a 0/0 ratio.
			if (what == MEDIA_SET_VIDEO_SIZE) {
				mVideoWidth = arg1;
				mVideoHeight = arg2;
			} else {
				mVideoSarNum = arg1;
				mVideoSarDen = arg2;
			}
			if (mOnVideoSizeChangedListener != null)
				mOnVideoSizeChangedListener.onVideoSizeChanged(this, mVideoWidth, mVideoHeight, mVideoSarNum, mVideoSarDen);
			break;
		case MEDIA_ERROR:
			stayAwake(false);
			// An error nobody handles ends playback, as with android.media.MediaPlayer.
			if ((mOnErrorListener == null || !mOnErrorListener.onError(this, arg1, arg2))
					&& mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(this);
			break;
		case MEDIA_INFO:
			// The listener's return value is ignored here.
			if (mOnInfoListener != null) mOnInfoListener.onInfo(this, arg1, arg2);
			break;
		default:
			break;
		}
	}

	@CalledByNative
	private static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {
		@SuppressWarnings("unchecked")
		TXMediaPlayer mp = ((WeakReference<TXMediaPlayer>) weakThiz).get();
		if (mp != null) {
			// obj travels with the message, but dispatchEvent reads only what, arg1 and arg2.
			mp.mEventHandler.sendMessage(mp.mEventHandler.obtainMessage(what, arg1, arg2, obj));
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	private native void native_setup(Object weakThis);

	private native void _setAvFormatOption(String name, String value);

	private native void _setOverlayFormat(int chromaFourCC);

	private native void _setVideoSurface(Surface surface);

	private native void _setDataSource(String path) throws IOException;

	private native void _prepareAsync();

	private native void _start();

	private native void _stop();

	private native void _pause();

	private native void _reset();

	private native void _release();

	@Override
	public native boolean isPlaying();

	@Override
	public native long getDuration();

	@Override
	public native long getCurrentPosition();

	@Override
	public native void seekTo(long msec);
}
