// Stand-in for ExoPlayer r1 (not served here): the player interface; Factory gives the stand-in
// player (ExoPlayerImpl), which loads and demuxes the source but does not decode or render.
package com.google.android.exoplayer;

public interface ExoPlayer {

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;
  long UNKNOWN_TIME = -1;

  final class Factory {

    private Factory() {}

    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      return new ExoPlayerImpl(minBufferMs, minRebufferMs);
    }
  }

  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPlayWhenReadyCommitted();
    void onPlayerError(ExoPlaybackException error);
  }

  interface ExoPlayerComponent {
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  void prepare(TrackRenderer... renderers);
  void addListener(Listener listener);
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  int getPlaybackState();
  void seekTo(long positionMs);
  void stop();
  void release();
  void sendMessage(ExoPlayerComponent target, int messageType, Object message);
  long getDuration();
  long getCurrentPosition();
}
