// Stand-in for ExoPlayer r1 (not served here): receives what an extractor's stream readers emit.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.ParsableByteArray;

public interface TrackOutput {

  void format(MediaFormat format);

  /** Takes length bytes from data, advancing its position. */
  void sampleData(ParsableByteArray data, int length);

  void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
