// Stand-in for ExoPlayer r1 (not served here): chunk format, a parameter type of
// HlsSampleSource.EventListener only (the stand-in sends no chunk load events).
package com.google.android.exoplayer.chunk;

public final class Format {

  private Format() {}
}
