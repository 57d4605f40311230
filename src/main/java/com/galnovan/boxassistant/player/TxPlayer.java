package com.galnovan.boxassistant.player;

import android.os.Build;
import android.view.SurfaceHolder;

import com.galnovan.boxassistant.SaveInstance;

/**
 * Common surface over the two player implementations; Factory decides which one a caller gets, so
 * callers should depend only on this interface.
 */
public interface TxPlayer {
    /**
     * Player IDs stored under PREFERED_PLAYER; any other stored value makes createPlayer fall back
     * to the FFmpeg player.
     */
    public static final int PLAYER_TXFFMPEG = 1;
    public static final int PLAYER_TXEXOPLAYER = 2;

    /**
     * SaveInstance key for the user's chosen player; read by createPlayer and
     * getPreferencedPlayer.
     */
    public static final String PREFERED_PLAYER = "prefered_player";

    /**
     * Values for the what argument of OnInfoListener.onInfo, marking the start and end of a
     * buffering stall.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public static interface OnBufferingUpdateListener {
        /**
         * Called to update the buffering status of a media stream.
         *
         * @param mp
         *            the player the update pertains to
         * @param percent
         *            the buffered percentage
         */
        void onBufferingUpdate(TxPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked when playback of a media
     * source has completed.
     */
    public static interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during
         * playback.
         *
         * @param mp
         *            the player that reached the end of the file
         */
        void onCompletion(TxPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked when there has been an
     * error.
     */
    public static interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp
         *            the player the error pertains to
         * @param what
         *            the type of error that has occurred
         * @param extra
         *            an extra code, specific to the error
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(TxPlayer mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some info
     * and/or warning about the media or its playback.
     */
    public static interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp
         *            the player the info pertains to.
         * @param what
         *            the type of info or warning, e.g.
         *            MEDIA_INFO_BUFFERING_START or MEDIA_INFO_BUFFERING_END
         * @param extra
         *            an extra code, specific to the info
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(TxPlayer mp, int what, int extra);
    }

    /**
     * Interface definition for a callback to be invoked when the media source
     * is ready for playback.
     */
    public static interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp
         *            the player that is ready for playback
         */
        void onPrepared(TxPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked indicating the
     * completion of a seek operation.
     */
    public static interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp
         *            the player that issued the seek operation
         */
        void onSeekComplete(TxPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked when the video size is
     * first known or updated
     */
    public static interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size.
         *
         * @param mp
         *            the player associated with this callback
         * @param width
         *            the width of the video
         * @param height
         *            the height of the video
         */

        void onVideoSizeChanged(TxPlayer mp, int width, int height,
                                int widthSpec, int heightSpec);
    }

    long getDuration();

    void start();

    void stop();

    void pause();

    void seekTo(long position);

    long getCurrentPosition();
    public void setDisplay(SurfaceHolder sh);
    public void setDataSource(String path);
    public int getVideoWidth();
    public int getVideoHeight();
    public void reset();
    public void release();
    public boolean isPlaying();

    boolean isCanCache();

    void setScreenOnWhilePlaying(boolean screenOn);

    void setPlayWhenReady(boolean b);

    /**
     * Static holder for player creation and the stored preference; it cannot be instantiated.
     */
    public final static class Factory {

        private Factory() {
            // can't create
        }

        /**
         * Builds a player wired to the given listeners. minBufferMs and minRebufferMs only reach
         * the ExoPlayer path.
         */
        public static TxPlayer createPlayer(OnBufferingUpdateListener bufUpdater, OnCompletionListener completer,
                                            OnErrorListener errorer, OnInfoListener infoer, OnPreparedListener preparer,
                                            OnSeekCompleteListener seeker, OnVideoSizeChangedListener vsizechanger, int minBufferMs, int minRebufferMs) {

            // Below Jelly Bean the stored preference is ignored and FFmpeg is always chosen.
            // Otherwise the stored value is used, defaulting to ExoPlayer when nothing is saved.
            int ptype =  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    TxPlayer.PLAYER_TXFFMPEG :
                    SaveInstance.getInstance().getInt(PREFERED_PLAYER, TxPlayer.PLAYER_TXEXOPLAYER);

            // Only an exact match picks ExoPlayer; every other value, including unknown ints,
            // falls through to FFmpeg.
            if (ptype == TxPlayer.PLAYER_TXEXOPLAYER)
                return TXEXO.create(bufUpdater,completer,errorer,infoer,preparer,seeker,vsizechanger,minBufferMs,minRebufferMs);

            return TXFFMPEG.create(bufUpdater,completer,errorer,infoer,preparer,seeker,vsizechanger);
        }

        /**
         * Returns the stored value, not the effective choice: below Jelly Bean this can report
         * ExoPlayer while createPlayer still builds FFmpeg.
         */
        public static int getPreferencedPlayer() {
            return SaveInstance.getInstance().getInt(PREFERED_PLAYER, TxPlayer.PLAYER_TXEXOPLAYER);
        }

        /**
         * The value is stored unchecked and only affects players created afterwards.
         */
        public static void setPreferencedPlayer(int player) {
            SaveInstance.getInstance().putInt(PREFERED_PLAYER,player);
        }
    }
}
