// Stand-in for ExoPlayer r1 (not served here): a readable byte source for one URI at a time.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

  void open(Uri uri) throws IOException;

  /** Returns the number of bytes read, or -1 at the end of the data. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  /** Closes the open URI; harmless when nothing is open. */
  void close() throws IOException;
}
