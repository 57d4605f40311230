// Stand-in for ExoPlayer r1 (not served here): the format an extractor reports for a track (local
// fork: createVideoFormat takes a frame rate). Keeps what the stand-in player uses.
package com.google.android.exoplayer;

import java.util.List;

public final class MediaFormat {

  public static final int NO_VALUE = -1;

  public final String mimeType;
  public final int width;
  public final int height;
  public final float pixelWidthHeightRatio;

  private MediaFormat(String mimeType, int width, int height, float pixelWidthHeightRatio) {
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
  }

  public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, long durationUs,
      int width, int height, float pixelWidthHeightRatio, float frameRate,
      List<byte[]> initializationData) {
    return new MediaFormat(mimeType, width, height, pixelWidthHeightRatio);
  }

  public static MediaFormat createAudioFormat(String mimeType, int maxInputSize, int channelCount,
      int sampleRate, List<byte[]> initializationData) {
    return new MediaFormat(mimeType, NO_VALUE, NO_VALUE, NO_VALUE);
  }
}
