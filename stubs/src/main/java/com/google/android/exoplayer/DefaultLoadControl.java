// Stand-in for ExoPlayer r1 (not served here): a LoadControl over one allocator.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {

  private final DefaultAllocator allocator;

  public DefaultLoadControl(DefaultAllocator allocator) {
    this.allocator = allocator;
  }

  @Override
  public DefaultAllocator getAllocator() {
    return allocator;
  }
}
