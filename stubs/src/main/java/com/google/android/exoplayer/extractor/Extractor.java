// Stand-in for ExoPlayer r1 (not served here): turns a container byte stream into samples.
package com.google.android.exoplayer.extractor;

public interface Extractor {

  void init(TrackOutput output);

  void consume(byte[] data, int offset, int length);

  /** Drops partial data, e.g. after the source jumped to another position. */
  void seek();
}
