// Stand-in for ExoPlayer r1 (not served here): loads one URI through the app's DataSource and feeds
// the bytes to its extractor. Not seekable (a TS stream has no seek map in r1).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;

public final class ExtractorSampleSource extends SampleSource {

  private final Uri uri;
  private final DataSource dataSource;
  private final DefaultAllocator allocator;
  private final Extractor extractor;
  private byte[] buffer;

  /** Takes the first extractor (no sniffing); samples are not kept, so no buffer size applies. */
  public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator,
      int requestedBufferSize, Extractor... extractors) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.allocator = allocator;
    this.extractor = extractors[0];
  }

  @Override
  protected void prepare() throws IOException {
    buffer = allocator.allocate();
    extractor.init(this);
    dataSource.open(uri);
  }

  @Override
  protected int load() throws IOException {
    int read = dataSource.read(buffer, 0, buffer.length);
    if (read > 0) {
      extractor.consume(buffer, 0, read);
    }
    return read;
  }

  @Override
  protected boolean seekTo(long positionUs) {
    return false;
  }

  @Override
  protected void release() {
    try {
      dataSource.close();
    } catch (IOException ignored) {
    }
  }
}
