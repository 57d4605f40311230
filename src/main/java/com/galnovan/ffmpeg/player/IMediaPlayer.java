/*
 * Declares the controls and callbacks the app uses to drive a player: a caller sets a display and
 * a data source, calls prepareAsync, and then controls playback. Results come back only through
 * the listener interfaces, one listener of each kind, each replaced by its setter.
 */
package com.galnovan.ffmpeg.player;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Player surface of the native FFmpeg player, modelled on android.media.MediaPlayer. Times are in
 * milliseconds.
 */
public interface IMediaPlayer {

	void setDisplay(SurfaceHolder sh);

	void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void reset();

	void release();

	boolean isPlaying();

	long getDuration();

	long getCurrentPosition();

	/**
	 * The seek position is in milliseconds; when the seek finishes, OnSeekCompleteListener is
	 * called.
	 */
	void seekTo(long msec) throws IllegalStateException;

	int getVideoWidth();

	int getVideoHeight();

	void setScreenOnWhilePlaying(boolean screenOn);

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener {
		/**
		 * In TXMediaPlayer, percent is the native event's first argument, passed through
		 * unchanged.
		 */
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnVideoSizeChangedListener {
		/**
		 * In TXMediaPlayer all four values are the last ones received, so a size event carries the
		 * previous sample-aspect pair (0/0 before any arrives).
		 */
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
	}

	interface OnErrorListener {
		/**
		 * Return true when the error is handled; on false, or with no listener, TXMediaPlayer
		 * calls the completion listener.
		 */
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		/**
		 * TXMediaPlayer ignores the returned value.
		 */
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}
}
