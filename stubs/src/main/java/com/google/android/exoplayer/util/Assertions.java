// Stand-in for ExoPlayer r1 (not served here): state checks that throw IllegalStateException.
package com.google.android.exoplayer.util;

public final class Assertions {

  private Assertions() {}

  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  public static void checkState(boolean expression, Object errorMessage) {
    if (!expression) {
      throw new IllegalStateException(String.valueOf(errorMessage));
    }
  }
}
