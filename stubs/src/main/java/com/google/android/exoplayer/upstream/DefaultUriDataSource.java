// Stand-in for ExoPlayer r1 (not served here): reads http(s) URLs (with the app's user agent),
// files (file:// or no scheme) and other schemes through the ContentResolver.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements DataSource {

  private static final int TIMEOUT_MS = 8000;

  private final Context context;
  private final TransferListener listener;
  private final String userAgent;
  private volatile InputStream input;
  private volatile HttpURLConnection connection;

  public DefaultUriDataSource(Context context, String userAgent) {
    this(context, null, userAgent);
  }

  public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    this.context = context;
    this.listener = listener;
    this.userAgent = userAgent;
  }

  @Override
  public void open(Uri uri) throws IOException {
    String scheme = uri.getScheme();
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      HttpURLConnection http = (HttpURLConnection) new URL(uri.toString()).openConnection();
      connection = http;
      http.setConnectTimeout(TIMEOUT_MS);
      http.setReadTimeout(TIMEOUT_MS);
      http.setRequestProperty("User-Agent", userAgent);
      int code = http.getResponseCode();
      if (code < 200 || code > 299) {
        close();
        throw new IOException("HTTP " + code + " for " + uri);
      }
      input = http.getInputStream();
    } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
      input = new FileInputStream(uri.getPath());
    } else {
      input = context.getContentResolver().openInputStream(uri);
      if (input == null) {
        throw new IOException("Cannot open " + uri);
      }
    }
    if (listener != null) {
      listener.onTransferStart();
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    InputStream in = input;
    if (in == null) {
      throw new IOException("Not open");
    }
    int read = in.read(buffer, offset, readLength);
    if (read > 0 && listener != null) {
      listener.onBytesTransferred(read);
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    InputStream in = input;
    HttpURLConnection http = connection;
    input = null;
    connection = null;
    try {
      if (in != null) {
        in.close();
      }
    } finally {
      if (http != null) {
        http.disconnect();
      }
      if (in != null && listener != null) {
        listener.onTransferEnd();
      }
    }
  }
}
