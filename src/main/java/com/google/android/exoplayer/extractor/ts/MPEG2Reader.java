package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.MPEG2Util;
import com.google.android.exoplayer.util.ParsableBitArray;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses MPEG-2 video data elementary stream.
 */
class MPEG2Reader extends ElementaryStreamReader {
  
  private static final String TAG = "MPEG2Reader";

  private static final int GOP_START_CODE = 0xB8;
  private static final int PICTURE_START_CODE = 0x00;
  private static final int SEQ_START_CODE = 0xB3;
  private static final int EXT_START_CODE = 0xB5;
  private static final int SEQ_END_CODE = 0xB7;
  
  // picture type
  private static final int PICTURE_TYPE_I = 1; // Intra-coded
  private static final int PICTURE_TYPE_P = 2; // Predictive
  private static final int PICTURE_TYPE_B = 3; // Bidirectionally predictive

  /**
   * Shared with MPEG2Util.findStartCode across calls; a negative lengthToStartCode below shows
   * that a start code can begin in data that was already scanned.
   */
  private final boolean[] prefixFlags; 
  
  private final SequenceTargetBuffer startSeq; // 0x000001B3
  private final SequenceTargetBuffer startExt; // 0x000001b5
  private final SequenceTargetBuffer startPic; // 0x00000100
  private boolean hasOutputFormat;
  
  private int pictureType;
  private boolean isKeyframe;
  
  private long totalBytesWritten;
  private boolean writingSample;
  private long sampleTimeUs;
  private long samplePosition;

  public MPEG2Reader(TrackOutput output) {
    super(output);
    prefixFlags = new boolean[3];
    startSeq = new SequenceTargetBuffer(SEQ_START_CODE, 128);
    startExt = new SequenceTargetBuffer(EXT_START_CODE, 128);
    startPic = new SequenceTargetBuffer(PICTURE_START_CODE, 128);
  }

  @Override
  public void seek() {
    MPEG2Util.clearPrefixFlags(prefixFlags);
    startSeq.reset();
    startExt.reset();
    startPic.reset();
    writingSample = false;
    totalBytesWritten = 0;
  }

  @Override
  public void consume(ParsableByteArray data, long pesTimeUs, boolean startOfPacket) {
    while (data.bytesLeft() > 0) {
      int offset = data.getPosition();
      int limit = data.limit();
      byte[] dataArray = data.data;
      // Running total of bytes handed to the output; sample sizes and positions are computed back
      // from it, because the whole buffer is written before it is scanned.
      totalBytesWritten += data.bytesLeft();
      output.sampleData(data, data.bytesLeft());

      while (offset < limit) {
        int nextStartCodeOffset = MPEG2Util.findStartCode(dataArray, offset, limit, prefixFlags);
        if (nextStartCodeOffset < limit) {
          int lengthToStartCode = nextStartCodeOffset - offset;
          if (lengthToStartCode > 0) {
            feedFormatDetectBuffers(dataArray, offset, nextStartCodeOffset);
            startPic.appendToSequence(dataArray, offset, nextStartCodeOffset);
          }
          int seqType = MPEG2Util.getStartCodeType(dataArray, nextStartCodeOffset);
          // Bytes from the start code to the limit, which were already written. For example, with
          // total 1000, samplePosition 200 and this value 50, the closing sample has size 750, 50
          // bytes follow it, and the next sample starts at 950.
          int bytesWrittenPastStartCode = limit - nextStartCodeOffset;
          if (seqType == PICTURE_START_CODE) {
            if (writingSample) {
              // The format is built only at a keyframe, and only once both the sequence header and
              // its extension have been fully captured.
              if (isKeyframe && !hasOutputFormat && startSeq.isCompleted() && startExt.isCompleted()) {
                parseMediaFormat(startSeq, startExt);
              }

              int keyframeFlag = isKeyframe ? C.SAMPLE_FLAG_SYNC : 0;
              int size = (int) (totalBytesWritten - samplePosition) - bytesWrittenPastStartCode;
              output.sampleMetadata(sampleTimeUs, keyframeFlag, size, bytesWrittenPastStartCode, null);
              isKeyframe = false;
              samplePosition = totalBytesWritten - bytesWrittenPastStartCode;
            }
            sampleTimeUs = pesTimeUs;
          } else if (seqType == GOP_START_CODE) {
            isKeyframe = true;
          } else if (!writingSample && seqType == SEQ_START_CODE) {
            writingSample = true;
            samplePosition = totalBytesWritten - bytesWrittenPastStartCode;
          }
          
          // A negative lengthToStartCode means that many start-code bytes were already appended to
          // the captures. For example, -2 trims the last two captured bytes. Ending must come
          // before starting, because startSequence asserts that no capture is still filling.
          feedFormatDetectBuffersEnd(pesTimeUs, lengthToStartCode < 0 ? -lengthToStartCode : 0);
          feedFormatDetectBuffersStart(seqType);
          startPic.endSequence(lengthToStartCode < 0 ? -lengthToStartCode : 0);
          if (startPic.isCompleted()) {
            // Byte 5 is the second byte after the 4-byte start code. After the 10-bit temporal
            // reference, its bits 5..3 hold the 3-bit picture coding type.
            pictureType = (startPic.seqData[5] >> 3) & 0x07;
            isKeyframe = (pictureType == PICTURE_TYPE_I);
            startPic.reset();
          }
          startPic.startSequence(seqType);
          
          // Skips the 4-byte start code, so the next search begins after it.
          offset = nextStartCodeOffset + 4; // 4 is code size
        } else {
          // No start code in the rest of the buffer, so the whole tail goes to any capture that is
          // filling.
          feedFormatDetectBuffers(dataArray, offset, limit);
          startPic.appendToSequence(dataArray, offset, limit);
          offset = limit;
        }
      }
    }
  }

