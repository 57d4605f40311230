// Stand-in for ExoPlayer r1 (not served here): MPEG-1 audio header tables (local fork); bit rate
// in bit/s and sampling rate in Hz, so 144 * bitrate / sampleRate is the Layer II frame size.
package com.google.android.exoplayer.util;

public final class MPAudioUtil {

  /** kbit/s by [layer - 1][bitrate index]; index 0 is "free format". */
  private static final int[][] BITRATE_KBPS = {
      {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
      {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
      {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
  private static final int[] SAMPLING_RATE_HZ = {44100, 48000, 32000};

  private MPAudioUtil() {}

  public static int getBitRate(int layerIndex, int bitRateIndex) {
    return BITRATE_KBPS[layerIndex][bitRateIndex] * 1000;
  }

  public static int getSamplingRate(int samplingRateIndex) {
    return SAMPLING_RATE_HZ[samplingRateIndex];
  }
}
