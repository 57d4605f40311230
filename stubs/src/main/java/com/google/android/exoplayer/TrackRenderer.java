// Stand-in for ExoPlayer r1 (not served here): base of the renderers handed to ExoPlayer.prepare.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    // Nothing is rendered in the stand-in, so messages (e.g. 1 = set surface) need no action.
  }
}
