// Stand-in for ExoPlayer r1 (not served here): loads and parses a manifest (e.g. an HLS
// playlist) on a thread and calls back on the given Looper.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

public class ManifestFetcher<T> {

  public interface ManifestCallback<T> {
    void onSingleManifest(T manifest);
    void onSingleManifestError(IOException e);
  }

  private final String manifestUrl;
  private final DataSource dataSource;
  private final UriLoadable.Parser<T> parser;

  public ManifestFetcher(String manifestUrl, DataSource uriDataSource,
      UriLoadable.Parser<T> parser) {
    this.manifestUrl = manifestUrl;
    this.dataSource = uriDataSource;
    this.parser = parser;
  }

  public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
    final Handler handler = new Handler(callbackLooper);
    new Thread("ManifestFetcher") {
      @Override
      public void run() {
        try {
          final T manifest;
          DataSourceInputStream in = new DataSourceInputStream(dataSource, Uri.parse(manifestUrl));
          try {
            manifest = parser.parse(manifestUrl, in);
          } finally {
            in.close();
          }
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onSingleManifest(manifest);
            }
          });
        } catch (final IOException e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onSingleManifestError(e);
            }
          });
        }
      }
    }.start();
  }
}
