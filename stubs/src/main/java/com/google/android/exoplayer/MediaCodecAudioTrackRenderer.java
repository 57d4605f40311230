// Stand-in for ExoPlayer r1 (not served here): the audio renderer; plays nothing.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

  public MediaCodecAudioTrackRenderer(SampleSource source) {
    super(source);
  }
}
