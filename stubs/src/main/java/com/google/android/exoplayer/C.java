// Stand-in for ExoPlayer r1 (not served here): shared constants.
package com.google.android.exoplayer;

public final class C {

  /** Sample flag: the sample is a key frame. */
  public static final int SAMPLE_FLAG_SYNC = 1;

  private C() {}
}
