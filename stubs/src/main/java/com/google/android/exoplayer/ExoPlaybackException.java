// Stand-in for ExoPlayer r1 (not served here): the error the player reports to its listeners.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

  public ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