  @Override
  public void packetFinished() {
  }
  
  private void feedFormatDetectBuffersStart(int seqType) {
    if (!hasOutputFormat) {
      startSeq.startSequence(seqType);
      startExt.startSequence(seqType);
    }
  }
  
  /**
   * Capture stops once the format has been output, so after that only startPic keeps collecting.
   */
  private void feedFormatDetectBuffers(byte[] dataArray, int offset, int limit) {
    if (!hasOutputFormat) {
      startSeq.appendToSequence(dataArray, offset, limit);
      startExt.appendToSequence(dataArray, offset, limit);
    }
  }

  private void feedFormatDetectBuffersEnd(long pesTimeUs, int discardPadding) {
    startSeq.endSequence(discardPadding);
    startExt.endSequence(discardPadding);
  }
  
  private void parseMediaFormat(SequenceTargetBuffer startSeq, SequenceTargetBuffer startExt) {
    // seqData may be larger than the captured unit, so only seqLength bytes, start code included,
    // are copied into the initialization data.
    byte[] headerData = new byte[startSeq.seqLength];
    byte[] exthdrData = new byte[startExt.seqLength];
    System.arraycopy(startSeq.seqData, 0, headerData, 0, startSeq.seqLength);
    System.arraycopy(startExt.seqData, 0, exthdrData, 0, startExt.seqLength);
    
    List<byte[]> initializationData = new ArrayList<>();
    initializationData.add(headerData);
    initializationData.add(exthdrData);

    // Reads the 12-bit horizontal size, the 12-bit vertical size and, after the 4-bit aspect ratio
    // field, the 4-bit frame rate code.
    ParsableBitArray bitArray = new ParsableBitArray(startSeq.seqData);
    bitArray.skipBits(4 * 8); // 0x00 00 01 B3
    int width = bitArray.readBits(12);
    int height = bitArray.readBits(12);
    bitArray.skipBits(4); // aspect_ratio_index
    int frameRateIndex = bitArray.readBits(4);
    
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(
        "video/mpeg2",
        MediaFormat.NO_VALUE,
        MediaFormat.NO_VALUE,
        width,
        height,
        (float) width / height,
        MPEG2Util.getFrameRate(frameRateIndex),
        initializationData);
    
    output.format(mediaFormat);
    hasOutputFormat = true;
  }

  /**
   * Collects the bytes of one start-code-delimited unit whose type equals targetType. seqData is
   * preset with the 00 00 01 type prefix and seqLength starts at 4, so a capture always begins
   * with its own start code.
   */
  private static final class SequenceTargetBuffer {

    private final int targetType;
    
    private boolean isFilling;
    private boolean isCompleted;
    public byte[] seqData;
    public int seqLength;

    public SequenceTargetBuffer(int targetType, int initialCapacity) {
      this.targetType = targetType;
      seqData = new byte[4 + initialCapacity];
      seqData[2] = 1;
      seqData[3] = (byte) targetType;
    }

    public void reset() {
      isFilling = false;
      isCompleted = false;
    }

    public boolean isCompleted() {
      return isCompleted;
    }
    
    /**
     * A non-matching type leaves isCompleted untouched, so a finished capture is kept while other
     * units pass.
     */
    public void startSequence(int type) {
      Assertions.checkState(!isFilling);
      isFilling = type == targetType;
      if (isFilling) {
        seqLength = 4;
        isCompleted = false;
      }
    }

    public void appendToSequence(byte[] data, int offset, int limit) {
      if (isFilling) {
        int readLength = limit - offset;
        if (seqData.length < seqLength + readLength) {
          // Grows to twice the needed length, so repeated appends rarely reallocate.
          seqData = Arrays.copyOf(seqData, (seqLength + readLength) * 2);
        }
        System.arraycopy(data, offset, seqData, seqLength, readLength);
        seqLength += readLength;
      }
    }

    /**
     * Trims discardPadding trailing bytes and marks the capture complete; it returns false when
     * nothing was filling.
     */
    public boolean endSequence(int discardPadding) {
      if (isFilling) {
        seqLength -= discardPadding;
        isFilling = false;
        isCompleted = true;
        return true;
      }
      return false;
    }
  }
}
