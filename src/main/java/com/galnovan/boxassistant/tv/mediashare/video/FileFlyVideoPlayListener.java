/*
 * Connects the video player controls to FileFlyVideoPlayActivity. Play, pause, seek and stop go
 * either to the local mPlayer or to the box through activity.server, depending on isTvShow.
 * registerListeners first stores the SurfaceView's holder on the activity and registers the
 * activity itself as the surface callback. The seek bar and the transport button coordinate
 * through the activity's handler: MSG_AUTO_HIDE_IN_FIVE_SECOND is posted with a 5000 ms delay
 * after a seek or a return to local play, and it is removed when the bar is grabbed or playback
 * switches to the box. The views come from the holder, so holder.findViews must run first.
 */
package com.galnovan.boxassistant.tv.mediashare.video;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.constants.MediaShareConstants;

public class FileFlyVideoPlayListener implements SurfaceHolder.Callback{
    private FileFlyVideoPlayActivity videoPlayActivity;

    private FileFlyVideoPlayHolder videoPlayHolder;

    Button but;

    public FileFlyVideoPlayListener(FileFlyVideoPlayActivity videoPlayActivity, FileFlyVideoPlayHolder videoPlayHolder) {
        this.videoPlayActivity = videoPlayActivity;
        this.videoPlayHolder = videoPlayHolder;
    }

