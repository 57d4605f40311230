// Stand-in for ExoPlayer r1 (not served here): what the stand-in player loads. Subclasses read real
// bytes and pass them through an Extractor; this base takes the extracted samples (data skipped,
// not decoded) and keeps the media time read so far and the latest video format.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;

public abstract class SampleSource implements TrackOutput {

  private volatile long bufferedPositionUs = -1;
  private volatile MediaFormat videoFormat;

  /** Opens the source (blocking). */
  protected abstract void prepare() throws IOException;

  /** Reads the next bytes into the extractor; returns how many, or -1 at the end of the source. */
  protected abstract int load() throws IOException;

  /** Continues loading from positionUs; false if the source cannot seek. */
  protected abstract boolean seekTo(long positionUs);

  /** Closes the source; may be called from another thread to abort a blocked load. */
  protected abstract void release();

  protected long getDurationUs() {
    return -1;
  }

  /** Largest sample time read (since the last seek), or -1 while no sample has a time. */
  final long getBufferedPositionUs() {
    return bufferedPositionUs;
  }

  final MediaFormat getVideoFormat() {
    return videoFormat;
  }

  protected final void onSeek(long positionUs) {
    if (bufferedPositionUs >= 0) {
      bufferedPositionUs = positionUs;
    }
  }

  @Override
  public void format(MediaFormat format) {
    if (format.width != MediaFormat.NO_VALUE) {
      videoFormat = format;
    }
  }

  @Override
  public void sampleData(ParsableByteArray data, int length) {
    data.setPosition(data.getPosition() + length);
  }

  @Override
  public void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey) {
    if (timeUs > bufferedPositionUs) {
      bufferedPositionUs = timeUs;
    }
  }
}
