/*
 * Wires the music screen's seek bar and buttons to MusicPlayerActivity, sending each action either
 * to the local mediaPlayer or to the box through activity.server, depending on activity.isTvShow.
 * registerListener reads every view from the holder, so holder.findViews must have run first;
 * before that the getters return null. The listener keeps no playback state of its own. It reads
 * and writes the activity's isTvShow and isRemotePlay flags, which other activity code also uses.
 * Remote seek, pause and play each show the GET_PROGRESSBAR dialog before the request goes out.
 */
package com.galnovan.boxassistant.tv.mediashare.music;

import android.view.View;
import android.widget.SeekBar;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;

public class MusicPlayerListener {
    private MusicPlayerActivity activity;
    private MusicPlayerViewHolder holder;

    public MusicPlayerListener(MusicPlayerActivity activity, MusicPlayerViewHolder holder) {
        this.activity = activity;
        this.holder = holder;
    }

    public void registerListener() {
        holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only the drop position is used, and progress changes during the drag are
                // ignored, so one seek goes out per touch. The same progress value is passed
                // unchanged to server.seek in remote mode and to mediaPlayer.seekTo in local mode.
                if(activity.isTvShow) {
                    activity.showDialog(MediaShareConstants.GET_PROGRESSBAR);
                    activity.server.seek(seekBar.getProgress());
                } else {
                    activity.mediaPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        holder.getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        holder.getShareBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When isTvShow is true, the share button pulls playback back to the phone. Local
                // play starts first, then the box is told to stop, the buttons switch with false,
                // and isRemotePlay is cleared last.
                if(activity.isTvShow ) {

                    // to play in mediaplayer in local phone.
                    activity.localPlay();

                    // At this point isRemotePlay still holds its value from before the press, so
                    // the player_buttom_2 drawable is set only if it was already false.
                    if(!activity.isRemotePlay) {
                        ALog.i("xxy", "transport_btn nClick: isTVPlaying == false");
                        holder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
                    }
                    ALog.i("stop the stbserver play");

                    // stop the box to play.
                    activity.server.avStop();

                    activity.translateButtonStatusAfterPress(false);

                    activity.isRemotePlay = false;
                } else {
                    // Switches playback to the box. isRemotePlay is set and the local player is
                    // stopped before fileFly runs, while isTvShow becomes true only after fileFly
                    // and the button update.
                    holder.getPlayBtn().setBackgroundResource(R.drawable.player_pause);

                    activity.isRemotePlay = true;

                    // stop local playing.
                    activity.mediaPlayer.stop();

                    // start remote playing.
                    activity.fileFly();

                    activity.translateButtonStatusAfterPress(true);

                    // play status should be true;
                    activity.isTvShow = true;
                }
            }
        });

        holder.getPlayBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Local mode decides between pause and resume by asking mediaPlayer.isPlaying.
                // Remote mode uses the activity's isTVPlaying flag instead. Every branch leaves
                // isRemotePlay false.
                if(!activity.isTvShow) {
                    if(activity.mediaPlayer.isPlaying()) {
                        activity.localPause();
                    } else {
                        activity.localResume();
                    }
                    activity.isRemotePlay = false;
                } else {
                    // remote playing
                    if(activity.isTVPlaying) {
                        // isTVPlaying picks pause or play on the box; dialog GET_PROGRESSBAR is shown before
                        // either request.
                        activity.showDialog(MediaShareConstants.GET_PROGRESSBAR);
                        activity.server.avPause();

                        activity.isRemotePlay = false;
                    } else {
                        activity.showDialog(MediaShareConstants.GET_PROGRESSBAR);
                        activity.server.avPlay();

                        activity.isRemotePlay = false;
                    }
                }
            }
        });

        holder.getNextBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next passes +1 and previous passes -1 to moveToNextOrPrevious. Both set
                // isRemotePlay to true afterwards in local and remote mode alike.
                activity.moveToNextOrPrevious(1);
                activity.isRemotePlay = true;
            }
        });

        holder.getPreBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.moveToNextOrPrevious(-1);
                activity.isRemotePlay = true;
            }
        });
    }
}
