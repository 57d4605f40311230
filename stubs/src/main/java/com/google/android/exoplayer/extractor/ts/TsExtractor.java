// Stand-in for ExoPlayer r1 (not served here): MPEG-TS demuxer as in the local fork. Reads PAT and
// PMT; MPEG-1/2 video (stream types 1, 2) goes to MPEG2Reader, MPEG-1/2 audio (3, 4) to
// MpAudioReader, other audio/video streams pass each PES payload on as one sample. Readers get
// whole PES packets with their PTS (microseconds from the first PTS + firstSampleTimestampUs).
package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TsExtractor implements Extractor {

  private static final int PACKET_SIZE = 188;
  private static final int SYNC_BYTE = 0x47;

  private final long firstSampleTimestampUs;
  private final byte[] packet = new byte[PACKET_SIZE];
  private final Map<Integer, Pes> streams = new HashMap<Integer, Pes>();
  private TrackOutput output;
  private int packetBytes;
  private int pmtPid = -1;
  private long firstPts = -1;
  private long lastPts;

  public TsExtractor(long firstSampleTimestampUs, AudioCapabilities audioCapabilities) {
    this.firstSampleTimestampUs = firstSampleTimestampUs;
  }

  @Override
  public void init(TrackOutput output) {
    this.output = output;
  }

  @Override
  public void consume(byte[] data, int offset, int length) {
    int end = offset + length;
    while (offset < end) {
      if (packetBytes == 0 && (data[offset] & 0xFF) != SYNC_BYTE) {
        offset++; // resync
        continue;
      }
      int n = Math.min(PACKET_SIZE - packetBytes, end - offset);
      System.arraycopy(data, offset, packet, packetBytes, n);
      packetBytes += n;
      offset += n;
      if (packetBytes == PACKET_SIZE) {
        packetBytes = 0;
        readPacket();
      }
    }
  }

  @Override
  public void seek() {
    packetBytes = 0;
    for (Pes pes : streams.values()) {
      pes.length = 0;
      pes.reader.seek();
    }
  }

  private void readPacket() {
    boolean unitStart = (packet[1] & 0x40) != 0;
    int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
    int control = (packet[3] >> 4) & 3;
    int pos = (control & 2) != 0 ? 5 + (packet[4] & 0xFF) : 4;
    if ((control & 1) == 0 || pos >= PACKET_SIZE) {
      return;
    }
    if (pid == 0 || pid == pmtPid) {
      if (unitStart) {
        readSection(pid == 0, pos + 1 + (packet[pos] & 0xFF));
      }
    } else {
      Pes pes = streams.get(pid);
      if (pes != null) {
        pes.append(pos, unitStart);
      }
    }
  }

  /** A PAT or PMT section starting at pos (assumed to fit in the packet). */
  private void readSection(boolean pat, int pos) {
    if (pos + 12 > PACKET_SIZE) {
      return;
    }
    int end = Math.min(PACKET_SIZE, pos + 3 + readBits12(pos + 1)) - 4; // without CRC
    if (pat) {
      for (int i = pos + 8; i + 4 <= end; i += 4) {
        if (((packet[i] & 0xFF) << 8 | (packet[i + 1] & 0xFF)) != 0) { // not the NIT entry
          pmtPid = ((packet[i + 2] & 0x1F) << 8) | (packet[i + 3] & 0xFF);
          return;
        }
      }
      return;
    }
    for (int i = pos + 12 + readBits12(pos + 10); i + 5 <= end; i += 5 + readBits12(i + 3)) {
      int type = packet[i] & 0xFF;
      int pid = ((packet[i + 1] & 0x1F) << 8) | (packet[i + 2] & 0xFF);
      if (streams.containsKey(pid)) {
        continue;
      }
      ElementaryStreamReader reader;
      if (type == 0x01 || type == 0x02) {
        reader = new MPEG2Reader(output);
      } else if (type == 0x03 || type == 0x04) {
        reader = new MpAudioReader(output);
      } else if (type == 0x0F || type == 0x10 || type == 0x11 || type == 0x1B || type == 0x24
          || type == 0x81) { // AAC, MPEG-4 video, LATM, H.264, H.265, AC-3
        reader = new PassThroughReader(output);
      } else {
        continue;
      }
      streams.put(pid, new Pes(reader));
    }
  }

  private int readBits12(int pos) {
    return ((packet[pos] & 0x0F) << 8) | (packet[pos + 1] & 0xFF);
  }

  private long ptsToUs(long pts) {
    if (firstPts < 0) {
      firstPts = lastPts = pts;
    }
    while (pts < lastPts - (1L << 32)) {
      pts += 1L << 33; // 33-bit PTS wrapped
    }
    lastPts = pts;
    return (pts - firstPts) * 100 / 9 + firstSampleTimestampUs;
  }

  /** Collects one PES packet of a stream, then hands its payload to the stream's reader. */
  private final class Pes {

    final ElementaryStreamReader reader;
    final ParsableByteArray payload = new ParsableByteArray(new byte[0]);
    byte[] data = new byte[4096];
    int length;
    long timeUs = firstSampleTimestampUs;

    Pes(ElementaryStreamReader reader) {
      this.reader = reader;
    }

    void append(int pos, boolean unitStart) {
      if (unitStart) {
        flush();
      } else if (length == 0) {
        return; // wait for the start of a PES packet
      }
      int n = PACKET_SIZE - pos;
      if (length + n > data.length) {
        data = Arrays.copyOf(data, (length + n) * 2);
      }
      System.arraycopy(packet, pos, data, length, n);
      length += n;
      int total = length >= 6 ? 6 + (((data[4] & 0xFF) << 8) | (data[5] & 0xFF)) : 0;
      if (total > 6 && length >= total) {
        flush();
      }
    }

    void flush() {
      if (length >= 9 && data[0] == 0 && data[1] == 0 && data[2] == 1) {
        int pesLength = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int limit = pesLength == 0 ? length : Math.min(length, 6 + pesLength);
        int start = 9 + (data[8] & 0xFF);
        if ((data[7] & 0x80) != 0 && limit >= 14) {
          timeUs = ptsToUs(((long) (data[9] & 0x0E) << 29) | ((data[10] & 0xFF) << 22)
              | ((data[11] & 0xFE) << 14) | ((data[12] & 0xFF) << 7) | ((data[13] & 0xFF) >> 1));
        }
        if (start < limit) {
          payload.reset(data, limit);
          payload.setPosition(start);
          reader.consume(payload, timeUs, true);
          reader.packetFinished();
        }
      }
      length = 0;
    }
  }

  /** Streams without a reader here: the PES payload is one sample at the PES time. */
  private static final class PassThroughReader extends ElementaryStreamReader {

    PassThroughReader(TrackOutput output) {
      super(output);
    }

    @Override
    public void seek() {}

    @Override
    public void consume(ParsableByteArray data, long pesTimeUs, boolean startOfPacket) {
      int size = data.bytesLeft();
      output.sampleData(data, size);
      output.sampleMetadata(pesTimeUs, C.SAMPLE_FLAG_SYNC, size, 0, null);
    }

    @Override
    public void packetFinished() {}
  }
}
