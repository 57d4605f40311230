// Stand-in for ExoPlayer r1 (not served here): gives a sample source its allocator.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public interface LoadControl {
  DefaultAllocator getAllocator();
}
