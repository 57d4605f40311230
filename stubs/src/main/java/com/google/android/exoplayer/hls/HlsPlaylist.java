// Stand-in for ExoPlayer r1 (not served here): a parsed HLS playlist, either master (variant URLs
// with bandwidths) or media (segment URLs with durations).
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylist {

  final boolean master;
  /** Absolute variant or segment URLs. */
  final List<String> urls = new ArrayList<String>();
  /** Per URL: bandwidth in bit/s (master) or duration in microseconds (media). */
  final List<Long> values = new ArrayList<Long>();
  int mediaSequence;
  long targetDurationUs;
  boolean endList;

  HlsPlaylist(boolean master) {
    this.master = master;
  }
}
