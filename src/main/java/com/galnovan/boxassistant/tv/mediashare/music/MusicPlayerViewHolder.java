/*
 * Looks up the music player screen's views in MusicPlayerActivity's layout and holds them, so
 * MusicPlayerListener and the activity can reach them through getters. findViews must be called
 * after the activity's content view is set. Until it runs, every getter returns null.
 */
package com.galnovan.boxassistant.tv.mediashare.music;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class MusicPlayerViewHolder {
    /**
     * The activity is used only as the source for findViewById.
     */
    private MusicPlayerActivity activity;

    private Button backBtn;
    private TextView musicAuthor;
    private TextView musicName;
    private Button shareBtn;
    private TextView titleMusicName;
    private TextView currentTV;
    private TextView totalTV;
    private SeekBar seekBar;
    private Button preBtn;
    private LinearLayout preLinearLayout;
    private Button nextBtn;
    private LinearLayout nextLinearLayout;
    private Button playBtn;
    private ImageView albumImg;
    private ImageView albumImgRef;

    public MusicPlayerViewHolder(MusicPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Each cast assumes the view with that id has the matching type, and a mismatch throws
     * ClassCastException. An id missing from the layout leaves its field null, because casting
     * null yields null.
     */
    public void findViews() {
        backBtn = (Button)activity.findViewById(R.id.btn_music_back);
        musicAuthor = (TextView)activity.findViewById(R.id.tv_music_author);
        musicName = (TextView)activity.findViewById(R.id.tv_music_name);
        shareBtn = (Button)activity.findViewById(R.id.btn_music_share);
        titleMusicName = (TextView)activity.findViewById(R.id.tv_music_title_name);
        currentTV = (TextView)activity.findViewById(R.id.control_timer_current);
        totalTV = (TextView)activity.findViewById(R.id.control_timer_total);
        seekBar = (SeekBar)activity.findViewById(R.id.control_seekbar);
        preBtn = (Button)activity.findViewById(R.id.control_previous_btn);
        preLinearLayout = (LinearLayout)activity.findViewById(R.id.control_previous_lin);
        nextBtn = (Button)activity.findViewById(R.id.control_next_btn);
        nextLinearLayout = (LinearLayout)activity.findViewById(R.id.control_next_lin);
        playBtn = (Button)activity.findViewById(R.id.control_play_btn);
        albumImg = (ImageView)activity.findViewById(R.id.iv_music_album);
        albumImgRef = (ImageView)activity.findViewById(R.id.iv_music_album_ref);
    }

    public ImageView getAlbumImgRef() {
        return albumImgRef;
    }

    /**
     * Replaces the view found by findViews, and later getAlbumImgRef calls return the replacement.
     */
    public void setAlbumImgRef(ImageView albumImgRef) {
        this.albumImgRef = albumImgRef;
    }

    public Button getBackBtn() {
        return backBtn;
    }

    public Button getShareBtn() {
        return shareBtn;
    }

    public TextView getTitleMusicName() {
        return titleMusicName;
    }

    public TextView getMusicName() {
        return musicName;
    }

    public TextView getMusicAuthor() {
        return musicAuthor;
    }

    public TextView getCurrentTV() {
        return currentTV;
    }

    public TextView getTotalTV() {
        return totalTV;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public Button getPreBtn() {
        return preBtn;
    }

    public Button getNextBtn() {
        return nextBtn;
    }

    public Button getPlayBtn() {
        return playBtn;
    }

    public ImageView getAlbumImg() {
        return albumImg;
    }
}
