// Stand-in for ExoPlayer r1 (not served here): parses an M3U8 master or media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

  private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

  @Override
  public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    List<String> lines = new ArrayList<String>();
    boolean master = false;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      line = line.trim();
      if (line.length() > 0) {
        lines.add(line);
        master |= line.startsWith("#EXT-X-STREAM-INF");
      }
    }
    if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
      throw new IOException("Not an M3U8 playlist: " + connectionUrl);
    }
    HlsPlaylist playlist = new HlsPlaylist(master);
    long value = 0;
    try {
      // Tags not matched below, such as EXT-X-KEY, are skipped, whereas ExoPlayer's parser reads
      // key tags into its segments.
      for (String line : lines) {
        if (line.startsWith("#EXT-X-STREAM-INF:")) {
          Matcher m = BANDWIDTH.matcher(line);
          value = m.find() ? Long.parseLong(m.group(1)) : 0;
        } else if (line.startsWith("#EXTINF:")) {
          value = (long) (Double.parseDouble(line.substring(8).split(",")[0].trim()) * 1000000);
        } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          playlist.mediaSequence = Integer.parseInt(line.substring(22).trim());
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
          playlist.targetDurationUs = Long.parseLong(line.substring(22).trim()) * 1000000;
        } else if (line.equals("#EXT-X-ENDLIST")) {
          playlist.endList = true;
        } else if (!line.startsWith("#")) {
          playlist.urls.add(new URL(new URL(connectionUrl), line).toString());
          playlist.values.add(value);
          value = 0;
        }
      }
    } catch (NumberFormatException e) {
      throw new IOException("Malformed playlist: " + connectionUrl, e);
    }
    return playlist;
  }
}
