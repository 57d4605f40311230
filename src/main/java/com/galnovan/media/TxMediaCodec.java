/*
 * Wraps a native ffmpeg-based decoder behind a MediaCodec-style API. It keeps five input and five
 * output ByteBuffer slots, and their Integer indices move between "empty" and "full" blocking
 * queues. The caller takes an empty input index, fills that buffer and queues it. The worker
 * thread decodes it, returns the input index at once, and copies each decoded frame into a free
 * output slot. The caller then dequeues that output index and releases it, optionally rendering
 * the YUV frame through GLFrameRenderer. The expected order is: create, configure, setParameters,
 * start, exchange buffers, flush or stop, then release.
 */
package com.galnovan.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galnovan.opengles.GLFrameRenderer;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TxMediaCodec {

	static{
		// Runs once at class initialisation so the native methods below can bind; a library that
		// cannot be found throws UnsatisfiedLinkError and the class fails to load.
		System.loadLibrary("avutil-54");
		System.loadLibrary("postproc-53");
		System.loadLibrary("swresample-1"); 
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avfilter-5");
		System.loadLibrary("ffmpeg_decoder");
	}


	/**
	 * Parallel to supportedCodecName: the same index names the mime type and its codec, and that
	 * index is what codecType stores.
	 */
	private static String[] supportedMimeType = new String[]{
		"video/mpeg2",
		"video/avc",
		"video/3gpp",
		"video/mp4v-es",
		"audio/mpeg",
		"audio/ac3",
		"audio/mp4a-latm",
		"audio/3gpp",
		"audio/amr-wb"
	};

	private static String[] supportedCodecName = new String[]{
		"OMX.ffmpeg.mpeg2.decoder",
		"OMX.ffmpeg.avc.decoder",
		"OMX.ffmpeg.h263.decoder",
		"OMX.ffmpeg.mpeg4.decoder",
		"OMX.ffmpeg.mp2.decoder",
		"OMX.ffmpeg.ac3.decoder",
		"OMX.ffmpeg.latm.decoder",
		"OMX.ffmpeg.amrnb.decoder",
		"OMX.ffmpeg.amrwb.decoder"
	};

	private static final String TAG = "TxMediaCodec";

	/**
	 * Same values as the corresponding MediaCodec flags, so callers may test output flags with
	 * either set of constants.
	 */
	public static final int BUFFER_FLAG_END_OF_STREAM = 4;
	public static final int BUFFER_FLAG_SYNC_FRAME = 1;

	public static final String PARAM_DEINTERLACE = "deinterlace";

	/**
	 * Slots per direction; the queues have the same capacity, so each queue can hold every index
	 * without a put blocking.
	 */
	private static final int MAX_BUFFER_NUM = 5;
	/**
	 * One 720x576 YUV 4:2:0 frame is 720*576 luma bytes plus two quarter-size chroma planes:
	 * 414720 + 103680 + 103680 = 622080 bytes. A larger decoded frame gets a larger output buffer
	 * in sendDataBuffer.
	 */
	private static final int MAX_BUFFER_VIDEO = 720*576*3/2;
	private static final int MAX_BUFFER_AUDIO = 192000;
	private static final int MAX_BUFFER_SIZE = MAX_BUFFER_VIDEO;

	private int codecType = -1;//mime type index
	/**
	 * The queues carry Integer slot indices; outputBufferFull can also carry the negative
	 * MediaCodec.INFO_OUTPUT_FORMAT_CHANGED marker.
	 */
	private LinkedBlockingQueue inputBufferEmpty = new LinkedBlockingQueue(MAX_BUFFER_NUM);
	private LinkedBlockingQueue outputBufferFull = new LinkedBlockingQueue(MAX_BUFFER_NUM);
	private LinkedBlockingQueue inputBufferFull = new LinkedBlockingQueue(MAX_BUFFER_NUM);
	private LinkedBlockingQueue outputBufferEmpty = new LinkedBlockingQueue(MAX_BUFFER_NUM);

	private ByteBuffer[] inputByteBuffer = new ByteBuffer[MAX_BUFFER_NUM];
	private ByteBuffer[] outputByteBuffer = new ByteBuffer[MAX_BUFFER_NUM];
	private MediaCodec.BufferInfo[] inputByteBufferInfo = new MediaCodec.BufferInfo[MAX_BUFFER_NUM];
	private MediaCodec.BufferInfo[] outputByteBufferInfo = new MediaCodec.BufferInfo[MAX_BUFFER_NUM];

	/**
	 * imf is the input format checked by configure; omf is the output format and stays null until
	 * the decoder reports one.
	 */
	private MediaFormat imf = null;
	private MediaFormat omf = null;

	private boolean isStart = false;
	private boolean threadStop = false;
	private Thread decoderThread = null;
	private boolean isAudio = false; 
	/**
	 * Handle returned by nativeDecoderStart and passed to every later native call.
	 */
	private int decoderContext = -1;
	private GLFrameRenderer renderer = null;
	private int videoWidth = -1;//isAudio==false
	private int videoHeight = -1;//isAudio==false
	private boolean isDeinterlaceOn = false;


	//for ffmpeg decoder
	private native int nativeDecoderStart(String codecName,boolean isDeoiterlace);//return decoder context pointer
	private native byte[] nativeDecoderVideoFrame(int decoderContext,byte[] pInBuf,int InBufOffset,int InBufSize,long pts,int flags);
	private native byte[] nativeDecoderAudioFrame(int decoderContext,byte[] pInBuf,int InBufOffset,int InBufSize,long pts,int flags);
	private native long nativeGetLastFramePTS(int decoderContext);
	private native boolean nativeDecoderStop(int decoderContext);


	/**
	 * Only positive sizes replace the stored ones. The renderer resize and the format-change
	 * marker happen only when both are positive, one of them changed, and a renderer exists. For
	 * example, 720x576 followed by 720x480 changes only the height, but still resizes the renderer
	 * and queues one marker.
	 */
	private void updateVideoInfo(int VideoWidth, int VideoHeight){
		boolean isUpdate = false;
		if (VideoWidth>0 && VideoWidth!=videoWidth){
			videoWidth = VideoWidth;
			isUpdate = true;
		}
		if (VideoHeight>0 && VideoHeight!=videoHeight){
			videoHeight = VideoHeight;
			isUpdate = true;
		}
		if (VideoWidth>0 && VideoHeight>0 && isUpdate && renderer!=null){
			renderer.update(videoWidth, videoHeight);
			omf = MediaFormat.createVideoFormat(supportedMimeType[codecType], VideoWidth, VideoHeight);
			sendFormatChangeBuffer();
		}
	}


	/**
	 * Acts only while omf is null, so just the first valid report for audio type 2 or 3 publishes
	 * an "audio/basic" output format.
	 */
	private void updateAudioInfo(int AudioType, int SymbolRate, int Channels){
		if (SymbolRate>0 && Channels>0 && omf==null){
			if (AudioType==2 || AudioType==3){
				omf = MediaFormat.createAudioFormat("audio/basic", SymbolRate, Channels);
				sendFormatChangeBuffer();//notify audio format change
			}
		}
	}


	/**
	 * Runs on the thread created by start or flush, and the decoding state it uses is shared with
	 * that codec instance.
	 */
	class DecoderWorkerRunner implements Runnable {
		public void run() {
			MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
			int index;
			ByteBuffer bb = null;
			byte[] data = null;
			byte[] packet = null;
			long pts;
			int totalLost = 0;
			int totalGot = 0;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			while(threadStop == false && Thread.currentThread().isInterrupted()==false){
				try {
					// Blocks until queueInputBuffer supplies an index; an interrupt from stop or
					// flush lands in the catch below.
					index = (Integer)inputBufferFull.take();
					data = null;

					// End of stream: the decoder is called with null data repeatedly until it
					// returns null, so every buffered frame is delivered before the end-of-stream
					// output slot.
					if ((inputByteBufferInfo[index].flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM){
						do{//flush screen
							if (isAudio==false){
								packet = nativeDecoderVideoFrame(decoderContext, data, -1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							}else{
								packet = nativeDecoderAudioFrame(decoderContext, data, -1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							}
							if (packet!=null){
								totalGot++;
								pts = nativeGetLastFramePTS(decoderContext);
								sendDataBuffer(packet,pts);
							}
						}while (packet != null);
						System.out.println("decoder:totalLost:" + totalLost);
						System.out.println("totalGot:"+totalGot);
						// Counters are per stream and restart after each end of stream.
						totalLost = 0;
						totalGot = 0;
						sendEmptyBuffer();
					}else{
						bb = inputByteBuffer[index];
						bb.flip();
						if (bb.hasArray()==true){
							// The native call reads the backing array using the caller's offset
							// and size, not the buffer's position or limit.
							data = bb.array();
						}else{
							System.out.println("decoder:!bb.hasArray()");
							continue;
						}

						// A local copy of the slot's info, so later writes to that slot by
						// queueInputBuffer do not change the arguments of this call.
						bi.offset = inputByteBufferInfo[index].offset;
						bi.size = inputByteBufferInfo[index].size;
						bi.presentationTimeUs = inputByteBufferInfo[index].presentationTimeUs;
						bi.flags = inputByteBufferInfo[index].flags;

						if (isAudio==false){
							packet = nativeDecoderVideoFrame(decoderContext, data, bi.offset, bi.size, bi.presentationTimeUs, bi.flags);
						}else{
							packet = nativeDecoderAudioFrame(decoderContext, data, bi.offset, bi.size, bi.presentationTimeUs, bi.flags);
						}
						// The input slot is freed as soon as the native call returns, so the
						// caller can refill it while frames are still being handed out.
						inputBufferEmpty.put(index);
						// A null result means this packet produced no frame yet, and it is counted
						// as lost.
						if (packet == null){
							totalLost++;
							continue;
						}
						do{
							totalGot++;
							pts = nativeGetLastFramePTS(decoderContext);
							// Blocks until the caller releases an output slot, which throttles
							// decoding to the caller's consumption rate.
							sendDataBuffer(packet,pts);
							if (isAudio==false){//fetch further frames already decoded from this packet
								packet = nativeDecoderVideoFrame(decoderContext, null, -1, -1, -1, 8);
							}else{//audio has one frame per packet
								packet = null;
							}
						}while (packet != null);
					}
				} catch (InterruptedException e) {
					// Throwing InterruptedException clears the interrupt status, so the loop ends
					// only if threadStop is set; otherwise it resumes after the short sleep.
					System.out.println("decoder:thread exit");
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}//end while
		}
	}


	private TxMediaCodec(int CodecTypeIndex){
		codecType = CodecTypeIndex;
		// Each of the ten buffers gets this size, for example 622080 bytes for "video/avc" and
		// 192000 for "audio/ac3".
		int size = isVideoCodec(CodecTypeIndex) ? MAX_BUFFER_VIDEO:MAX_BUFFER_AUDIO;

		for (int i=0; i<inputByteBuffer.length; i++)
			inputByteBuffer[i] = ByteBuffer.allocate(size);
		for (int i=0; i<outputByteBuffer.length; i++)
			outputByteBuffer[i] = ByteBuffer.allocate(size);

		for (int i=0; i<inputByteBufferInfo.length; i++)
			inputByteBufferInfo[i] = new MediaCodec.BufferInfo();
		for (int i=0; i<outputByteBufferInfo.length; i++)
			outputByteBufferInfo[i] = new MediaCodec.BufferInfo();

		// Every index starts out free; with capacity five these puts never block.
		for (int i=0; i<inputByteBuffer.length; i++){
			try {
				inputBufferEmpty.put(i);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (int i=0; i<outputByteBuffer.length; i++){
			try {
				outputBufferEmpty.put(i);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Dimensions and rate are -1 until configure replaces imf with the caller's format; only
		// the mime type is used for matching.
		if (supportedMimeType[CodecTypeIndex].startsWith("audio"))
		{
			imf = MediaFormat.createAudioFormat(supportedMimeType[CodecTypeIndex], -1, -1);
			isAudio = true;
		}
		else
		{
			imf = MediaFormat.createVideoFormat(supportedMimeType[CodecTypeIndex], -1, -1);
			isAudio = false;
		}



		isStart = false;	
	}


	/**
	 * Acts only while stopped. It restores the freshly constructed queue state and forgets the
	 * renderer and output format. imf is rebuilt before codecType is cleared because the rebuild
	 * needs codecType.
	 */
	private void reset(){
		if (isStart == false){
			inputBufferEmpty.clear();
			outputBufferFull.clear();
			inputBufferFull.clear();
			outputBufferEmpty.clear();

			videoWidth = -1;
			videoHeight = -1;
			renderer = null;
			omf = null;

			for (int i=0; i<inputByteBuffer.length; i++){
				try {
					inputBufferEmpty.put(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (int i=0; i<outputByteBuffer.length; i++){
				try {
					outputBufferEmpty.put(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (supportedMimeType[codecType].startsWith("audio"))
				imf = MediaFormat.createAudioFormat(supportedMimeType[codecType], -1, -1);
			else
				imf = MediaFormat.createVideoFormat(supportedMimeType[codecType], -1, -1);

			codecType = -1;
		}
	}


	private boolean isVideoCodec(int CodecType){
		return !supportedMimeType[CodecType].startsWith("audio");
	}


	/**
	 * Publishes an end-of-stream marker in a real output slot with every info field set to -1
	 * except flags; it waits for a free slot like a data frame does.
	 */
	private boolean sendEmptyBuffer(){
		int index;
		boolean bRet = false;
		try {

			index = (Integer)outputBufferEmpty.take();
			outputByteBuffer[index].clear();
			outputByteBufferInfo[index].offset = -1;
			outputByteBufferInfo[index].size = -1;
			outputByteBufferInfo[index].presentationTimeUs = -1;
			outputByteBufferInfo[index].flags = BUFFER_FLAG_END_OF_STREAM;
			outputBufferFull.put(index);
			bRet = true;

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return bRet;
	}


	private boolean sendDataBuffer(byte[] data){
		return sendDataBuffer(data,-1);
	}

	/**
	 * Copies one decoded frame into a free slot and publishes it with offset 0, the frame's length
	 * and the given pts.
	 */
	private boolean sendDataBuffer(byte[] data, long pts){
		int index;
		boolean bRet = false;
		try {
			index = (Integer)outputBufferEmpty.take();
			if (outputByteBuffer[index].capacity() < data.length)
				outputByteBuffer[index] = ByteBuffer.allocate(data.length);
			outputByteBuffer[index].clear();
			outputByteBuffer[index].put(data, 0, data.length);
			outputByteBufferInfo[index].offset = 0;
			outputByteBufferInfo[index].size = data.length;
			outputByteBufferInfo[index].flags = 0;
			outputByteBufferInfo[index].presentationTimeUs = pts;
			// Sets the limit to the frame length and the position to 0, so releaseOutputBuffer
			// reads the planes from the start.
			outputByteBuffer[index].flip();//important

			outputBufferFull.put(index);
			bRet = true;

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return bRet;
	}


	private boolean sendFormatChangeBuffer(){
		boolean bRet = false;
		try {

			// It takes no output slot, but it does use one place of the queue's capacity of 5.
			outputBufferFull.put(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
			bRet = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return bRet;
	}


	public static String[] getSupportedCodecType(){
		// Returns the internal array itself, not a copy.
		return supportedMimeType;
	}

	/**
	 * Matches case-insensitively and returns null when no type matches.
	 */
	public static String getCodecNameWithType(String mime){
		String sRet = null;

		for (int i=0; i<supportedMimeType.length; i++){
			if (supportedMimeType[i].equalsIgnoreCase(mime)){
				sRet = supportedCodecName[i];
				break;
			}
		}

		return sRet;
	}


	/**
	 * Ignored once started or when asked to encode. A format whose mime differs from the one
	 * chosen at creation is dropped. The renderer is created once; later calls only switch its
	 * surface, and a null holder detaches it.
	 */
	public void configure(MediaFormat format, SurfaceHolder surfaceHolder, MediaCrypto crypto, int flags){
		String mime = null;

		if (isStart==false && flags!=MediaCodec.CONFIGURE_FLAG_ENCODE){
			mime = format.getString(MediaFormat.KEY_MIME);

			if (imf.getString(MediaFormat.KEY_MIME).equals(mime)){

				if (renderer==null && surfaceHolder!=null)
					renderer = new GLFrameRenderer(surfaceHolder);
				else if (renderer!=null)
					renderer.updateSurface(surfaceHolder);

				imf = format;
			}
		}
	}


	public static TxMediaCodec createByCodecName(String name){
		TxMediaCodec codec = null;
		int i;

		for (i=0; i<supportedCodecName.length; i++){
			if (supportedCodecName[i].equals(name)){
				codec = new TxMediaCodec(i);
				break;
			}
		}
		// i reaches the array length only when the loop finished without a match.
		if (i>=supportedCodecName.length){
			codec = null;
		}
		
		return codec;
	}


	public final Surface createInputSurface(){
		return null;
	}


	/**
	 * Compares against the lower-cased mime, so a null mime throws NullPointerException.
	 */
	public static TxMediaCodec createDecoderByType(String mime){
		TxMediaCodec codec = null;
		int i;

		for (i=0; i<supportedMimeType.length; i++){
			if (supportedMimeType[i].equals(mime.toLowerCase())){
				codec = new TxMediaCodec(i);
				break;
			}
		}
		if (i>=supportedMimeType.length){
			codec = null;
		}
		
		return codec;
	}


	public static TxMediaCodec createEncoderByType(String mime){
		return null;
	}


	/**
	 * Returns -1 when not started or when nothing frees up in time. A timeout of -1 waits
	 * indefinitely; any other value, including 0, polls for at most that many microseconds.
	 */
	public final int dequeueInputBuffer(long timeoutUs){
		int index = -1;

		if (isStart == false){
			return index;
		}

		try {
			Object i = null;

			if (timeoutUs == -1){
				i = inputBufferEmpty.take();
			}
			else{
				i = inputBufferEmpty.poll(timeoutUs,TimeUnit.MICROSECONDS);
			}

			if (i != null){
				index = (Integer)i;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return index;
	}


	/**
	 * A negative returned index is the format-change marker: info is filled with -1 and the caller
	 * should read getOutputFormat. -1 also means not started or timed out.
	 */
	public final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs){
		int index = -1;

		if (isStart == false){
			return index;
		}

		try {
			Object i = null;

			if (timeoutUs == -1){
				i = outputBufferFull.take();
			}
			else{
				i = outputBufferFull.poll(timeoutUs,TimeUnit.MICROSECONDS);
			}

			if (i!=null){
				index = (Integer)i;

				// Only real slot indices can address outputByteBufferInfo.
				if (index >= 0)
				{
					info.offset = outputByteBufferInfo[index].offset;
					info.size = outputByteBufferInfo[index].size;
					info.presentationTimeUs = outputByteBufferInfo[index].presentationTimeUs;
					info.flags = outputByteBufferInfo[index].flags;
				}
				else{
					info.offset = -1;
					info.size = -1;
					info.presentationTimeUs = -1;
					info.flags = -1;
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		return index;
	}


	/**
	 * Drops every queued index and marks all buffers free again. Data still inside the native
	 * decoder is not discarded here. The worker is stopped while the queues are rebuilt, so it
	 * holds no index then, and a new worker starts afterwards.
	 */
	public final void flush(){
		if (isStart == true){
			threadStop = true;
			try {
				// Interrupted again until it ends, since a wait inside sendDataBuffer takes one
				// interrupt and the worker may wait once more before it sees threadStop.
				while (decoderThread.isAlive()){
					decoderThread.interrupt();
					decoderThread.join(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Cleared before the new worker starts, or that worker's loop would exit immediately.
			threadStop = false;
			//clear queue
			inputBufferEmpty.clear();
			outputBufferFull.clear();
			inputBufferFull.clear();
			outputBufferEmpty.clear();

			//rebuild queue
			for (int i=0; i<inputByteBuffer.length; i++){
				try {
					inputBufferEmpty.put(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (int i=0; i<outputByteBuffer.length; i++){
				try {
					outputBufferEmpty.put(i);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			decoderThread = new Thread(new DecoderWorkerRunner());
			decoderThread.setPriority(Thread.MAX_PRIORITY);
			decoderThread.start();
		}
	}


	public MediaCodecInfo getCodecInfo(){
		return null;
	}


	public ByteBuffer[] getInputBuffers(){
		return inputByteBuffer;
	}


	/**
	 * Relies on codecType still holding a valid index.
	 */
	public final String getName(){
		return supportedCodecName[codecType];
	}


	public ByteBuffer[] getOutputBuffers(){
		return outputByteBuffer;
	}


	public final MediaFormat getOutputFormat(){
		return omf;
	}


	/**
	 * Ignored before start. index must be one obtained from dequeueInputBuffer; the put cannot
	 * block because at most five indices exist.
	 */
	public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags){
		if (isStart == true)
		{
			try {
				
				inputByteBufferInfo[index].offset = offset;
				inputByteBufferInfo[index].size = size;
				inputByteBufferInfo[index].presentationTimeUs = presentationTimeUs;
				inputByteBufferInfo[index].flags = flags;
				inputBufferFull.put(index);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	public final void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags){
		queueInputBuffer(index,offset,-1,presentationTimeUs,flags);
	}


	public final void release(){
		reset();
	}


	/**
	 * Ignored before start. Otherwise the slot is returned to the free queue whether or not it was
	 * rendered.
	 */
	public final void releaseOutputBuffer(int index, boolean render){
		if (isStart == true){
			try {
				if (renderer!=null && render==true && videoWidth>0 && videoHeight>0){
					// The slot holds planar YUV 4:2:0 read in Y, U, V order; at 720x576 that is
					// 414720, 103680 and 103680 bytes. Each get advances the buffer's position.
					byte[] yData = new byte[videoWidth*videoHeight];
					byte[] uData = new byte[videoWidth*videoHeight/4];
					byte[] vData = new byte[videoWidth*videoHeight/4];
					outputByteBuffer[index].get(yData,0, yData.length);
					outputByteBuffer[index].get(uData,0, uData.length);
					outputByteBuffer[index].get(vData,0, vData.length);
					renderer.update(yData, uData, vData);
				}
				outputBufferEmpty.put(index);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Effective only before start, because start hands isDeinterlaceOn to nativeDecoderStart. Any
	 * value other than "on" turns it off, and a missing key leaves it unchanged.
	 */
	public final void setParameters(Bundle params){
		String d;

		if (isStart == false){
			d = params.getString(PARAM_DEINTERLACE);
			if (d != null)
			{
				if (d.equals("on")){
					isDeinterlaceOn = true;
				}
				else{
					isDeinterlaceOn = false;
				}
			}
		}
	}


	public final void setVideoScalingMode(int mode){
		//do not use in opengl render
	}


	public final void signalEndOfInputStream(){
		//for encoder
	}


	public final void start(){
		if (isStart == false){
			threadStop = false;
			// The worker is created before the native context exists but started only after
			// decoderContext is assigned, so its first native call sees the new handle.
			decoderThread = new Thread(new DecoderWorkerRunner());
			decoderContext = nativeDecoderStart(supportedCodecName[codecType],isDeinterlaceOn);
			decoderThread.setPriority(Thread.MAX_PRIORITY);
			decoderThread.start();
			isStart = true;
		}
	}


	public final void stop(){
		if (isStart==true){
			threadStop = true;
			try {
				// The interrupt wakes the worker from its blocking take; join waits for it to
				// finish before the native decoder is stopped, so no decode call runs concurrently
				// with nativeDecoderStop.
				decoderThread.interrupt();
				decoderThread.join();
				threadStop = false;
				nativeDecoderStop(decoderContext);
				decoderThread = null;
				isStart = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Detaches the renderer's surface while keeping the renderer, so a later configure can
			// attach a new surface.
			if (renderer != null)
				renderer.updateSurface(null);

			isStart = false;	
		}
	}
}
