// Stand-in for ExoPlayer r1 (not served here): reads an opened DataSource as an InputStream.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

  private final DataSource dataSource;

  public DataSourceInputStream(DataSource dataSource, Uri uri) throws IOException {
    this.dataSource = dataSource;
    dataSource.open(uri);
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return length == 0 ? 0 : dataSource.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    dataSource.close();
  }
}
