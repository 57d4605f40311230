/*
 * Collects the video player screen's views and the window's default Display from
 * FileFlyVideoPlayActivity, so FileFlyVideoPlayListener and the activity can reach them through
 * getters and setters. Nothing is filled in until findViews runs, and findViews must follow the
 * activity's content view being set. The holder only stores references; FileFlyVideoPlayListener
 * attaches the listeners to the views it hands out.
 */
package com.galnovan.boxassistant.tv.mediashare.video;

import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class FileFlyVideoPlayHolder {

    private FileFlyVideoPlayActivity videoPlayActivity;

    private TextView videoName;
    private SurfaceView surfaceView;
    private TextView currentDuration;
    private TextView totalDuration;
    private SeekBar seekBar;
    private Button previous_btn;
    private Button play_btn;
    private Button next_btn;
    private Button transport_btn;
    private Button video_btn_play_back;
    private LinearLayout video_btn_play_back_1;
    private LinearLayout transport_btn_back;
    private LinearLayout connect_layout;
    private RelativeLayout videoTitleBar;

    private ImageView icon_status_dlna;
    private TextView chuanping_string;

    private SurfaceHolder surfaceHolder;

    /**
     * Fetched once in findViews from the activity's window manager, so getCurrDisplay returns that
     * object without another lookup.
     */
    private Display currDisplay;

    public FileFlyVideoPlayHolder(FileFlyVideoPlayActivity videoPlayActivity) {
        this.videoPlayActivity = videoPlayActivity;
    }

    /**
     * Each cast assumes the id names a view of the matching type. Two pairs of views share a touch
     * listener in FileFlyVideoPlayListener: transport_btn (video_screen) with transport_btn_back
     * (video_screen_1), and video_btn_play_back with video_btn_play_back_1. Touching either view
     * of a pair acts on the Button.
     */
    public void findViews() {

        videoName = (TextView) videoPlayActivity.findViewById(R.id.video_tv_name);
        seekBar = (SeekBar) videoPlayActivity.findViewById(R.id.control_seekbar);
        connect_layout = (LinearLayout) videoPlayActivity.findViewById(R.id.connect_layout);
        surfaceView = (SurfaceView) videoPlayActivity.findViewById(R.id.video_surface);
        currentDuration = (TextView) videoPlayActivity.findViewById(R.id.control_timer_current);
        totalDuration = (TextView) videoPlayActivity.findViewById(R.id.control_timer_total);
        video_btn_play_back = (Button) videoPlayActivity.findViewById(R.id.video_btn_play_back);
        video_btn_play_back_1 = (LinearLayout) videoPlayActivity.findViewById(R.id.video_btn_play_back_1);
        play_btn = (Button) videoPlayActivity.findViewById(R.id.control_play_btn);
        previous_btn = (Button) videoPlayActivity.findViewById(R.id.control_previous_btn);
        next_btn = (Button) videoPlayActivity.findViewById(R.id.control_next_btn);
        transport_btn = (Button) videoPlayActivity.findViewById(R.id.video_screen);
        transport_btn_back = (LinearLayout) videoPlayActivity.findViewById(R.id.video_screen_1);
        videoTitleBar = (RelativeLayout) videoPlayActivity.findViewById(R.id.video_relative);
        icon_status_dlna = (ImageView) videoPlayActivity.findViewById(R.id.icon_status_dlna);
        chuanping_string = (TextView) videoPlayActivity.findViewById(R.id.chuanping_string);
        currDisplay = videoPlayActivity.getWindowManager().getDefaultDisplay();
    }

    public LinearLayout getConnect_layout() {
        return connect_layout;
    }

    /**
     * Setters replace the stored view only, and later getter calls return the new one. A listener
     * already attached by registerListeners stays on the old view object.
     */
    public void setConnect_layout(LinearLayout connect_layout) {
        this.connect_layout = connect_layout;
    }

    public RelativeLayout getVideoTitleBar() {
        return videoTitleBar;
    }

    public void setVideoTitleBar(RelativeLayout videoTitleBar) {
        this.videoTitleBar = videoTitleBar;
    }

    public void setVideoName(TextView videoName) {
        this.videoName = videoName;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public TextView getCurrentDuration() {
        return currentDuration;
    }

    public TextView getTotalDuration() {
        return totalDuration;
    }

    public TextView getVideoName() {
        return videoName;
    }

    public Button getPlay_btn() {
        return play_btn;
    }

    public Button getPrevious_btn() {
        return previous_btn;
    }

    public Button getNext_btn() {
        return next_btn;
    }

    public Button getTransport_btn() {
        return transport_btn;
    }

    public LinearLayout getTransport_btn_back() {
        return transport_btn_back;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public ImageView getIcon_status_dlna() {
        return icon_status_dlna;
    }

    public void setIcon_status_dlna(ImageView icon_status_dlna) {
        this.icon_status_dlna = icon_status_dlna;
    }

    public TextView getChuanping_string() {
        return chuanping_string;
    }

    public void setChuanping_string(TextView chuanping_string) {
        this.chuanping_string = chuanping_string;
    }

    public Display getCurrDisplay() {
        return currDisplay;
    }

    public Button getVideo_btn_play_back() {
        return video_btn_play_back;
    }

    public LinearLayout getVideo_btn_play_back_1() {
        return video_btn_play_back_1;
    }

    /**
     * Replacing this layout after registerListeners leaves backTouchListener on the old layout
     * object, which keeps working because backTouchListener fades the button, not the layout.
     */
    public void setVideo_btn_play_back_1(LinearLayout video_btn_play_back_1) {
        this.video_btn_play_back_1 = video_btn_play_back_1;
    }

    /**
     * backTouchListener changes alpha through getVideo_btn_play_back. After a replacement,
     * touching the old views would fade the new button while the old one keeps its listener.
     */
    public void setVideo_btn_play_back(Button video_btn_play_back) {
        this.video_btn_play_back = video_btn_play_back;
    }
}
