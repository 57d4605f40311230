// Stand-in for ExoPlayer r1 (not served here): a renderer fed by a SampleSource; the stand-in
// player loads that source (no MediaCodec decoding).
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

  public static class DecoderInitializationException extends Exception {}

  final SampleSource source;

  MediaCodecTrackRenderer(SampleSource source) {
    this.source = source;
  }
}
