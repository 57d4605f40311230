// Stand-in for ExoPlayer r1 (not served here): hands out load buffers of a fixed size.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {

  private final int individualAllocationSize;

  public DefaultAllocator(int individualAllocationSize) {
    this.individualAllocationSize = individualAllocationSize;
  }

  public byte[] allocate() {
    return new byte[individualAllocationSize];
  }
}
