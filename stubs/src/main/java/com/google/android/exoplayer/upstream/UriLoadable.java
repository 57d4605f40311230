// Stand-in for ExoPlayer r1 (not served here): holds the parser type used by ManifestFetcher.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface UriLoadable {

  interface Parser<T> {
    T parse(String connectionUrl, InputStream inputStream) throws IOException;
  }
}
