// Stand-in for ExoPlayer r1 (not served here): a byte array read from a position up to a limit.
package com.google.android.exoplayer.util;

public final class ParsableByteArray {

  public byte[] data;
  private int position;
  private int limit;

  public ParsableByteArray(byte[] data) {
    this.data = data;
    this.limit = data.length;
  }

  public void reset(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    this.position = 0;
  }

  public int bytesLeft() {
    return limit - position;
  }

  public int limit() {
    return limit;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    Assertions.checkState(position >= 0 && position <= limit);
    this.position = position;
  }

  public void readBytes(byte[] buffer, int offset, int length) {
    System.arraycopy(data, position, buffer, offset, length);
    position += length;
  }
}
