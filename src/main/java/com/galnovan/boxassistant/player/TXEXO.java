/*
 * Adapts an ExoPlayer instance to the TxPlayer interface, using two renderers: one for video and
 * one for audio. setDataSource() classifies the URL, percent-encodes it and builds the renderers.
 * For HLS, the playlist is fetched first and the renderers are built in the manifest callback. UDP
 * and other URLs go straight to an extractor sample source. ExoPlayer state changes are turned
 * into the prepared, info, completion and error callbacks given to create(). An HLS load error
 * rebuilds the player and retries the same URL once per source.
 */
package com.galnovan.boxassistant.player;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.ts.TsExtractor;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UdpDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.galnovan.boxassistant.AssistantApplication;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class TXEXO implements TxPlayer {

	/**
	 * These values are compared directly with ExoPlayer's playbackState, so STATE_IDLE to
	 * STATE_ENDED must keep the same numbers as ExoPlayer's states of those names.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;
	public static final int STATE_PREPARED = 6;
	
	/**
	 * The ExoPlayer is created for RENDERER_COUNT renderers and the renderers array has that size,
	 * so the two type indexes must stay below it.
	 */
	private static final int RENDERER_COUNT = 2;
	private static final int RENDERER_TYPE_VIDEO = 0;
	private static final int RENDERER_TYPE_AUDIO = 1;
	
	private static final int TYPE_HLS = 2;
	private static final int TYPE_OTHER = 3;
	private static final int TYPE_UDP = 4;
	
	/**
	 * These are static and create() overwrites them, so thresholds given to one create() call also
	 * apply to every later player and to each rebuild in resetInternal().
	 */
	private static int MIN_BUFFER_MS = 5000;
	private static int MIN_REBUFFER_MS = 7000;
	
	private ExoPlayer exoplayer;
	private TrackRenderer[] renderers;
	private int state;
	/**
	 * Set on the first READY after a source is prepared, so that onPrepared fires once; stop() and
	 * reset() clear it, but the load-error retry does not.
	 */
	private boolean preparedFired = false;
	
	private SurfaceHolder holder;
  	private MediaCodecVideoTrackRenderer.EventListener videoTrackListener;
  	private HlsSampleSource.EventListener sourceLoadListener;
  	private HlsPlaylistParser listParser;
  	private ManifestFetcher.ManifestCallback<HlsPlaylist> manifestCallback;
  	private AudioCapabilities audioCapabilities;
  	private String userAgent;
  	private String playUrl;
  	private int urlType;
  	private int vWidth;
  	private int vHeight;
  	
  	// 监听器
  	private TxPlayer.OnBufferingUpdateListener bufUpdater;
  	private TxPlayer.OnCompletionListener completer;
  	private TxPlayer.OnErrorListener errorer;
  	private TxPlayer.OnInfoListener infoer;
  	private TxPlayer.OnPreparedListener preparer;
  	private TxPlayer.OnSeekCompleteListener seeker;
  	private TxPlayer.OnVideoSizeChangedListener vsizechanger;

	/**
	 * Returns null when ExoPlayer.Factory.newInstance() throws or returns null. A buffer or
	 * rebuffer of -1 keeps the current static value: create(..., -1, 10000) leaves 5000 ms for
	 * buffering and sets 10000 ms for rebuffering.
	 */
	public static TxPlayer create(
			OnBufferingUpdateListener bufUpdater,
			OnCompletionListener completer,
			OnErrorListener errorer,
			OnInfoListener infoer,
			OnPreparedListener preparer,
			OnSeekCompleteListener seeker,
			OnVideoSizeChangedListener vsizechanger,
			int buffer,
			int rebuffer){
		
		if(buffer != -1)
			MIN_BUFFER_MS = buffer;
		
		if(rebuffer != -1)
			MIN_REBUFFER_MS = rebuffer;
		
		TXEXO txplayer = new TXEXO(bufUpdater,
				completer,errorer,infoer,
				preparer,seeker,vsizechanger);

		try{
			txplayer.init(ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS));
		} catch (Exception e){		
			txplayer = null;
		}
		
		return txplayer;
	}
	
	private TXEXO(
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
	 * resetInternal() calls this too, so each call installs a fresh renderer array and puts the
	 * size back to -1. playWhenReady starts as true, so playback begins as soon as the player is
	 * prepared, with no start() call.
	 */
	private void init(ExoPlayer ep) throws Exception{
		if(ep == null)
			throw new Exception("ExoPlayer.Factory.newInstance failed");
		
		exoplayer = ep;
		exoplayer.addListener(exoListener);
		exoplayer.setPlayWhenReady(true);
		renderers = new TrackRenderer[RENDERER_COUNT];
		
		state = TXEXO.STATE_IDLE;
		vHeight = vWidth = -1;
	}
	
	private ExoPlayer.Listener exoListener = 
			new ExoPlayer.Listener(){

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			state = playbackState;
						
			// READY recurs after every rebuffer; the flag limits onPrepared to the first READY per
			// source.
			if(playbackState == TXEXO.STATE_READY && preparedFired == false){
				preparedFired = true;

				if(preparer != null)
					preparer.onPrepared(TXEXO.this);
			}
			
			// Both buffering and preparing map to BUFFERING_START, and READY maps to
			// BUFFERING_END, so a listener sees a start/end pair around every stall, including the
			// initial load.
			if(playbackState == TXEXO.STATE_BUFFERING || 
					playbackState == TXEXO.STATE_PREPARING){
				if(infoer != null){
					infoer.onInfo(
							TXEXO.this,
							TxPlayer.MEDIA_INFO_BUFFERING_START,
							0);
				}
			}else if(playbackState == TXEXO.STATE_READY){
				if(infoer != null){
					infoer.onInfo(
							TXEXO.this,
							TxPlayer.MEDIA_INFO_BUFFERING_END,
							0);
				}
			}else if(playbackState == TXEXO.STATE_ENDED){
				if(completer != null)
					completer.onCompletion(TXEXO.this);
			}
		}

		@Override
		public void onPlayWhenReadyCommitted() {}

		// The exception's details are not forwarded; the listener gets 0, 0.
		@Override
		public void onPlayerError(ExoPlaybackException error) {
			if(errorer != null)
				errorer.onError(TXEXO.this, 0, 0);
		}
	};
	
	@Override
	public void setDisplay(SurfaceHolder srfHolder) {
		holder = srfHolder;
		
		// Until renderers exist, for example while an HLS playlist is still loading, the holder is
		// only stored. The prepare methods send its surface when they build the video renderer.
		if(renderers[RENDERER_TYPE_VIDEO] != null)
			exoplayer.sendMessage(renderers[RENDERER_TYPE_VIDEO],
				1 /* set surface */, holder == null ? null : holder.getSurface());
	}

	/**
	 * Clearing preparedFired lets onPrepared fire again when the next source reaches READY.
	 */
	@Override
	public void stop() {
		exoplayer.stop();
		state = TXEXO.STATE_IDLE;
		preparedFired = false;
	}

	/**
	 * Afterwards exoplayer is null, so no other method may be called on this object.
	 * exoPlayerClear() nulls the listener fields that pending manifest, load and video callbacks
	 * test, which turns those callbacks into no-ops.
	 */
	@Override
	public void release() {
		exoplayer.release();
		exoPlayerClear();
		exoplayer = null;
	}

	@Override
	public void setDataSource(String source) {
		if(source.startsWith("/"))
			source = "file://" + source;
		
		// The type is taken from the unencoded string; encoding keeps '/', ':' and '.', so the
		// scheme and suffix tests would give the same answer either way.
		urlType = getUrlType(source);
		
		try{
			playUrl = urlEncode(source);
		}catch(Exception ignored){
			playUrl = source;
		}
		
		// The listener exists only once an HLS source has built its renderers, hence the null
		// check.
		if(sourceLoadListener != null)
			((SourceLoadEventListener)sourceLoadListener).loadErrorHandled = false;
		
		prepareExoPlayer(urlType);
	}

	@Override
	public void pause() {
		exoplayer.setPlayWhenReady(false);
	}

	@Override
	public void start() {
		exoplayer.setPlayWhenReady(true);
	}
	
	/**
	 * Replaces the ExoPlayer with a new one built from the current static thresholds. The old
	 * renderers are dropped because init() allocates a new array. A failure to create the player
	 * is only printed.
	 */
	private void resetInternal(){
		exoplayer.stop();
		exoplayer.release();
		
		try{	
			init(ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		// Unlike the retry path, this also clears preparedFired. Nothing is prepared again until
		// the next setDataSource().
		resetInternal();
		preparedFired = false;
	}

	@Override
	public boolean isPlaying() {
		// Buffering with playWhenReady true still returns false, since only READY counts.
		return (exoplayer.getPlaybackState() == TXEXO.STATE_READY) 
				&& (exoplayer.getPlayWhenReady() == true);
	}

	@Override
	public long getDuration() {
		return exoplayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return exoplayer.getCurrentPosition();
	}

	@Override
	public void seekTo(long msec) {
		exoplayer.seekTo(msec);
	}

	@Override
	public int getVideoWidth() {
		// Stays -1 from init() until the video renderer reports a size.
		return vWidth;
	}

	@Override
	public int getVideoHeight() {
		return vHeight;
	}

	@Override
	public void setScreenOnWhilePlaying(boolean on) {
		// Has an effect only after setDisplay() has stored a holder.
		if(holder != null)
			holder.setKeepScreenOn(on);
	}

	@Override
	public boolean isCanCache(){
		return true;
	}
	
	/**
	 * Only onLoadError() reacts; the other load events are ignored. One instance is reused across
	 * sources.
	 */
	private class SourceLoadEventListener 
			implements HlsSampleSource.EventListener{

	    private boolean loadErrorHandled = false;

		@Override
		public void onLoadStarted(int sourceId, long length, int type,
				int trigger, Format format, int mediaStartTimeMs,
				int mediaEndTimeMs) {}

		@Override
		public void onLoadCompleted(int sourceId, long bytesLoaded, int type,
				int trigger, Format format, int mediaStartTimeMs,
				int mediaEndTimeMs, long elapsedRealtimeMs,
				long loadDurationMs) {}

		@Override
		public void onLoadCanceled(int sourceId, long bytesLoaded) {}

		/**
		 * The field check skips the retry once release() has cleared the listener. The retry
		 * rebuilds the whole player, prepares the same URL and type again and resumes playback. A
		 * second error for the same source is dropped without reaching errorer.
		 */
		@Override
		public void onLoadError(int sourceId, IOException e) {
			// retry once after a load error
			if(!loadErrorHandled && 
					TXEXO.this.sourceLoadListener != null){
				loadErrorHandled = true;
				TXEXO.this.resetInternal();
				prepareExoPlayer(urlType);
				TXEXO.this.exoplayer.setPlayWhenReady(true);
			}
		}

		@Override
		public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs,
				int mediaEndTimeMs) {}

		@Override
		public void onDownstreamFormatChanged(int sourceId, Format format,
				int trigger, int mediaTimeMs) {}
		
	}
	
	/**
	 * Nulls the renderers first, so setDisplay() cannot target the previous source's video
	 * renderer while an HLS playlist loads. userAgent and audioCapabilities are built once and
	 * kept until release().
	 */
	private void prepareExoPlayer(int urlType){
		for(int i = 0; i < RENDERER_COUNT; ++i)
			renderers[i] = null;
		
		if(userAgent == null)
			userAgent = Util.getUserAgent(AssistantApplication.appContext,
					"GalnovanUDtv");
		
		if(audioCapabilities == null)
			audioCapabilities =
				new AudioCapabilities(new int[]{5}, 2);
		
		if(urlType == TYPE_HLS)
			prepareExoHLS();
		else
			prepareExoOtherSource(urlType);
	}
	
	private void prepareExoHLS(){
		// The parser and callback are created once and reused for every HLS source. The callback
		// tests its own field, so a result arriving after release() does nothing.
		if(listParser == null)
			listParser = new HlsPlaylistParser();
		
		if(manifestCallback == null)
			manifestCallback = new ManifestFetcher.ManifestCallback<HlsPlaylist>(){

				@Override
				public void onSingleManifest(HlsPlaylist manifest) {
					if(TXEXO.this.manifestCallback != null)
						prepareRenderersHLS(manifest);
				}

				@Override
				public void onSingleManifestError(IOException e) {
					if(TXEXO.this.manifestCallback != null && errorer != null)
						errorer.onError(TXEXO.this, 0, 0);
				}
		};
		
		ManifestFetcher<HlsPlaylist> playlistFetcher =
        new ManifestFetcher<HlsPlaylist>(playUrl, 
        		new DefaultUriDataSource(AssistantApplication.appContext, userAgent),
                listParser);
		// Loads the playlist once and calls back on the main thread. A manifest error is reported
		// through errorer, and no renderers are built.
		playlistFetcher.singleLoad(Looper.getMainLooper(), this.manifestCallback);
	}
	
	/**
	 * The audio and video renderers share one HlsSampleSource, and one bandwidth meter feeds both
	 * the data source and the chunk source. The load control allocates in 1 MiB pieces (1024 *
	 * 1024 = 1,048,576 bytes), and the sample source gets a 10 MiB (10,485,760 byte) buffer size.
	 */
	private void prepareRenderersHLS(HlsPlaylist manifest){
    	DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    	DataSource sourceDs = new DefaultUriDataSource(AssistantApplication.appContext,
    			bandwidthMeter, userAgent);
    	HlsChunkSource chunkSource =
        	new HlsChunkSource(sourceDs, playUrl, manifest, bandwidthMeter, 
            		null, 1, audioCapabilities);
    	LoadControl loadControl =
        	new DefaultLoadControl(new DefaultAllocator(1024 * 1024));
    	
    	// Reuse the listener. setDataSource() resets its flag, so each source gets a single retry.
    	if(sourceLoadListener == null)
    		sourceLoadListener = new SourceLoadEventListener();
    	
    	// new Handler() binds to the calling thread's looper, which here is the main thread
    	// because the manifest callback runs there.
    	HlsSampleSource sampleSource =
        	new HlsSampleSource(chunkSource, loadControl,
        			10 * 1024 * 1024, new Handler(), sourceLoadListener, 0);

    	if(videoTrackListener == null)
    		videoTrackListener = new VideoTrackEventListener();
    	
    	// 5000 is the allowed joining time in ms, and 50 is the dropped-frame count that triggers
    	// onDroppedFrames. Size events are posted to the main thread.
    	MediaCodecVideoTrackRenderer videoRenderer =
        	new MediaCodecVideoTrackRenderer(
            	sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 
            	5000, new Handler(Looper.getMainLooper()), videoTrackListener, 50);
    	
    	videoRenderer.setDeinterlaceEnabled(false);

    	MediaCodecAudioTrackRenderer audioRenderer =
        	new MediaCodecAudioTrackRenderer(sampleSource);
    	
    	renderers[RENDERER_TYPE_VIDEO] = videoRenderer;
    	renderers[RENDERER_TYPE_AUDIO] = audioRenderer;
    	// The surface is sent before prepare(), so the renderer has it when it starts. With no
    	// holder yet, the renderer gets null and setDisplay() supplies the surface later.
    	exoplayer.sendMessage(videoRenderer, 
    			1 /* set surface */, holder == null ? null : holder.getSurface());

    	exoplayer.prepare(renderers);
    }
	
	/**
	 * If Uri.parse() throws, nothing is prepared and no callback fires. UDP URLs are read through
	 * UdpDataSource and all others through DefaultUriDataSource. In both cases TsExtractor is the
	 * only extractor offered to the sample source.
	 */
	private void prepareExoOtherSource(int urlType){
		Uri uri = null;
		try{
			uri = Uri.parse(playUrl);
		} catch(Exception e){
			e.printStackTrace();
		}
	
		if(uri != null){
			DefaultBandwidthMeter
				bandwidthMeter = new DefaultBandwidthMeter();
			DataSource dataSource = null;
			if(urlType == TYPE_UDP)
				dataSource = new UdpDataSource(bandwidthMeter, 
					1316);
			else
				dataSource = new DefaultUriDataSource(
					AssistantApplication.appContext, bandwidthMeter, userAgent);
			
			// Uses 256 KiB allocations (262,144 bytes) and a 10 MiB total buffer, shared by both
			// renderers.
			ExtractorSampleSource 
				sampleSource = new ExtractorSampleSource(
					uri, dataSource, 
					new DefaultAllocator(256 * 1024), 
					10 * 1024 * 1024,
					new Extractor[]{new TsExtractor(0, audioCapabilities)});
			
			if(videoTrackListener == null)
				videoTrackListener = new VideoTrackEventListener();
			
			MediaCodecVideoTrackRenderer videoRenderer =
	                new MediaCodecVideoTrackRenderer(
	                        sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
	                        new Handler(Looper.getMainLooper()), videoTrackListener, 50);
			
			MediaCodecAudioTrackRenderer audioRenderer =
	                new MediaCodecAudioTrackRenderer(sampleSource);
			
			renderers[RENDERER_TYPE_VIDEO] = videoRenderer;
			renderers[RENDERER_TYPE_AUDIO] = audioRenderer;
			exoplayer.sendMessage(videoRenderer, 
					1 /* set surface */, holder == null ? null : holder.getSurface());
			exoplayer.prepare(renderers);
		}
	}

	private void exoPlayerClear(){
		for (int i = 0; i < RENDERER_COUNT; i++)
			renderers[i] = null;
		
		audioCapabilities = null;
		userAgent = null;
		listParser = null;
		manifestCallback = null;
		videoTrackListener = null;
		sourceLoadListener = null;
	}
	
  	/**
  	 * Only onVideoSizeChanged() acts. It records the size for getVideoWidth() and getVideoHeight()
  	 * and forwards it with 0, 0 in place of pixelWidthHeightRatio. The field check drops events
  	 * that arrive after release().
  	 */
  	private class VideoTrackEventListener 
  		implements MediaCodecVideoTrackRenderer.EventListener{

		@Override
		public void onDecoderInitializationError(
				MediaCodecTrackRenderer.DecoderInitializationException e) {}

		@Override
		public void onCryptoError(MediaCodec.CryptoException e) {}

		@Override
		public void onDecoderInitialized(String decoderName,
				long elapsedRealtimeMs, long initializationDurationMs) {}

		@Override
		public void onDroppedFrames(int count, long elapsed) {}

		@Override
		public void onVideoSizeChanged(int width, int height,
				float pixelWidthHeightRatio) {
			if(TXEXO.this.videoTrackListener != null){
				TXEXO.this.vWidth = width;
				TXEXO.this.vHeight = height;
				if(TXEXO.this.vsizechanger != null)
					TXEXO.this.vsizechanger.onVideoSizeChanged(
						TXEXO.this, width, height, 0, 0);
			}
		}

		@Override
		public void onDrawnToSurface(Surface surface) {}
  		
  	};
  
  	// 得到url类型
	private int getUrlType(String url){
		int type = TYPE_HLS;
		
		try{
			if(url.endsWith(".m3u8") || url.endsWith(".M3U8"))
				type = TYPE_HLS;
			else if(url.startsWith("udp://"))
				type = TYPE_UDP;
			else
				type = TYPE_OTHER;
		}catch(Exception ignored){} 
		
		return type;
	}
	
	// 编码url
	private String urlEncode(String url){
		// Copies each UTF-8 byte in '!'..'~' as is, including '%', so escapes already present are
		// not encoded twice. Every other byte becomes % plus two lowercase hex digits: "a b"
		// becomes "a%20b", and "é" (bytes C3 A9) becomes "%c3%a9". If a charset is unavailable,
		// the input is returned unchanged.
		int[]
        hexdigits = new int[] {
            '0', '1', '2', '3', 
            '4', '5', '6', '7', 
            '8', '9', 'a', 'b', 
            'c', 'd', 'e', 'f',
        };
    
		byte[] src;
		try{
			src = url.getBytes("UTF-8");
		}catch(Exception e){
			return url;
		}
	
		// Three output bytes per input byte covers the case where every byte is escaped. dst_right
		// stays 0, so the result is dst[0..dst_left).
		byte[] dst = new byte[src.length * 3];
		
		int i, t;
		int dst_left = 0;
		int dst_right = dst_left;
		for(i = 0; i < src.length; ++i){
			// Masking turns negative Java bytes (0x80 and up) into 128..255, so that the range
			// test and the two nibble lookups work.
			t = src[i] & 0xff;
			if(t > ' ' && t <= '~'){
				dst[dst_left++] = src[i];
			}else{
				dst[dst_left++] = '%';
				dst[dst_left++] = (byte)hexdigits[t >> 4 & 0xf];
				dst[dst_left++] = (byte)hexdigits[t & 0xf];
			}
		}

		String result;
		try{
			result = new String(dst, dst_right, dst_left - dst_right, "ASCII");
		}catch(Exception e){
			result = url;
		}
		
		return result;
	}

	@Override
	public void setPlayWhenReady(boolean flag) {
		exoplayer.setPlayWhenReady(flag);	
	}

}
