// Stand-in for ExoPlayer r1 (not served here): loads the HLS segments its chunk source names
// through the chunk source's DataSource into one TS extractor. Load errors are reported to the
// EventListener (onLoadError) before they reach the player.
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.Extractor;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class HlsSampleSource extends SampleSource {

  public interface EventListener {
    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
        int mediaStartTimeMs, int mediaEndTimeMs);
    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
        int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);
    void onLoadCanceled(int sourceId, long bytesLoaded);
    void onLoadError(int sourceId, IOException e);
    void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);
    void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs);
  }

  private final HlsChunkSource chunkSource;
  private final LoadControl loadControl;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;
  private Extractor extractor;
  private byte[] buffer;
  private boolean segmentOpen;
  private volatile boolean released;

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
      int eventSourceId) {
    this.chunkSource = chunkSource;
    this.loadControl = loadControl;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
  }

  @Override
  protected void prepare() throws IOException {
    buffer = loadControl.getAllocator().allocate();
    extractor = chunkSource.newExtractor();
    extractor.init(this);
    try {
      chunkSource.prepare();
    } catch (IOException e) {
      throw loadError(e);
    }
  }

  @Override
  protected int load() throws IOException {
    try {
      if (!segmentOpen) {
        String url = chunkSource.nextSegmentUrl();
        if (url == null) {
          return -1;
        }
        chunkSource.dataSource.open(Uri.parse(url));
        segmentOpen = true;
      }
      int read = chunkSource.dataSource.read(buffer, 0, buffer.length);
      if (read < 0) {
        segmentOpen = false;
        chunkSource.dataSource.close();
        return 0;
      }
      extractor.consume(buffer, 0, read);
      return read;
    } catch (IOException e) {
      throw loadError(e);
    }
  }

  @Override
  protected boolean seekTo(long positionUs) {
    if (!chunkSource.seekTo(positionUs)) {
      return false;
    }
    closeSegment();
    extractor.seek();
    onSeek(positionUs);
    return true;
  }

  @Override
  protected void release() {
    released = true;
    closeSegment();
  }

  @Override
  protected long getDurationUs() {
    return chunkSource.durationUs;
  }

  private void closeSegment() {
    segmentOpen = false;
    try {
      chunkSource.dataSource.close();
    } catch (IOException ignored) {
    }
  }

  /** Reports a load error unless the player closed the source (that read failure is expected). */
  private IOException loadError(final IOException e) {
    if (!released && !(e instanceof InterruptedIOException) && eventHandler != null
        && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadError(eventSourceId, e);
        }
      });
    }
    return e;
  }
}
