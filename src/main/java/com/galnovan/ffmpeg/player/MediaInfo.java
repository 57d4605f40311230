package com.galnovan.ffmpeg.player;

/**
 * Plain holder for the video and audio decoder names and their implementations.
 */
public class MediaInfo {
	public String mVideoDecoder;
	public String mVideoDecoderImpl;
	
	public String mAudioDecoder;
	public String mAudioDecoderImpl;
}
