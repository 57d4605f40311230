// Stand-in for ExoPlayer r1 (not served here): walks the segments of an HLS stream. For a master
// playlist it picks a variant by the bandwidth estimate (again at each reload unless adaptiveMode
// is 0); live playlists start 3 segments from the end and are reloaded every half target duration.
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ts.TsExtractor;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class HlsChunkSource {

  final DataSource dataSource;
  private final HlsPlaylist masterPlaylist;
  private final DefaultBandwidthMeter bandwidthMeter;
  private final int[] variantIndices;
  private final int adaptiveMode;
  private final AudioCapabilities audioCapabilities;
  private final HlsPlaylistParser parser = new HlsPlaylistParser();
  private String mediaUrl;
  private HlsPlaylist media;
  private long loadedAtMs;
  private int nextSequence = -1;
  volatile long durationUs = -1;

  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode,
      AudioCapabilities audioCapabilities) {
    this.dataSource = dataSource;
    this.bandwidthMeter = bandwidthMeter;
    this.adaptiveMode = adaptiveMode;
    this.audioCapabilities = audioCapabilities;
    if (playlist.master) {
      masterPlaylist = playlist;
      if (variantIndices == null) {
        variantIndices = new int[playlist.urls.size()];
        for (int i = 0; i < variantIndices.length; i++) {
          variantIndices[i] = i;
        }
      }
    } else {
      masterPlaylist = null;
      setMedia(playlist);
      mediaUrl = playlistUrl;
    }
    this.variantIndices = variantIndices;
  }

  Extractor newExtractor() {
    return new TsExtractor(0, audioCapabilities);
  }

  void prepare() throws IOException {
    if (media == null) {
      loadMedia();
    }
  }

  /** The next segment's URL, or null at the end of a finished playlist. */
  String nextSegmentUrl() throws IOException {
    prepare();
    while (true) {
      if (nextSequence < 0) {
        nextSequence = media.mediaSequence + (media.endList ? 0 : Math.max(0, media.urls.size() - 3));
      }
      int index = nextSequence - media.mediaSequence;
      if (index < 0) { // fell out of the live window
        index = 0;
        nextSequence = media.mediaSequence;
      }
      if (index < media.urls.size()) {
        nextSequence++;
        return media.urls.get(index);
      }
      if (media.endList) {
        return null;
      }
      long waitMs = loadedAtMs + Math.max(500, media.targetDurationUs / 2000)
          - SystemClock.elapsedRealtime();
      if (waitMs > 0) {
        try {
          // Sleeps on the loading thread until the reload is due; ExoPlayer's HlsChunkSource does
          // not sleep here, but hands a playlist load back to its caller.
          Thread.sleep(waitMs);
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
      loadMedia();
    }
  }

  /** Positions a finished playlist at the segment holding positionUs; false for live. */
  boolean seekTo(long positionUs) {
    if (media == null || !media.endList) {
      return false;
    }
    int index = 0;
    for (long startUs = 0; index < media.urls.size(); index++) {
      startUs += media.values.get(index);
      if (startUs > positionUs) {
        break;
      }
    }
    nextSequence = media.mediaSequence + index;
    return true;
  }

  private void loadMedia() throws IOException {
    // Any nonzero adaptiveMode picks the variant again at every reload, so the splice and abrupt
    // switching modes of ExoPlayer's class behave the same here.
    if (masterPlaylist != null && (media == null || adaptiveMode != 0)) {
      mediaUrl = masterPlaylist.urls.get(selectVariant());
    }
    DataSourceInputStream in = new DataSourceInputStream(dataSource, Uri.parse(mediaUrl));
    HlsPlaylist playlist;
    try {
      playlist = parser.parse(mediaUrl, in);
    } finally {
      in.close();
    }
    if (playlist.master) {
      throw new IOException("Master playlist given as a variant: " + mediaUrl);
    }
    setMedia(playlist);
  }

  private void setMedia(HlsPlaylist playlist) {
    media = playlist;
    loadedAtMs = SystemClock.elapsedRealtime();
    if (playlist.endList) {
      long total = 0;
      for (Long segmentUs : playlist.values) {
        total += segmentUs;
      }
      durationUs = total;
    }
  }

  /** Highest bandwidth not above the estimate, else the lowest; the first one without estimate. */
  private int selectVariant() {
    long estimate = bandwidthMeter.getBitrateEstimate();
    int best = -1;
    int lowest = variantIndices[0];
    for (int index : variantIndices) {
      long bandwidth = masterPlaylist.values.get(index);
      if (bandwidth < masterPlaylist.values.get(lowest)) {
        lowest = index;
      }
      if (bandwidth <= estimate && (best < 0 || bandwidth > masterPlaylist.values.get(best))) {
        best = index;
      }
    }
    return estimate < 0 ? variantIndices[0] : best >= 0 ? best : lowest;
  }
}
