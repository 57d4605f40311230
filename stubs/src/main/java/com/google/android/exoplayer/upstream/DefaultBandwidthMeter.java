// Stand-in for ExoPlayer r1 (not served here): estimates the bitrate of the last finished transfer.
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements TransferListener {

  private long startMs;
  private long bytes;
  private long bitrateEstimate = -1;

  @Override
  public synchronized void onTransferStart() {
    startMs = SystemClock.elapsedRealtime();
    bytes = 0;
  }

  @Override
  public synchronized void onBytesTransferred(int bytesTransferred) {
    bytes += bytesTransferred;
  }

  @Override
  public synchronized void onTransferEnd() {
    long elapsedMs = SystemClock.elapsedRealtime() - startMs;
    if (elapsedMs > 0 && bytes > 0) {
      bitrateEstimate = bytes * 8000 / elapsedMs;
    }
  }

  /** Bits per second, or -1 before a timed transfer ended. */
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }
}
