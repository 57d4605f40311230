/*
 * Plays one video from a list of MediaStore video IDs, either on this device through a MediaPlayer
 * drawn on a SurfaceView or on a remote renderer through MediaShareServer. The intent supplies the
 * IDs, the start position and whether playback starts on the remote side. Each ID is resolved into
 * a VideoModel that both playback paths read. Replies from the server arrive as messages on one
 * handler, while a second handler drives progress polling and advancing to the next item. Touch
 * drags seek or change volume, a sideways shake of the accelerometer skips items while casting,
 * and the currentDuration field carries the playback position between the local and remote paths.
 */
package com.galnovan.boxassistant.tv.mediashare.video;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.db.VideoDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.VideoModel;
import com.galnovan.widget.MyDialogFragment;
import com.galnovan.boxassistant.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Screen that owns the local player, the gesture and sensor input, and the remote-playback state
 * machine. The isTvShow flag picks which path a command takes, and localPlay switches it back to
 * false.
 */
@TargetApi(3)
public class FileFlyVideoPlayActivity extends RootActivity implements OnCompletionListener,OnSeekCompleteListener,
                      OnVideoSizeChangedListener,SurfaceHolder.Callback,OnErrorListener{
    /**
     * Holder for the views this class reads and updates, such as seek bar, time labels, title,
     * buttons and surface.
     */
    private FileFlyVideoPlayHolder videoPlayHolder;
    /**
     * True while playback is directed at the remote renderer. Set from the "isTvShow" intent extra
     * and cleared by localPlay.
     */
    public boolean isTvShow=false;

    /**
     * Surface holder of the video view. localPlay attaches it again when a released player has to
     * be recreated.
     */
    public SurfaceHolder holder;
    /**
     * Message codes for the local handler. The delays that go with them are passed separately, as
     * literal 5000 ms values.
     */
    public static final int MSG_AUTO_HIDE_IN_FIVE_SECOND = 5000;
    public static final int MSG_VIDEO_PROGRESS = 81600;
    public static final int MSG_SHOW_VOLUME = 81601;

    /**
     * Local player. It is released and set to null when the remote position nears the end, and
     * localPlay recreates it on demand.
     */
    public MediaPlayer mPlayer;
    /**
     * Blocks further shake gestures after one has fired. It is cleared only when a remote play
     * result with arg1 SUCCESS arrives, so one shake changes at most one video per remote play.
     */
    private boolean isThrowEventTrigger = false;
    //动作监听器
    private SensorManager sensorMgr;
    /**
     * Model of the item at filePosition. getSingleModel replaces it only when the MediaStore query
     * returns a row.
     */
    public VideoModel currentVideoFile;
    /**
     * Static flag, so it is shared by every instance. It is true when no gesture is in progress
     * and the controls may auto-hide.
     */
    public static boolean isHidden = true;

    /**
     * isVoice and isprogress lock a drag to one axis. Whichever axis passes its threshold first
     * clears the other flag until endGesture restores both.
     */
    private boolean isVoice = true;
    private boolean isprogress = true;
    public TextView noticeText;
    private float sensorX = 0.0f;
    private int noticeVolume = 0;
    private MyDialogFragment mDialogFragment;

    private PowerManager.WakeLock wl;


    /**
     * True once the remote side has confirmed playback. Position replies update the UI only while
     * this and isTvShow are set.
     */
    public boolean isTVPlaying = false;
    /**
     * currentVoice and currentProgress use -1 to mean "not captured yet". A drag captures the
     * starting volume or progress once and then adds offsets to that fixed base.
     */
    private int currentVoice = -1;
    private int currentProgress = -1;
    private String toastNotice;
    private int maxProgress;
    private GestureDetector detector;
    private int mMaxVolume;
    public RelativeLayout layout;


    public AudioManager mAudioManager;


    private SurfaceView surfaceView;

    public MediaShareServer server;

    WindowManager wm;
    /**
     * ids lists the MediaStore video IDs, and filePosition indexes into it. moveToNextOrPrevious
     * wraps the index around the ends of the list.
     */
    private int[] ids;
    private int filePosition=0;

    private int vWidth,vHeight;
    private int videowidth=0,videoheight=0;


    /**
     * Durations in milliseconds. currentDuration is the last known position and is handed to the
     * other path when playback switches between remote and local.
     */
    private int totalDuration = 0;
    private int currentDuration = 0;

    /**
     * Gates the repeating position poll in myUIHandler. Each position reply sets it to true.
     */
    private boolean isGetPositioinSuccess = true;
    /**
     * Builds the controller overlay, connects the server replies to handler, reads the intent and
     * resolves the first item. If that item cannot be found, the activity finishes before any
     * player or sensor is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view;
        setContentView(R.layout.video_player);
        Utils.muteAudioFocus(this,true);

        final LayoutInflater inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.controller_bar, null);
        layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layout.addView(view, layoutParams);
        detector = new GestureDetector(FileFlyVideoPlayActivity.this,new Myguesture());
        // The controller bar goes into its own RelativeLayout on top of the content, so the
        // handler can hide the whole bar with a single visibility change.
        addContentView(layout, layoutParams);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        videoPlayHolder = new FileFlyVideoPlayHolder(FileFlyVideoPlayActivity.this);
        videoPlayHolder.findViews();
        holder = videoPlayHolder.getSurfaceView().getHolder();
        server = MediaShareServer.getInstance();
        // Server replies such as AV_PLAY, AV_STOP and position info are delivered to handler from
        // here on.
        server.setHandler(handler);
        Intent intent = getIntent();

        FileFlyVideoPlayListener videoPlayListener= new FileFlyVideoPlayListener(this,videoPlayHolder);
        videoPlayListener.registerListeners();

        noticeText = (TextView)this.findViewById(R.id.video_notice_time);
        noticeText.setVisibility(View.INVISIBLE);
        if(intent.getIntArrayExtra("_ids")!=null){
            ids = intent.getIntArrayExtra("_ids");
            filePosition = intent.getIntExtra("position", 0);
        }
        isTvShow = intent.getBooleanExtra("isTvShow", false);

        // When the activity starts in remote mode, it starts polling for position at once instead
        // of waiting for a play reply.
        if (isTvShow) {
            isTVPlaying = true;
            // request position info
            myUIHandler.sendEmptyMessage(MediaShareConstants.FILE_FLY_SEEK);

        }
        // The thread only posts a delayed message. Because handler was created on the main thread,
        // the auto-hide still runs on the UI thread after 5 seconds.
        Thread thread = new Thread(){
            public void run() {
                try {
                    if (!isTvShow) {
                        handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        translateButtonStatusAfterPress(!isTvShow);

        int count = ids.length;
        // Clamps the start index into range. With 5 IDs, a position of 7 becomes 4 and a position
        // of -3 becomes 0.
        if(filePosition<=-1) {
            filePosition=0;
        }else if(count>0&&filePosition>=count) {
            filePosition=ids.length-1;
        }
        videoPlayHolder.getSurfaceView().getLayoutParams();
        getSingleModel(filePosition);
        if(currentVideoFile==null){
            finish();
            return;
        }
        if(currentVideoFile!=null){
            videoheight = currentVideoFile.getHeight();
            videowidth = currentVideoFile.getWidth();
            ALog.i("xxy","videoheight:"+videoheight+"videowidth:"+videowidth);
        }

        initSensorMg();
        createMediaPlayer();
        if (currentVideoFile != null) {
            videoPlayHolder.getVideoName().setText(currentVideoFile.getVideoTitle());
        }

        // A screen-dim wake lock keeps the display on during playback. It is released in
        // onDestroy.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
        wl.acquire();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * The gesture detector gets each event first. On finger lift, the controls either hide at once
     * (if visible and no gesture is in progress) or are shown, and endGesture then restarts the
     * 5-second hide timer.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if(detector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                Message vMessage = new Message();
                vMessage.what = MSG_AUTO_HIDE_IN_FIVE_SECOND;
                if (videoPlayHolder.getVideoName().getVisibility() == View.VISIBLE && isHidden){
                    handler.sendMessage(vMessage);
                }else{
                    videoPlayHolder.getVideoName().setVisibility(View.VISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    videoPlayHolder.getVideoTitleBar().setVisibility(View.VISIBLE);
                }
                endGesture();
                break;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Turns drags into seeks (horizontal) or volume changes (vertical). The window size is read
     * once, when the listener is created with the activity.
     */
    private class Myguesture extends GestureDetector.SimpleOnGestureListener {
        Display disp = getWindowManager().getDefaultDisplay();
        int windowWidth = disp.getWidth();
        int windowHeight = disp.getHeight();
        /**
         * The distance is measured from the down event, not from the previous scroll step. Each
         * step therefore recomputes the absolute change from the base captured at the start of the
         * drag.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
            maxProgress = videoPlayHolder.getSeekBar().getMax();
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float mOldX = e1.getX(), mOldY = e1.getY();
            float x = e2.getRawX();
            float y = e2.getRawY();
            Log.e("getAndSetVolume", "onScroll mOldY:" + mOldY + "--y:" + y);
            // A horizontal seek needs more than 80 px of travel. Smaller movements are ignored so
            // that a tap or vertical drag does not seek.
            if (e2.getRawX() - mOldX > 80 || e2.getRawX() - mOldX < -80) {
                if (isprogress) {
                    isVoice = false;
                    isHidden = false;

                    if (currentProgress == -1){
                        currentProgress = videoPlayHolder.getSeekBar().getProgress();
                    }
                    // A full-width drag moves half the seek bar's range. For example, on a 1080 px
                    // screen with a 600000 ms max, a 216 px drag adds 0.2 × 300000 = 60000 ms to
                    // the captured progress. Only the upper bound is clamped here.
                    int index = (int) ((x - mOldX) / windowWidth * (0.5 * maxProgress)) + currentProgress;
                    if (index > maxProgress) {
                        index = maxProgress;
                    }
                    videoPlayHolder.getSeekBar().setProgress(index);
                    Message videoMessage = new Message();
                    videoMessage.what = MSG_VIDEO_PROGRESS;
                    toastNotice = formatTimeVideo(videoPlayHolder.getSeekBar().getProgress());
                    if (!isTvShow){
                        handler.sendMessage(videoMessage);
                    }
                    if(isTvShow) {
                        // In remote mode, progress 0 is sent as a seek to 1000 ms instead of 0.
                        if (videoPlayHolder.getSeekBar().getProgress() == 0) {
                            server.seek(1000);
                        } else {
                            server.seek(videoPlayHolder.getSeekBar().getProgress());
                        }
                    }else{
                        Message videoMessage2 = new Message();
                        videoMessage2.what = MSG_VIDEO_PROGRESS;
                        toastNotice = formatTimeVideo(videoPlayHolder.getSeekBar().getProgress());
                        mPlayer.seekTo(videoPlayHolder.getSeekBar().getProgress());
                        if (!isTvShow){
                            handler.sendMessage(videoMessage2);
                        }
                    }
                }
            }
            // A vertical drag needs more than 20 px. Volume changes only in local mode, and in
            // remote mode the drag still locks out seeking.
            if (y - mOldY > 20 || y - mOldY < -20) {
                if (isVoice) {
                    isprogress = false;
                    isHidden = false;
                    if (!isTvShow){
                        // Upward movement gives a positive fraction of the window height, so
                        // dragging up raises the volume.
                        onVolumeSlide((mOldY - y) / windowHeight);
                        noticeVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (!isTvShow) {
                            handler.sendEmptyMessage(MSG_SHOW_VOLUME);
                        }
                    }

                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
    /**
     * Ends a gesture by clearing the captured bases and reopening both axes. isHidden becomes true
     * again so the next auto-hide message can hide the controls.
     */
    private void endGesture() {
        currentProgress = -1;
        currentVoice = -1;
        isVoice = true;
        isHidden = true;
        isprogress = true;
        if (!isTvShow) {
            handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
        }

    }

    /**
     * Adds percent of the maximum stream volume to the volume captured at drag start. For example,
     * with max 15, current 5 and percent 0.2, the result is 5 + 3 = 8. Values above the maximum
     * are clamped, and setStreamVolume is called with no UI flags.
     */
    private void onVolumeSlide(float percent) {
        if (currentVoice == -1) {
            currentVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVoice < 0) {
                currentVoice = 0;
            }
        }
        int index = (int)( mMaxVolume * percent) + currentVoice;
        if (index > mMaxVolume)
            index = mMaxVolume;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        ALog.i("xxy","voice:"+ index);
    }
    /**
     * Looks up one video by _ID in external MediaStore storage, requesting all columns. It fills a
     * new VideoModel and stores it in currentVideoFile only when a row exists.
     */
    private void getSingleModel(int position){
        VideoModel videoModel = new VideoModel();
        String selection = MediaStore.Video.Media._ID + "=?";
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection,
                new String[] { "" + ids[position] }, null);
        // With no row, the cursor is closed and currentVideoFile keeps its previous value.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
        } else if (cursor != null) {
            videoModel.setVideoId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
            videoModel.setVideoPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            videoModel.setVideoName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            videoModel.setVideoSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
            videoModel.setVideoType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
            videoModel.setVideoTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
            videoModel.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            int orientation = 0;
            // The orientation and resolution columns are optional. getColumnIndex returns -1 when
            // a column is absent, and the defaults (orientation 0, no size) apply.
            if (-1 != cursor.getColumnIndex(MediaStore.Video.Media.ORIENTATION)) {
                orientation = cursor
                        .getInt(cursor
                                .getColumnIndex(MediaStore.Video.Media.ORIENTATION));
            }
            if (-1 != cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)) {
                String resolution = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                if (resolution != null) {
                    String[] resolutions = resolution.split("x");
                    if (resolutions.length == 2) {
                        // RESOLUTION is "WxH". A quarter-turn orientation swaps the two parts, so
                        // "1920x1080" at 90 degrees gives width 1080 and height 1920.
                        if (orientation % 180 == 0) {
                            videoModel.setWidth(Integer.parseInt(resolutions[0]));
                            videoModel.setHeight(Integer.parseInt(resolutions[1]));
                        }else {
                            videoModel.setWidth(Integer.parseInt(resolutions[1]));
                            videoModel.setHeight(Integer.parseInt(resolutions[0]));
                        }
                    }
                }
            }
            currentVideoFile=videoModel;
            cursor.close();
        }
    }


    /**
     * Shows the casting overlay with a white background and refreshes the title. inVisible
     * reverses the visibility and makes the background transparent.
     */
    void visible() {
        videoPlayHolder.getConnect_layout().setBackgroundColor(Color.WHITE);
        videoPlayHolder.getConnect_layout().setVisibility(View.VISIBLE);
        videoPlayHolder.getIcon_status_dlna().setVisibility(View.VISIBLE);
        videoPlayHolder.getChuanping_string().setVisibility(View.VISIBLE);
        setMediaInfoText();
    }
    public void inVisible() {
        videoPlayHolder.getConnect_layout().setBackgroundColor(Color.TRANSPARENT);
        videoPlayHolder.getConnect_layout().setVisibility(View.INVISIBLE);
        videoPlayHolder.getIcon_status_dlna().setVisibility(View.INVISIBLE);
        videoPlayHolder.getChuanping_string().setVisibility(View.INVISIBLE);
    }
    /**
     * Handles replies from MediaShareServer and the local UI messages. Messages that arrive while
     * the activity is finishing are dropped, so no view is touched during teardown.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (isFinishing()) {
                return;
            }
            // remote play result
            if (msg.what == MediaShareConstants.AV_PLAY){
                // A successful remote play dismisses the progress dialog, allows the next shake
                // and starts position polling. It then seeks the remote side to currentDuration,
                // so playback continues from the last local position.
                if (msg.arg1 == MediaShareConstants.SUCCESS){
                    dismissProcessBarWithExceotionCatch();
                    isThrowEventTrigger = false;
                    ALog.i("AV_PLAY SUCCESS");
                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
                    isTVPlaying=true;
                    myUIHandler.sendEmptyMessage(MediaShareConstants.FILE_FLY_SEEK);
                    server.seek(currentDuration);


                }else if (msg.arg1 == MediaShareConstants.FINISHED) {
                    // When the remote item finishes, MSG_PLAY_NEXT is posted after DELAY_TIME.
                    // Stop replies remove any pending one.
                    myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.MSG_PLAY_NEXT,MediaShareConstants.DELAY_TIME);



                }else {
                    // Any other play result falls back to local playback of the same item, and
                    // localPlay clears isTvShow.
                    Log.e("videoFly", "AV_PLAY FAIL");
                    dismissProcessBarWithExceotionCatch();
                    sendToastInfo(R.string.remote_play_failed);
                    localPlay();
                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
                    isTVPlaying=false;
                }
            // remote pause result
            }else if (msg.what == MediaShareConstants.AV_PAUSE){
                if (msg.arg1 == MediaShareConstants.SUCCESS){
                    dismissProcessBarWithExceotionCatch();
                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.bg_change_image_play_buttom);
                    isTVPlaying=false;
                    Log.e("videoFly", "AV_PAUSE SUCCESS");
                }else{
                    Log.e("videoFly", "AV_PAUSE FAIL");

                }
            // remote stop result
            }else if (msg.what == MediaShareConstants.AV_STOP){
                // A pending auto-advance is cancelled first, so a stop reply cannot be followed by
                // a skip to the next item.
                myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
                if (msg.arg1 == MediaShareConstants.SUCCESS){
                    dismissProcessBarWithExceotionCatch();
                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
                    isTVPlaying=false;
                    Log.e("videoFly","AV_STOP SUCCESS");

                    // Stop success and stop failure take the same steps: play locally, seek to the
                    // last remote position and stop position polling.
                    localPlay();
                    setPlayPosition();
                    myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);

                }else if (msg.arg1 == MediaShareConstants.FAILED){
                    dismissProcessBarWithExceotionCatch();
                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
                    isTVPlaying=false;
                    Log.e("videoFly","AV_STOP SUCCESS");

                    localPlay();
                    setPlayPosition();
                    myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);

                }else if (msg.arg1 == MediaShareConstants.EDGE_OUT){
                    // The edge-out case also returns to local play at the last position, but it
                    // shows its own toast and leaves the position poll scheduled.
                    dismissProcessBarWithExceotionCatch();
                    ALog.i("receive edge out message ");
                    sendToastInfo(R.string.stop_by_edge_out);
                    localPlay();

                    videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
                    isTVPlaying=false;
                    setPlayPosition();
                }
            // remote position info result
            }else if(msg.what == 268435461){
                dismissProcessBarWithExceotionCatch();
                isGetPositioinSuccess = true;
                if(isTvShow && isTVPlaying){
                    // The total is updated only when it is positive and differs from the stored
                    // value. The seek bar max stays in milliseconds, while the label shows
                    // seconds.
                    if ((msg.arg1 > 0) && !(totalDuration == msg.arg1)){
                        if (totalDuration == 0 ||
                                (totalDuration != 0 && Math.abs(totalDuration - msg.arg1)> 0)){
                            totalDuration = msg.arg1;
                            videoPlayHolder.getSeekBar().setMax(totalDuration);
                            videoPlayHolder.getTotalDuration().setText(""+formatTime(totalDuration/1000));
                        }
                    }
                    if (msg.arg2 > 0){
                        currentDuration = msg.arg2;
                        videoPlayHolder.getSeekBar().setProgress(msg.arg2);
                        videoPlayHolder.getCurrentDuration().setText(formatTime(currentDuration/1000));
                        // Within 2000 ms of the end, the local player is released and the UI
                        // reset. Polling stops, and the FINISHED play result is left to advance to
                        // the next item.
                        if ((totalDuration > 0 && Math.abs(totalDuration-currentDuration)<=2000)&&isTvShow){
                            if (mPlayer != null) {
                                mPlayer.reset();
                                mPlayer.release();
                                mPlayer = null;
                            }
                            myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
                            reset();
                        }
                    }
                }else{
                    myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
                }
            }else if (msg.what==MSG_AUTO_HIDE_IN_FIVE_SECOND) {
                if (!isTvShow) {
                    if (isHidden) {
                        videoPlayHolder.getVideoName().setVisibility(View.INVISIBLE);
                        layout.setVisibility(View.GONE);
                        videoPlayHolder.getVideoTitleBar().setVisibility(View.INVISIBLE);
                        handler.removeMessages(MSG_AUTO_HIDE_IN_FIVE_SECOND);
                    }
                }
                noticeText.setVisibility(View.INVISIBLE);
            } else if (msg.what==MSG_VIDEO_PROGRESS) {
                // Shows the seek time in a notice 30% of the screen wide (324 px on a 1080 px
                // screen) and restarts the hide timer.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                noticeText.setVisibility(View.VISIBLE);
                noticeText.setText(toastNotice);
                noticeText.setWidth((int) (screenWidth * 0.3));
                videoPlayHolder.getCurrentDuration().setText(toastNotice);
                handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
            } else if (msg.what==MSG_SHOW_VOLUME) {
                noticeText.setVisibility(View.VISIBLE);
                // Volume notice with a fixed 48 px width, showing the stream volume read after the
                // change.
                noticeText.setWidth(48);
                noticeText.setText(noticeVolume+"");
                handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_IN_FIVE_SECOND, 5000);
            }
        };
    };


    /**
     * Timer handler for auto-advance, the local progress tick and the remote position poll.
     */
    private  Handler myUIHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
           switch(msg.what) {
               // move on to the next video
               case MediaShareConstants.MSG_PLAY_NEXT:
                   moveToNextOrPrevious(1);
                   break;
               // update local playback progress
               case MediaShareConstants.LOCAL_SEEK:
                   // Reads the local position into currentDuration. The tick reschedules itself
                   // every 1000 ms only while the player is playing, so pausing ends the loop and
                   // localResume or onPrepared start it again.
                   if (mPlayer != null) {
                       currentDuration = mPlayer.getCurrentPosition();
                       videoPlayHolder.getSeekBar().setProgress(currentDuration);
                       if (mPlayer.isPlaying()) {
                           videoPlayHolder.getCurrentDuration().setText(
                                   formatTime(currentDuration / 1000));
                           myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.LOCAL_SEEK, 1000);
                       }
                   }
                   break;
               // poll remote position info
               case MediaShareConstants.FILE_FLY_SEEK:
                   // Removing pending copies before rescheduling keeps a single poll loop, even
                   // when this message is sent from several places. Outside that case, one request
                   // is sent and nothing is rescheduled.
                   if (isTvShow && isGetPositioinSuccess) {
                       server.getPositionInfo();
                       myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
                       myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.FILE_FLY_SEEK, MediaShareConstants.SEEK_GAP);
                   } else {
                       server.getPositionInfo();
                   }
                   break;


           }
        }
    };

    /**
     * Releases the local player, the sensor listener, both timers, the remote session (only in
     * remote mode) and the wake lock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.muteAudioFocus(this,false);
        if (mPlayer!=null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (sensorListener != null) {
            sensorMgr.unregisterListener(sensorListener);
        }
        myUIHandler.removeMessages(MediaShareConstants.LOCAL_SEEK);
        myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
        if(server!=null&&isTvShow){
            server.avStop();
        }
        if (wl != null)
            wl.release();
    }
    /**
     * Returns null, so no dialog is created through the activity's managed-dialog path.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }
    /**
     * Back finishes the screen. In remote mode the volume keys are forwarded as remote key presses
     * and consumed. In local mode they return false, so the system changes the device volume.
     * Every other key is consumed.
     */
    public boolean onKeyDown(int keyCode , KeyEvent event){
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (isTvShow) {
                    LiveKeyHandler.getInstance().keyPress("volume_up");
                    return true;
                }else{
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isTvShow) {
                    LiveKeyHandler.getInstance().keyPress("volume_down");
                    return true;
                }else{
                    return false;
                }

        }
        return true;
    }


    /**
     * Picks the transport button drawable: "translating" when true, "stopped" when false. Callers
     * pass !isTvShow.
     */
    public void translateButtonStatusAfterPress(boolean isClickedTranslate) {
        if(isClickedTranslate){
            videoPlayHolder.getTransport_btn().setBackgroundResource(R.drawable.bg_change_translating);
        }else{
            videoPlayHolder.getTransport_btn().setBackgroundResource(R.drawable.bg_change_stopped_translating);
        }
    }

    public void sendToastInfo(int idString) {
        Toast.makeText(this, idString,Toast.LENGTH_SHORT).show();
    }
    /**
     * 初始化动作监听器
     */
    private void initSensorMg() {
        // Registers the shake listener at game rate when an accelerometer exists. Otherwise a
        // toast reports that the feature is unsupported.
        sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorMgr
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null)
            sensorMgr.registerListener(sensorListener, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        else {
            sendToastInfo(R.string.sensor_mode_not_supported);
        }
    }



    /**
     * Reads only the x axis. A value above 19 or below -19 counts as a sideways throw, moving
     * forward or back one item in remote mode. In local mode it only shows a toast asking the user
     * to start casting first.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isThrowEventTrigger) {
                sensorX = event.values[0];
                if (sensorX > 19) {
                    if (isTvShow){
                        isThrowEventTrigger = true;
                        moveToNextOrPrevious(1);
                    }else{
                        sendToastInfo(R.string.press_translate_bt_first);
                    }
                } else if (sensorX < -19) {
                    if (isTvShow){
                        isThrowEventTrigger = true;
                        moveToNextOrPrevious(-1);
                    }else{
                        sendToastInfo(R.string.press_translate_bt_first);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    /**
     * Returns the play button, time label and seek bar to their start state. It does not touch the
     * player or currentDuration.
     */
    public void reset(){

         videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
         videoPlayHolder.getCurrentDuration().setText(formatTime(0));
         videoPlayHolder.getSeekBar().setProgress(0);

    }
    /**
     * The dialog is shown only while the activity is not finishing, since showing a fragment
     * during teardown would act on a closing activity.
     */
    private void showProgressDialog() {
        if (!isFinishing()){
            mDialogFragment = new MyDialogFragment();
            mDialogFragment.show(getFragmentManager(), "progressDialog");
        }

    }

    private void dismissProgressDialog() {
        if (mDialogFragment != null && !isFinishing()) {
            mDialogFragment.dismiss();
        }
    }

    /**
     * Starts remote playback of currentVideoFile. Position polling stops until the AV_PLAY reply
     * restarts it, and the progress dialog stays up until some reply dismisses it.
     */
    public void fileFly() {
        myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
        showProgressDialog();

        if (server != null) {
            server.setAvPlayUrlAndData(currentVideoFile.getVideoPath(), "video/*",currentVideoFile.getVideoTitle());
        }else{
            sendToastInfo(R.string.no_connection);
        }
    }
    /**
     * Dismisses the progress dialog, ignoring any exception from the dismiss.
     */
    private void executeWhenDeviceDismiss() {
        dismissProcessBarWithExceotionCatch();
    }
    /**
     * Steps the list by step (1 or -1) and plays the new item on whichever side is active. The
     * position is cleared to 0 first, so the new item starts from the beginning.
     */
    public void moveToNextOrPrevious(int step) {
        isTVPlaying=false;
        currentDuration = 0;
        reset();
        if (ids.length == 0) {
            return;
        }
        // Wraps around both ends. With 5 IDs, 4 + 1 gives 0 and shows a last-item toast, and 0 - 1
        // gives 4.
        filePosition += step;
        if (filePosition<=-1) {
            filePosition = ids.length-1;
        }else if(filePosition>=ids.length) {
            filePosition = 0;
            sendToastInfo(R.string.last_media);
        }
        getSingleModel(filePosition);
        setMediaInfoText();

        if (isTvShow) {
            fileFly();
        } else {
            mPlayer.reset();
            localPlay();

        }
    }
    /**
     * Finishing in onStop means the screen does not stay alive in the background. onDestroy then
     * releases the player, the sensor and the remote session.
     */
    protected void onStop() {
        super.onStop();
        this.finish();
    }

    /**
     * Creates the local player and its listeners. The display surface is attached separately, in
     * surfaceCreated or in localPlay.
     */
    private void createMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // getDuration returns milliseconds. The label shows seconds, while the seek bar
                // max is kept in milliseconds to match seekTo and the progress tick.
                videoPlayHolder.getTotalDuration().setText(formatTime(mPlayer.getDuration()/1000));
                videoPlayHolder.getSeekBar().setMax(mPlayer.getDuration());
                myUIHandler.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);
                setPlayPosition();
            }
        });
        mPlayer.setOnVideoSizeChangedListener(this);
        // A finished local item resets the UI and advances to the next one.
        mPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                reset();
                moveToNextOrPrevious(1);
            }
        });
    }

    /**
     * Switches to local playback of currentVideoFile and hides the casting overlay. It ends by
     * clearing isTvShow, which routes later gestures, keys and shakes to the local player.
     */
    public void localPlay() {
        setMediaInfoText();
        try {
            // The player may have been released by the end-of-remote check. In that case it is
            // recreated and reattached to the saved surface holder.
            if (mPlayer == null) {
                createMediaPlayer();
                mPlayer.setDisplay(holder);
            }
            mPlayer.reset();
            mPlayer.setDataSource(currentVideoFile.getVideoPath());
            // prepare is synchronous and blocks the calling thread until the source is ready. The
            // onPrepared listener then seeks to currentDuration.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        inVisible();
        myUIHandler.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);

        videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
        myUIHandler.sendEmptyMessage(MediaShareConstants.AV_LOCAL_PLAY);
        isTvShow = false;
        translateButtonStatusAfterPress(!isTvShow);
    }
    /**
     * A "filmName" intent extra takes priority over the MediaStore title and also makes the
     * transport button visible.
     */
    private void setMediaInfoText() {
        if (getIntent().getStringExtra("filmName") != null) {
            videoPlayHolder.getVideoName().setText(getIntent().getStringExtra("filmName"));
            videoPlayHolder.getTransport_btn().setVisibility(View.VISIBLE);
        } else {
            videoPlayHolder.getVideoName().setText(currentVideoFile.getVideoTitle());
        }
    }


    /**
     * localPause, localResume and localStop assume mPlayer is not null. localResume also restarts
     * the progress tick that stopped when playback paused.
     */
    public void localPause() {
        mPlayer.pause();
        videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.bg_change_image_play_buttom);
    }
    public void localResume() {
        mPlayer.start();
        videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
        myUIHandler.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);
    }
    private void localStop() {
        mPlayer.stop();
        mPlayer.reset();
        videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.bg_change_image_play_buttom);
    }


    private void dismissProcessBarWithExceotionCatch() {
        try {
            dismissProgressDialog();
        } catch (Exception e) { }
    }
    /**
     * Takes milliseconds and returns HH:MM:SS. For example, 3725000 ms is 3725 s, which gives
     * "01:02:05".
     */
    public static String formatTimeVideo(int time) {
        time=time/1000;
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        return String
                .format("%02d:%02d:%02d", hour, minute, second);
    }
    /**
     * Takes seconds. With isCutTime set, a zero hour is dropped, so 330 becomes "05:30" instead of
     * "00:05:30".
     */
    public static String formatTime(int time, boolean isCutTime) {
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        String timeTmp = String
                .format("%02d:%02d:%02d", hour, minute, second);
        if (isCutTime) {
            if (timeTmp.startsWith("00:")) {
                timeTmp = timeTmp.substring(3);
            }
        }
        return timeTmp;
    }

    /**
     * Instance variant that takes seconds and always keeps the hour field. Callers divide
     * milliseconds by 1000 first.
     */
    public String formatTime(int time) {
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        return String
                .format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Once the surface exists, the player gets its display. Local mode starts playing, and remote
     * mode starts polling and shows the casting overlay.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
        if (!isTvShow) {
            localPlay();
        } else if (isTvShow) {
            myUIHandler.sendEmptyMessage(MediaShareConstants.FILE_FLY_SEEK);
            videoPlayHolder.getPlay_btn().setBackgroundResource(R.drawable.player_pause);
            visible();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Stops the remote position poll when the surface goes away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);

    }
    /**
     * Zero sizes are ignored because they would divide by zero below. The screen orientation
     * follows the video shape: landscape when the video is wider than tall, portrait otherwise.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width==0||height==0){
           return;
        }
        int wid = mPlayer.getVideoWidth();
        int hig = mPlayer.getVideoHeight();

        if(wid>hig) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mSurfaceViewWidth = dm.widthPixels;
		int mSurfaceViewHeight = dm.heightPixels;

        // Scales the video to full screen height and centres it with side margins. On a 1920x1080
        // screen, a 640x480 video gives w = 1080 × 640 / 480 = 1440 and margins of 240.
        if(width>height) {
            int w = (mSurfaceViewHeight*width)/height;
            int margin = (mSurfaceViewWidth - w)/2;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
            lp.setMargins(margin, 0, margin, 0);
            videoPlayHolder.getSurfaceView().setLayoutParams(lp);
        } else {
            // Portrait case: scales to full width and centres vertically. On a 1080x1920 screen, a
            // 720x1280 video gives h = 1920 and margin 0.
            int h = (mSurfaceViewWidth*height)/width;
            int margin = (mSurfaceViewHeight - h)/2;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
            lp.setMargins(0, margin, 0, margin);
            videoPlayHolder.getSurfaceView().setLayoutParams(lp);
        }

    }
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Resets the player and the progress UI. The player's completion callbacks go to the anonymous
     * listener set in createMediaPlayer.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayer.reset();
        reset();
    }

    /**
     * Seeks the local player to currentDuration, the position shared between the local and remote
     * paths.
     */
    public void setPlayPosition() {
        if(mPlayer!=null){
            mPlayer.seekTo(currentDuration);
        }
    }
    /**
     * Loads every video through VideoDBManager, using the application context.
     */
    private List<VideoModel> getVideos() {
        VideoDBManager manager = new VideoDBManager();
        return manager.getAllVideos(getApplicationContext());
    }

    /*根据ID去索引到对应的视频文件*/
    private void getShareSingleModel(String id) {
        // Works like getSingleModel but takes a string ID and also reads the album and artist.
        // getColumnIndexOrThrow throws IllegalArgumentException if either of those columns is
        // missing.
        VideoModel videoModel = new VideoModel();
        String selection = MediaStore.Video.Media._ID + "=?";
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection,
                new String[] { "" + id }, null);
        // The result of moveToFirst is not checked. The row count alone decides whether a model is
        // built, and the cursor is closed only in that branch.
        cursor.moveToFirst();
        if (cursor.getCount()>0) {
            videoModel.setVideoId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
            videoModel.setVideoPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            videoModel.setVideoName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
            videoModel.setVideoSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
            videoModel.setVideoType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
            videoModel.setVideoTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
            videoModel.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            videoModel.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)));
            videoModel.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)));
            int orientation = 0;
            if (-1 != cursor.getColumnIndex(MediaStore.Video.Media.ORIENTATION)) {
                orientation = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Video.Media.ORIENTATION));
            }
            if (-1 != cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)) {
                String resolution = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                if (resolution != null) {
                    String[] resolutions = resolution.split("x");
                    if (resolutions.length == 2) {
                        if (orientation % 180 == 0) {
                            videoModel.setWidth(Integer.parseInt(resolutions[0]));
                            videoModel.setHeight(Integer.parseInt(resolutions[1]));
                            ALog.i("xxy", "resolutions[0]"+resolutions[0]);
                        } else {
                            videoModel.setWidth(Integer.parseInt(resolutions[1]));
                            videoModel.setHeight(Integer.parseInt(resolutions[0]));
                            ALog.i("xxy", "resolutions[0]"+resolutions[0]);
                        }
                    }
                }
            }
            currentVideoFile = videoModel;
            cursor.close();
        }
    }

    /**
     * Returning false reports that this method did not handle the player error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
