// Stand-in for ExoPlayer r1 (not served here): the audio encodings / channels the output supports;
// the stand-in has no audio output (and no AC-3 passthrough) to match them against.
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {

  public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {}
}
