// Stand-in for ExoPlayer r1 (not served here): base of the TS stream readers (MPEG2Reader,
// MpAudioReader); TsExtractor hands each one whole PES payloads.
package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.util.ParsableByteArray;

abstract class ElementaryStreamReader {

  protected final TrackOutput output;

  protected ElementaryStreamReader(TrackOutput output) {
    this.output = output;
  }

  public abstract void seek();

  public abstract void consume(ParsableByteArray data, long pesTimeUs, boolean startOfPacket);

  public abstract void packetFinished();
}
