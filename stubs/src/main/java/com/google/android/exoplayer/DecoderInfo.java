// Stand-in for ExoPlayer r1 (not served here): a decoder's name and flags (local fork: 3 args).
package com.google.android.exoplayer;

public final class DecoderInfo {

  public final String name;
  public final boolean adaptive;
  public final boolean secure;

  public DecoderInfo(String name, boolean adaptive, boolean secure) {
    this.name = name;
    this.adaptive = adaptive;
    this.secure = secure;
  }
}
