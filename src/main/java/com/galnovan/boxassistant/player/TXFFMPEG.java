/*
 * Adapts TXMediaPlayer to the TxPlayer interface. create() builds the wrapper, and init() sets two
 * player options, then installs one adapter per IMediaPlayer callback. Each adapter forwards to
 * the matching TxPlayer listener, passing this wrapper in place of the inner player. Playback
 * calls pass straight through. Preparation is asynchronous: setDataSource() starts it and
 * onPrepared reports its end.
 */
package com.galnovan.boxassistant.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.galnovan.ffmpeg.player.IMediaPlayer;
import com.galnovan.ffmpeg.player.TXMediaPlayer;
import com.galnovan.ffmpeg.player.option.AvFourCC;
import com.galnovan.ffmpeg.player.option.format.AvFormatOption_HttpDetectRangeSupport;

public final class TXFFMPEG implements TxPlayer {

	private IMediaPlayer ffplayer;
	
  	// 监听器
  	private TxPlayer.OnBufferingUpdateListener bufUpdater;
  	private TxPlayer.OnCompletionListener completer;
  	private TxPlayer.OnErrorListener errorer;
  	private TxPlayer.OnInfoListener infoer;
  	private TxPlayer.OnPreparedListener preparer;
  	private TxPlayer.OnSeekCompleteListener seeker;
  	private TxPlayer.OnVideoSizeChangedListener vsizechanger;
	
	/**
	 * Returns null if constructing TXMediaPlayer or init() throws. Unlike TXEXO, this takes no
	 * buffer thresholds.
	 */
	public static TxPlayer create(
			OnBufferingUpdateListener bufUpdater,
			OnCompletionListener completer,
			OnErrorListener errorer,
			OnInfoListener infoer,
			OnPreparedListener preparer,
			OnSeekCompleteListener seeker,
			OnVideoSizeChangedListener vsizechanger){
		
		TXFFMPEG txplayer = new TXFFMPEG(bufUpdater,
				completer,errorer,infoer,
				preparer,seeker,vsizechanger);
		
		try{
			txplayer.init(new TXMediaPlayer());
		}catch(Exception e){
			txplayer = null;
		}
		
		return txplayer;
	}
	
	private TXFFMPEG(
			OnBufferingUpdateListener bufUpdater,
			OnCompletionListener completer,
			OnErrorListener errorer,
			OnInfoListener infoer,
			OnPreparedListener preparer,
			OnSeekCompleteListener seeker,
			OnVideoSizeChangedListener vsizechanger){
		
		this.bufUpdater = bufUpdater;
		this.completer = completer;
		this.errorer = errorer;
		this.infoer = infoer;
		this.preparer = preparer;
		this.seeker = seeker;
		this.vsizechanger = vsizechanger;
	}
	
	/**
	 * The casts require the player to be a TXMediaPlayer. HTTP range detection is disabled and the
	 * overlay format is set before any listener is attached. Each adapter reads its TxPlayer
	 * listener when the callback fires and does nothing, or returns false, when that listener is
	 * null.
	 */
	private void init(IMediaPlayer player) throws Exception{
		ffplayer = player;
		((TXMediaPlayer)ffplayer)
			.setAvOption(AvFormatOption_HttpDetectRangeSupport.Disable);
		((TXMediaPlayer)ffplayer)
			.setOverlayFormat(AvFourCC.SDL_FCC_RV32);
		
		ffplayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(IMediaPlayer mp) {
				if(preparer != null)
					preparer.onPrepared(TXFFMPEG.this);
			}
		});
		
		ffplayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener(){
			@Override
			public void onVideoSizeChanged(IMediaPlayer mp, int width,
					int height, int sar_num, int sar_den) {
				if(vsizechanger != null)
					vsizechanger.onVideoSizeChanged(
							TXFFMPEG.this, width, height, sar_num, sar_den);			
			}
		});
		
		ffplayer.setOnCompletionListener(
				new IMediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(IMediaPlayer mp) {
						if(completer != null)
							completer.onCompletion(TXFFMPEG.this);						
					}		
				});
		
		ffplayer.setOnErrorListener(new IMediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(IMediaPlayer mp, int framework_err,
					int impl_err) {				
				return errorer != null ? 
						errorer.onError(TXFFMPEG.this, framework_err, impl_err) 
						: false;
			}			
		});
		
		ffplayer.setOnBufferingUpdateListener(
				new IMediaPlayer.OnBufferingUpdateListener(){
					@Override
					public void onBufferingUpdate(IMediaPlayer mp, int percent) {
						if(bufUpdater != null)
							bufUpdater.onBufferingUpdate(TXFFMPEG.this, percent);							
					}	
				}
		);

		ffplayer.setOnInfoListener(new IMediaPlayer.OnInfoListener(){
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {				
				return infoer != null ? 
						infoer.onInfo(TXFFMPEG.this, what, extra) : false;
			}			
		});
		
		ffplayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener(){
			@Override
			public void onSeekComplete(IMediaPlayer mp){
				if(seeker != null)
					seeker.onSeekComplete(TXFFMPEG.this);
			}	
		});
	}
	
	@Override
	public void setDisplay(SurfaceHolder srfHolder) {
		// The holder goes straight to the inner player; unlike TXEXO, this wrapper keeps no copy.
		ffplayer.setDisplay(srfHolder);
	}

	@Override
	public void stop() {
		ffplayer.stop();
	}

	@Override
	public void release() {
		ffplayer.release();
	}

	@Override
	public void setDataSource(String source) {
		// prepareAsync() returns right away, and onPrepared fires later. A failure here is
		// printed and reported to errorer later on the main thread, as the player's own errors are.
		try {
			ffplayer.setDataSource(source);
			ffplayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if(errorer != null)
						errorer.onError(TXFFMPEG.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
	}

	@Override
	public void pause() {
		ffplayer.pause();
	}

	@Override
	public void start() {
		ffplayer.start();
	}

	/**
	 * Only delegates; this wrapper has no prepared flag or renderers to clear.
	 */
	@Override
	public void reset() {
		ffplayer.reset();
	}

	@Override
	public boolean isPlaying() {
		return ffplayer.isPlaying();
	}

	@Override
	public long getDuration() {
		return ffplayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return ffplayer.getCurrentPosition();
	}

	@Override
	public void seekTo(long msec) {
		ffplayer.seekTo(msec);
	}

	@Override
	public int getVideoWidth() {
		return ffplayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return ffplayer.getVideoHeight();
	}

	@Override
	public void setScreenOnWhilePlaying(boolean on) {
		ffplayer.setScreenOnWhilePlaying(on);
	}

	/**
	 * Reports that caching is not supported, where TXEXO reports true.
	 */
	@Override
	public boolean isCanCache() {
		return false;
	}
	
	/**
	 * This call has no effect, so callers must use start() and pause() to control playback.
	 */
	@Override
	public void setPlayWhenReady(boolean flag) {
		//  android ffmpeg not support.
	}
	
}
