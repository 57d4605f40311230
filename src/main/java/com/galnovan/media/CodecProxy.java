/*
 * Wraps one decoder, either the platform MediaCodec or a TxMediaCodec, behind a single API, and
 * each instance method forwards to whichever backend is set, checking txCodec first. Static
 * factories build the proxy. createDecoderByType uses class-wide video and audio priority flags to
 * choose which backend to try first and falls back to the other. getDecoderInfo answers capability
 * queries from TxMediaCodec's list of supported types, while ensureCodecInfos lazily fills a
 * shared array of platform codec descriptions.
 */
package com.galnovan.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CodecProxy {
	
	/**
	 * Both default to true, so createDecoderByType tries the system decoder before the Tx one.
	 * They are static and shared by every proxy, and a change affects only later factory calls.
	 */
	private static boolean sysVCodecPrior = true;
	private static boolean sysACodecPrior = true;

	@SuppressLint("NewApi")
	private static MediaCodecInfo codesInfos[] = null;

	/**
	 * Builds the array once, with the null check repeated inside the class lock so that concurrent
	 * first callers do not both enumerate. Below API 21 it walks the static index-based list; from
	 * API 21 it asks MediaCodecList for ALL_CODECS.
	 */
	private static void ensureCodecInfos() {
		if (codesInfos == null) {
			synchronized (CodecProxy.class) {
				if (codesInfos == null) {
					if (Util.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						int codecCount = MediaCodecList.getCodecCount();
						codesInfos = new MediaCodecInfo[codecCount];
						for (int i = 0; i < codecCount; i++) {
							codesInfos[i] = MediaCodecList.getCodecInfoAt(i);
						}
					} else {
						MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
						codesInfos = mediaCodecList.getCodecInfos();
					}
				}
			}
		}
	}
	

	/**
	 * Each constructor sets exactly one of these and leaves the other null, and the forwarding
	 * methods rely on that to pick a backend.
	 */
	private MediaCodec sysCodec = null;
	private TxMediaCodec txCodec = null;

	private CodecProxy(MediaCodec codec) {
		sysCodec = codec;
	};

	private CodecProxy(TxMediaCodec codec) {
		txCodec = codec;
	}

	public static void setSystemCodecPrior(boolean is) {
		// Sets the video and audio flags together.
		sysVCodecPrior = sysACodecPrior = is;
	}
	
	public static void setSystemVideoCodecPrior(boolean is) {
		sysVCodecPrior = is;
	}
	
	public static void setSystemAudioCodecPrior(boolean is) {
		sysACodecPrior = is;
	}
	
	public static boolean getSystemVideoCodecPrior() {
		return sysVCodecPrior;
	}
	
	public static boolean getSystemAudioCodecPrior() {
		return sysACodecPrior;
	}
	
	public final static String PARAM_DEINTERLACE = "deinterlace";
	
	/**
	 * Searches TxMediaCodec's supported types for the MIME type, ignoring case, and returns null
	 * when nothing matches. The search reads supportTypes[0] before any bounds check, so it needs
	 * a non-empty list.
	 */
	public static DecoderInfo getDecoderInfo(String mimeType,
			boolean requiresSecureDecoder) {
		
		String supportTypes[] = TxMediaCodec.getSupportedCodecType();
		
		int i = 0;
		// Trace with types [a, b] and "audio/mpeg-L2": i reaches 2, the type is renamed to
		// "audio/mpeg" and i is reset to 0, so the list is scanned again. If i reaches 2 a second
		// time, the name no longer ends in -L2, so the method returns null.
		while (!supportTypes[i].equalsIgnoreCase(mimeType)) {
			i++;
			if (i == supportTypes.length) {
				if (mimeType.equalsIgnoreCase("audio/mpeg-L2")) {  //fix audio/mpeg
					mimeType = "audio/mpeg";
					i = 0;
				}
			}
			if (i == supportTypes.length) {
				return null;
			}
			
		}
		
		// The decoder name comes from TxMediaCodec for the matched list entry, so it keeps the
		// list's spelling and not the caller's case.
		return new DecoderInfo(TxMediaCodec.getCodecNameWithType(supportTypes[i]), false, false);
	}

	
	
	/**
	 * With isSystem set, the platform factory may throw IOException. Otherwise a null from
	 * TxMediaCodec makes this method return null too.
	 */
	@SuppressLint("NewApi")
	public static CodecProxy createByCodecName(String name, boolean isSystem)
			throws IOException {
		CodecProxy codec = null;
		if (isSystem) {
			MediaCodec sysCodec = MediaCodec.createByCodecName(name);
			codec = new CodecProxy(sysCodec);
		} else {
			TxMediaCodec txCodec = TxMediaCodec.createByCodecName(name);
			if (txCodec != null)
				codec = new CodecProxy(txCodec);
		}

		return codec;
	}

	public static CodecProxy createDecoderByType(String mimeType) {
		CodecProxy codec = null;
		boolean isSystem = false;

		// Lowercasing lets the prefix checks match mixed-case input, and both factories then
		// receive the lowercased type.
		mimeType = mimeType.toLowerCase();
		
		boolean systemFirstCreate = true;

		if (mimeType.startsWith("video")) {
			isSystem = sysVCodecPrior;
			systemFirstCreate = isSystem;
		} else if (mimeType.startsWith("audio")) {
			isSystem = sysACodecPrior;
			systemFirstCreate = isSystem;
		} else {
			// Types that start with neither "video" nor "audio" get no decoder and return null.
			return codec;
		}
		
		
		// Each backend is tried at most once. With priority true, the first pass tries the system
		// decoder, falls through to Tx on failure, and then breaks because isSystem is already
		// true. With priority false, the first pass tries Tx and sets isSystem, and the second
		// pass tries the system decoder and breaks at the systemFirstCreate check.
		for (int i = 0; i < 2; i++) {
			
			if (isSystem) {
				MediaCodec sysCodec = null;
				
				try {
					sysCodec = MediaCodec.createDecoderByType(mimeType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (sysCodec != null) {
					codec = new CodecProxy(sysCodec);
					break;
				}
				
				// Here the Tx decoder was already tried in the first pass, so nothing is left to
				// try.
				if (!systemFirstCreate)
					break;
			}
			
			TxMediaCodec txCodec = TxMediaCodec.createDecoderByType(mimeType);
			if (txCodec != null) {
				codec = new CodecProxy(txCodec);
				break;
			}
			
			if (!isSystem) {
				isSystem = true;
			} else {
				break;
			}
		}

		return codec;
	}

	@SuppressLint("NewApi")
	public void configure(MediaFormat format, SurfaceHolder surfaceHolder,
			MediaCrypto crypto, int flags) {
		if (txCodec != null)
			txCodec.configure(format, surfaceHolder, crypto, flags);
		else if (sysCodec != null) {
			Surface surface = null;
			if (surfaceHolder != null) {
				surface = surfaceHolder.getSurface();
			}
			sysCodec.configure(format, surface, crypto, flags);
		} else {
			throw new IllegalStateException("txCodec and sysCodec all are null");
		}

	}

	/**
	 * As in the other forwarding methods, a neutral default is returned when neither backend is
	 * set: null here and -1 for the dequeue calls.
	 */
	final public Surface createInputSurface() {
		Surface surface = null;
		if (txCodec != null)
			surface = txCodec.createInputSurface();
		else if (sysCodec != null) {
			surface =  sysCodec.createInputSurface();
		}
		
		return surface;
	}

	final public int dequeueInputBuffer(long timeoutUs) {
		int ret = -1;
		
		if (txCodec != null)
			ret = txCodec.dequeueInputBuffer(timeoutUs);
		else if (sysCodec != null) {
			ret =  sysCodec.dequeueInputBuffer(timeoutUs);
		}
		
		return ret;
	}

	@SuppressLint("NewApi")
	final public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		
		int ret = -1;
		
		if (txCodec != null)
			ret = txCodec.dequeueOutputBuffer(info, timeoutUs);
		else if (sysCodec != null) {
			ret =  sysCodec.dequeueOutputBuffer(info, timeoutUs);
		}
		
		return ret;
	}

	@SuppressLint("NewApi")
	final public void flush() {
		if (txCodec != null)
			txCodec.flush();
		else if (sysCodec != null)
			sysCodec.flush();
	}

	@SuppressLint("NewApi")
	public MediaCodecInfo getCodecInfo() {
		MediaCodecInfo ret = null;
		
		if (txCodec != null)
			ret = txCodec.getCodecInfo();
		else if (sysCodec != null)
			ret = sysCodec.getCodecInfo();
		
		return ret;
	}

	public ByteBuffer[] getInputBuffers() {
		ByteBuffer buffers[] = null;
		
		if (txCodec != null)
			buffers = txCodec.getInputBuffers();
		else if (sysCodec != null)
			buffers = sysCodec.getInputBuffers();
		
		return buffers;
	}

	@SuppressLint("NewApi")
	final public String getName() {
		String ret = null;
		
		if (txCodec != null)
			ret = txCodec.getName();
		else if (sysCodec != null)
			ret = sysCodec.getName();
		
		return ret;
	}

	public ByteBuffer[] getOutputBuffers() {
		ByteBuffer buffers[] = null;
		
		if (txCodec != null)
			buffers = txCodec.getOutputBuffers();
		else if (sysCodec != null)
			buffers = sysCodec.getOutputBuffers();
		
		return buffers;
	}

	final public MediaFormat getOutputFormat() {
		MediaFormat format = null;
		
		if (txCodec != null)
			format = txCodec.getOutputFormat();
		else if (sysCodec != null)
			format = sysCodec.getOutputFormat();
		
		return format;
	}

	final public void queueInputBuffer(int index, int offset, int size,
			long presentationTimeUs, int flags) {
		if (txCodec != null)
			txCodec.queueInputBuffer(index, offset, size, presentationTimeUs,
					flags);
		else if (sysCodec != null)
			sysCodec.queueInputBuffer(index, offset, size, presentationTimeUs,
					flags);
	}

	@SuppressLint("NewApi")
	final public void queueSecureInputBuffer(int index, int offset,
			MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
		if (txCodec != null)
			txCodec.queueSecureInputBuffer(index, offset, info,
					presentationTimeUs, flags);
		else if (sysCodec != null)
			sysCodec.queueSecureInputBuffer(index, offset, info,
					presentationTimeUs, flags);
	}

	final public void release() {
		if (txCodec != null)
			txCodec.release();
		else if (sysCodec != null)
			sysCodec.release();
	}

	final public void releaseOutputBuffer(int index, boolean render) {
		if (txCodec != null)
			txCodec.releaseOutputBuffer(index, render);
		else if (sysCodec != null)
			sysCodec.releaseOutputBuffer(index, render);
	}

	/**
	 * The Tx codec, and the system codec below API 21, which lacks this overload, render the
	 * buffer without the timestamp.
	 */
	final public void releaseOutputBuffer(int index, long renderTimestampNs) {
		if (txCodec != null)
			txCodec.releaseOutputBuffer(index, true);
		else if (sysCodec != null) {
			if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				sysCodec.releaseOutputBuffer(index, renderTimestampNs);
			else
				sysCodec.releaseOutputBuffer(index, true);
		}
	}

	/**
	 * On the platform codec below API 19 the parameters are dropped without any error.
	 */
	final public void setParameters(Bundle params) {
		if (txCodec != null)
			txCodec.setParameters(params);
		else if (sysCodec != null) {
			if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT)
				sysCodec.setParameters(params);
		}
	}

	@SuppressLint("NewApi")
	final public void setVideoScalingMode(int mode) {
		if (txCodec != null)
			txCodec.setVideoScalingMode(mode);
		else if (sysCodec != null)
			sysCodec.setVideoScalingMode(mode);
	}

	/**
	 * On the platform codec below API 18 this does nothing, so the caller must end the stream by
	 * another means, such as a flagged queued buffer.
	 */
	final public void signalEndOfInputStream() {
		if (txCodec != null)
			txCodec.signalEndOfInputStream();
		else if (sysCodec != null) {
			if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				sysCodec.signalEndOfInputStream();
		}
	}
	
	/**
	 * True exactly when the proxy wraps the platform MediaCodec.
	 */
	final public boolean isSystemCodecUsing() {
		return (sysCodec != null);
	}

	@SuppressLint("NewApi") 
	final public void start() {
		if (txCodec != null)
			txCodec.start();
		else if (sysCodec != null)
			sysCodec.start();
	}

	@SuppressLint("NewApi")
	final public void stop() {
		if (txCodec != null)
			txCodec.stop();
		else if (sysCodec != null)
			sysCodec.stop();
	}
}