    public void registerListeners() {
        // The activity, not this listener, is passed to addCallback, so the empty
        // SurfaceHolder.Callback methods below are not attached by this code.
        videoPlayActivity.holder = videoPlayHolder.getSurfaceView().getHolder();
        videoPlayActivity.holder.addCallback(videoPlayActivity);
        videoPlayActivity.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        videoPlayHolder.getPlay_btn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as the music screen's play button: local mode asks
                // mPlayer.isPlaying, and remote mode relies on the activity's isTVPlaying flag.
                // This version never touches isRemotePlay.
                if(!videoPlayActivity.isTvShow) {
                    if(videoPlayActivity.mPlayer.isPlaying()) {
                        videoPlayActivity.localPause();
                    } else {
                        videoPlayActivity.localResume();
                    }
                } else {
                    if(videoPlayActivity.isTVPlaying) {
                        videoPlayActivity.showDialog(MediaShareConstants.GET_PROGRESSBAR);
                        videoPlayActivity.server.avPause();
                    } else {
                        videoPlayActivity.showDialog(MediaShareConstants.GET_PROGRESSBAR);
                        videoPlayActivity.server.avPlay();
                    }
                }
            }
        });

        // The back button and its LinearLayout share one listener, so touching either fades the
        // button and finishes on release.
        videoPlayHolder.getVideo_btn_play_back().setOnTouchListener(backTouchListener);

        videoPlayHolder.getVideo_btn_play_back_1().setOnTouchListener(backTouchListener);

        videoPlayHolder.getPrevious_btn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -1 selects the previous item and +1 selects the next.
                videoPlayActivity.moveToNextOrPrevious(-1);
            }
        });

        videoPlayHolder.getNext_btn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoPlayActivity.moveToNextOrPrevious(1);
            }
        });

        videoPlayHolder.getTransport_btn().setOnTouchListener(transportTouchListener);
        videoPlayHolder.getTransport_btn_back().setOnTouchListener(transportTouchListener);

        videoPlayHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


                if(videoPlayActivity.isTvShow) {
                    videoPlayActivity.showDialog(MediaShareConstants.GET_PROGRESSBAR);

                    // A drop at 0 is sent to the box as 1000, and any other value is sent
                    // unchanged. For example, dragging to the start calls server.seek(1000), and
                    // dragging to 45000 calls server.seek(45000). Local playback seeks to 0 as it
                    // is.
                    if (seekBar.getProgress() == 0) {
                        videoPlayActivity.server.seek(1000);
                    } else {
                        videoPlayActivity.server.seek(seekBar.getProgress());
                    }
                } else {
                    videoPlayActivity.mPlayer.seekTo(seekBar.getProgress());
                }
                // Posts MSG_AUTO_HIDE_IN_FIVE_SECOND after 5000 ms. onStartTrackingTouch removes it, so grabbing
                // the bar again cancels the pending one.
                videoPlayActivity.handler.sendEmptyMessageDelayed(FileFlyVideoPlayActivity.MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Grabbing the bar shows the control layout, the name and the title bar. It also
                // removes any pending hide message so these stay visible while dragging.
                videoPlayActivity.layout.setVisibility(View.VISIBLE);
                videoPlayHolder.getVideoName().setVisibility(View.VISIBLE);
                videoPlayHolder.getVideoTitleBar().setVisibility(View.VISIBLE);
                videoPlayActivity.handler.removeMessages(FileFlyVideoPlayActivity.MSG_AUTO_HIDE_IN_FIVE_SECOND);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Progress is divided by 1000 before formatTime, so it is treated as milliseconds
                // and formatTime receives whole seconds: 65432 becomes 65. fromUser is not
                // checked, so changes made in code update the label as well.
                videoPlayHolder.getCurrentDuration().setText(videoPlayActivity.formatTime(videoPlayHolder.getSeekBar().getProgress()/1000));
            }
        });

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Pressing dims the transport button's background to alpha 127, about half of full, and
     * releasing restores 255 and switches the play target. Returning true consumes every event, so
     * these views get no click callbacks.
     */
    public View.OnTouchListener transportTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                videoPlayHolder.getTransport_btn().getBackground().setAlpha(127);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                videoPlayHolder.getTransport_btn().getBackground().setAlpha(255);

                // Moving from the box back to the phone: local play starts, the controls are
                // hidden, and the static isHidden flag is set. avStop then runs on a new thread,
                // so this handler returns without waiting for it.
                if(videoPlayActivity.isTvShow) {

                    // play in the local player on the phone.
                    videoPlayActivity.localPlay();

                    videoPlayActivity.inVisible();

                    // used for video state is hidden
                    FileFlyVideoPlayActivity.isHidden = true;

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            ALog.i("HttpServer","++++++++++++++++++");
                            videoPlayActivity.server.avStop();
                            // Posted from the worker thread only after avStop returns, so the hide
                            // delay counts from the end of the stop request.
                            videoPlayActivity.handler.sendEmptyMessageDelayed(FileFlyVideoPlayActivity.MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
                        }
                    });
                    thread.start();
                } else {

                    ALog.i("xxy", "fileflyVideoListener-----:" + videoPlayActivity.isTvShow);
                    // isTvShow is set before fileFly runs. Pending MSG_AUTO_HIDE_IN_FIVE_SECOND messages are removed so an
                    // earlier one does not arrive after the switch.
                    videoPlayActivity.isTvShow = true;
                    FileFlyVideoPlayActivity.isHidden = false;
                    videoPlayActivity.handler.removeMessages(FileFlyVideoPlayActivity.MSG_AUTO_HIDE_IN_FIVE_SECOND);

                    // The local player is stopped before reset and fileFly, so the phone and the
                    // box do not both play.
                    videoPlayActivity.mPlayer.stop();

                    videoPlayHolder.getSeekBar().setVisibility(View.VISIBLE);
                    videoPlayActivity.reset();

                    // video play remote.
                    videoPlayActivity.fileFly();

                    videoPlayActivity.translateButtonStatusAfterPress(false);
                    videoPlayActivity.noticeText.setVisibility(View.INVISIBLE);

                    // A second call, made with !isTvShow. isTvShow was set true above, so unless
                    // reset or fileFly change it, this passes false again.
                    videoPlayActivity.translateButtonStatusAfterPress(!videoPlayActivity.isTvShow);
                    ALog.i("xxy", "fileflyVideoListener-----:" + videoPlayActivity.isTvShow);
                    videoPlayActivity.visible();
                }
            }
            return true;
        }
    };

    public View.OnTouchListener backTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Gives the same press feedback as transportTouchListener. Alpha is always changed on the button,
            // even when the touch lands on its layout, and finish runs on ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                videoPlayHolder.getVideo_btn_play_back().getBackground().setAlpha(127);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                videoPlayHolder.getVideo_btn_play_back().getBackground().setAlpha(255);
                // finish runs only on ACTION_UP, so a press alone never closes the screen.
                videoPlayActivity.finish();
            }
            return true;
        }
    };
}
