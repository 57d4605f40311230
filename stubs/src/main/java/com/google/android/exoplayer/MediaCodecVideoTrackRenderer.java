// Stand-in for ExoPlayer r1 (not served here): the video renderer; draws nothing, but reports the
// video size of the stream format to its EventListener on its Handler.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  public interface EventListener {
    void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
        long initializationDurationMs);
    void onDroppedFrames(int count, long elapsed);
    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    void onDrawnToSurface(Surface surface);
  }

  private final Handler eventHandler;
  private final EventListener eventListener;

  public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
      long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    super(source);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  /** Local fork: deinterlacing is a decoder option; the stand-in has no decoder. */
  public void setDeinterlaceEnabled(boolean enabled) {}

  void notifyVideoSize(final MediaFormat format) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onVideoSizeChanged(format.width, format.height,
              format.pixelWidthHeightRatio);
        }
      });
    }
  }
}
