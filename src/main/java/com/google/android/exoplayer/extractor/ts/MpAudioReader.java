package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.MPAudioUtil;
import com.google.android.exoplayer.util.ParsableBitArray;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.Collections;

/**
 * Parses MPEG Audio data elementary stream.
 */
class MpAudioReader extends ElementaryStreamReader {

  private static final int STATE_FINDING_SYNC = 0;
  private static final int STATE_READING_HEADER = 1;
  private static final int STATE_READING_SAMPLE = 2;

  private static final int HEADER_SIZE = 4;
  private final ParsableBitArray mpaScratch;
  private final ParsableByteArray header;

  // Used to find the header.
  private boolean lastByteWasFF;

  // Parsed from the header.
  private boolean hasOutputFormat;
  private long frameDurationUs;
  private int sampleSize;

  private int state;
  private int headerRead;
  private int bytesRead;
  private long timeUs;

  public MpAudioReader(TrackOutput output) {
    super(output);
    this.mpaScratch = new ParsableBitArray(new byte[HEADER_SIZE]);
    this.header = new ParsableByteArray(mpaScratch.data);
    this.state = STATE_FINDING_SYNC;
  }

  @Override
  public void seek() {
    state = STATE_FINDING_SYNC;
    bytesRead = 0;
    lastByteWasFF = false;
  }

  @Override
  public void consume(ParsableByteArray data, long pesTimeUs, boolean startOfPacket) {
    if (startOfPacket) {
      // Only the first frame in a packet takes the PES time; later frames are extrapolated by
      // frameDurationUs.
      timeUs = pesTimeUs;
    }
    while (data.bytesLeft() > 0) {
      switch (state) {
        case STATE_FINDING_SYNC:
          if (skipToNextSync(data, mpaScratch.data)) {
            state = STATE_READING_HEADER;
          }
          break;
        case STATE_READING_HEADER:
          if (continueRead(data, mpaScratch.data, HEADER_SIZE)) {
            if (parseHeader()) {
              // The sync search consumed the header bytes, so they are written to the output here;
              // sampleSize counts the header.
              header.reset(mpaScratch.data, HEADER_SIZE);
              output.sampleData(header, HEADER_SIZE);
              bytesRead = HEADER_SIZE;
              state = STATE_READING_SAMPLE;
            } else {
              // Invalid header, look for the next sync word.
              state = STATE_FINDING_SYNC;
            }
          }
          break;
        case STATE_READING_SAMPLE:
          int bytesToRead = Math.min(data.bytesLeft(), sampleSize - bytesRead);
          output.sampleData(data, bytesToRead);
          bytesRead += bytesToRead;
          if (bytesRead == sampleSize) {
            output.sampleMetadata(timeUs, C.SAMPLE_FLAG_SYNC, sampleSize, 0, null);
            timeUs += frameDurationUs;
            state = STATE_FINDING_SYNC;
          }
          break;
      }
    }
  }

  @Override
  public void packetFinished() {
    // Do nothing.
  }

  /**
   * Continues a read from the provided {@code source} into a given {@code target}. The data is
   * written into {@code target} starting from an offset of {@link #headerRead}.
   *
   * @param source The source from which to read.
   * @param target The target into which data is to be read.
   * @param targetLength The target length of the read.
   * @return Whether the target length was reached.
   */
  private boolean continueRead(ParsableByteArray source, byte[] target, int targetLength) {
    // headerRead persists across calls, so a header split between packets is completed on the next
    // call.
    int bytesToRead = Math.min(source.bytesLeft(), targetLength - headerRead);
    source.readBytes(target, headerRead, bytesToRead);
    headerRead += bytesToRead;
    return headerRead == targetLength;
  }

  /**
   * Skips to the next sync word. Sets {@link #lastByteWasFF} and {@link #headerRead} accordingly.
   *
   * @param pesBuffer The buffer whose position should be advanced.
   * @param target A target array into which data should be written.
   * @return Whether a sync word was found.
   */
  private boolean skipToNextSync(ParsableByteArray pesBuffer, byte[] target) {
    byte[] mpaData = pesBuffer.data;
    final int startOffset = pesBuffer.getPosition();
    final int endOffset = pesBuffer.limit();
    for (int i = startOffset; i < endOffset; i++) {
      boolean byteIsFF = (mpaData[i] & 0xFF) == 0xFF;
      // A sync word is 12 set bits: a 0xFF byte followed by a byte whose top four bits are set.
      // lastByteWasFF carries a sync word that is split between packets.
      boolean found = lastByteWasFF && (mpaData[i] & 0xF0) == 0xF0;
      lastByteWasFF = byteIsFF;
      if (found) {
        // The 0xFF may have arrived in an earlier buffer, so it is written here rather than
        // copied.
        target[0] = (byte) 0xFF;
        target[1] = mpaData[i];
        headerRead = 2;
        pesBuffer.setPosition(i + 1);
        // Cleared so the second sync byte cannot begin another match.
        lastByteWasFF = false;
        return true;
      }
    }
    pesBuffer.setPosition(endOffset);
    return false;
  }

  /**
   * Parses the sample header and computes the sample size. Outputs the format if it has not
   * been output yet.
   *
   * @return Whether the header was parsed successfully.
   */
  private boolean parseHeader() {
    mpaScratch.setPosition(0);
    mpaScratch.skipBits(12);        // sync word
    final boolean id = mpaScratch.readBit();
    final int mpegLayer = mpaScratch.readBits(2);
    mpaScratch.skipBits(1);         // protection bit
    final int bitRateIndex = mpaScratch.readBits(4);
    final int sampleRateIndex = mpaScratch.readBits(2);
    final int paddingBit = mpaScratch.readBits(1);
    mpaScratch.skipBits(1);         // private bit
    final int channelModeIndex = mpaScratch.readBits(2);
    mpaScratch.readBits(2);         // mode extension
    // Layer code 0 is reserved and code 1 (Layer III) is not handled. A clear ID bit, bitrate
    // indices 0 and 15 and sample rate index 3 are also rejected, and each rejection restarts the
    // sync search.
    if (mpegLayer == 0) {
      return false;
    }
    if (mpegLayer == 1) {
      return false;
    }
    if (!id) {
      return false;
    }
    if (bitRateIndex == 0 || bitRateIndex == 0xF) {
      return false;
    }
    if (sampleRateIndex == 3) {
      return false;
    }
    int layer = 4 - mpegLayer;
    final int bitrate = MPAudioUtil.getBitRate(layer - 1, bitRateIndex);
    final int sampleRate = MPAudioUtil.getSamplingRate(sampleRateIndex);
    if (layer == 1) {
      sampleSize = ((12 * bitrate) / sampleRate);
      sampleSize = (sampleSize + paddingBit) * 4;
    } else if (layer == 2) {
      sampleSize = ((144 * bitrate) / sampleRate);
      sampleSize = sampleSize + paddingBit;
    } else {
      Assertions.checkState(false, "MP3 not supported");
    }
    if (!hasOutputFormat) {
      String mime = "audio/mpeg-L2";
      if (layer == 1) {
        mime = "audio/mpeg-L1";
      }
      MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime,
          MediaFormat.NO_VALUE, channelModeIndex == 3 ? 1 : 2, sampleRate,
          Collections.<byte[]>emptyList());
      output.format(mediaFormat);
      // The duration comes from the first valid header only and is reused for every later frame.
      frameDurationUs = 8000000L * sampleSize / bitrate;
      hasOutputFormat = true;
    }
    return true;
  }
}
