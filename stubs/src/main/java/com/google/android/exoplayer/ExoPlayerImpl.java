// Stand-in for ExoPlayer r1 (not served here): the player. prepare() loads the renderers'
// SampleSource on a thread (real bytes through the app's DataSource and extractor, no decoding or
// rendering), runs a media clock bounded by what was read, and reports states and errors to the
// listeners on the thread that created the player (or the main thread).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

  private final Handler eventHandler;
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
  private final long minBufferUs;
  private final long minRebufferUs;
  private final long loadAheadUs;

  private SampleSource source;
  private Thread loader;
  private boolean playWhenReady;
  private int state = STATE_IDLE;
  private long basePositionUs;
  private long clockStartMs = -1;
  private long pendingSeekUs = -1;
  private volatile boolean released;

  ExoPlayerImpl(int minBufferMs, int minRebufferMs) {
    Looper looper = Looper.myLooper();
    // Falls back to the main looper when the creating thread has none; the library's player
    // instead needs a Looper on the thread that creates it.
    eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    minBufferUs = minBufferMs * 1000L;
    minRebufferUs = minRebufferMs * 1000L;
    loadAheadUs = Math.max(30000000L, 2 * Math.max(minBufferUs, minRebufferUs));
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public synchronized void prepare(TrackRenderer... renderers) {
    stopLoader();
    source = null;
    MediaCodecVideoTrackRenderer video = null;
    for (TrackRenderer renderer : renderers) {
      // Only the first MediaCodecTrackRenderer's source is loaded, and only the last video
      // renderer gets size reports; the sources of any other renderers are never opened, unlike
      // the library, which drives every renderer it is given.
      if (source == null && renderer instanceof MediaCodecTrackRenderer) {
        source = ((MediaCodecTrackRenderer) renderer).source;
      }
      if (renderer instanceof MediaCodecVideoTrackRenderer) {
        video = (MediaCodecVideoTrackRenderer) renderer;
      }
    }
    basePositionUs = 0;
    pendingSeekUs = -1;
    setState(STATE_PREPARING);
    if (source != null) {
      final SampleSource src = source;
      final MediaCodecVideoTrackRenderer videoRenderer = video;
      loader = new Thread("ExoPlayerStandIn:Loader") {
        @Override
        public void run() {
          load(src, videoRenderer);
        }
      };
      loader.start();
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    int playbackState;
    synchronized (this) {
      if (this.playWhenReady == playWhenReady) {
        return;
      }
      basePositionUs = positionUs();
      this.playWhenReady = playWhenReady;
      restartClock();
      playbackState = state;
    }
    for (Listener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!released) {
          for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
          }
        }
      }
    });
  }

  @Override
  public synchronized boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public synchronized int getPlaybackState() {
    return state;
  }

  @Override
  public synchronized void seekTo(long positionMs) {
    pendingSeekUs = Math.max(0, positionMs) * 1000;
  }

  @Override
  public synchronized void stop() {
    stopLoader();
    setState(STATE_IDLE);
  }

  @Override
  public synchronized void release() {
    stopLoader();
    released = true;
    eventHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    try {
      // The message is handled at once on the caller's thread; the library's sendMessage queues it
      // for the playback thread and returns without waiting.
      target.handleMessage(messageType, message);
    } catch (ExoPlaybackException e) {
      postError(e);
    }
  }

  @Override
  public synchronized long getDuration() {
    long durationUs = source == null ? -1 : source.getDurationUs();
    return durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
  }

  @Override
  public synchronized long getCurrentPosition() {
    return (pendingSeekUs >= 0 ? pendingSeekUs : positionUs()) / 1000;
  }

  private void load(SampleSource src, MediaCodecVideoTrackRenderer videoRenderer) {
    Thread self = Thread.currentThread();
    boolean ended = false;
    boolean rebuffering = false;
    boolean hasData = false;
    MediaFormat shownFormat = null;
    try {
      src.prepare();
      synchronized (this) {
        if (loader != self) {
          return;
        }
        setState(STATE_BUFFERING);
      }
      while (true) {
        long seekUs;
        long positionUs;
        synchronized (this) {
          if (loader != self) {
            return;
          }
          seekUs = pendingSeekUs;
          positionUs = positionUs();
        }
        if (seekUs >= 0) {
          boolean seeked = src.seekTo(seekUs);
          synchronized (this) {
            if (loader != self) {
              return;
            }
            if (pendingSeekUs == seekUs) {
              pendingSeekUs = -1;
            }
            if (seeked) {
              basePositionUs = seekUs;
              restartClock();
              ended = rebuffering = hasData = false;
              setState(STATE_BUFFERING);
            }
          }
          continue;
        }
        long bufferedUs = src.getBufferedPositionUs();
        if (!ended && (bufferedUs < 0 || bufferedUs - positionUs < loadAheadUs)) {
          int read = src.load();
          ended = read < 0;
          hasData |= read > 0;
        } else {
          Thread.sleep(10);
        }
        MediaFormat format = src.getVideoFormat();
        if (format != shownFormat && videoRenderer != null) {
          shownFormat = format;
          videoRenderer.notifyVideoSize(format);
        }
        synchronized (this) {
          if (loader != self) {
            return;
          }
          positionUs = positionUs();
          bufferedUs = src.getBufferedPositionUs();
          if (ended && (bufferedUs < 0 || positionUs >= bufferedUs)) {
            setState(STATE_ENDED);
          } else if (state == STATE_READY) {
            if (bufferedUs >= 0 && positionUs >= bufferedUs) {
              rebuffering = true;
              setState(STATE_BUFFERING);
            }
          } else if (hasData && (ended || bufferedUs < 0
              || bufferedUs - positionUs >= (rebuffering ? minRebufferUs : minBufferUs))) {
            setState(STATE_READY);
          }
        }
      }
    } catch (Exception e) {
      synchronized (this) {
        if (loader == self) {
          loader = null;
          postError(new ExoPlaybackException(e));
          setState(STATE_IDLE);
        }
      }
    } finally {
      src.release();
    }
  }

  private void stopLoader() {
    Thread thread = loader;
    loader = null;
    if (thread != null) {
      thread.interrupt();
      source.release();
    }
  }

  /** Media position: the clock runs while READY and playWhenReady, never past what was read. */
  private long positionUs() {
    long positionUs = basePositionUs;
    if (clockStartMs >= 0) {
      // Elapsed wall-clock time drives the position here; the library takes it from a renderer's
      // media clock when a renderer provides one.
      positionUs += (SystemClock.elapsedRealtime() - clockStartMs) * 1000;
    }
    long bufferedUs = source == null ? -1 : source.getBufferedPositionUs();
    return bufferedUs >= 0 && positionUs > bufferedUs ? bufferedUs : positionUs;
  }

  private void restartClock() {
    clockStartMs = state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
  }

  private void setState(final int newState) {
    if (state == newState) {
      return;
    }
    basePositionUs = positionUs();
    state = newState;
    restartClock();
    final boolean playing = playWhenReady;
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!released) {
          for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playing, newState);
          }
        }
      }
    });
  }

  private void postError(final ExoPlaybackException error) {
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!released) {
          for (Listener listener : listeners) {
            listener.onPlayerError(error);
          }
        }
      }
    });
  }
}
