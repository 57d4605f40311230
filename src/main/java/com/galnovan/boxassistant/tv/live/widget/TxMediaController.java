/*
 * Player controller bar built on MediaController: it inflates controller_bar, wires a play/pause
 * button and a seek bar, and maps playback position onto a 0 to 1000 bar. setProgress reads
 * position, duration and buffer level from the inherited player and stores the duration in
 * mDuration. The seek listener then uses that value to turn bar values back into playback times.
 * During a drag, mDragging stops setProgress from moving the bar, and handler message 2 is held
 * back until the drag ends.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

import java.util.ArrayList;

public class TxMediaController extends MediaController{
    private Button mPauseButton;
    private Button mNextButton;
    private Button mPreButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private long mDuration;
    private ArrayList<String> mFilePathList;
  
	public TxMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TxMediaController(Context context) {
		super(context);
	}
	
	@Override
	protected View makeControllerView() {
        return ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.controller_bar, this);
	}

	@Override
	void initControllerView(View v) {
		mPauseButton = (Button) v.findViewById(R.id.control_play_btn);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);
        mPauseButton.setBackgroundResource(R.drawable.player_pause);
        mNextButton  = (Button)v.findViewById(R.id.control_next_btn);
        mPreButton = (Button)v.findViewById(R.id.control_previous_btn);
        
        mProgress = (SeekBar) v.findViewById(R.id.control_seekbar);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mProgress.setThumbOffset(1);
        mProgress.setMax(1000);
        
        mCurrentTime = (TextView) this.findViewById(R.id.control_timer_current);
        mEndTime = (TextView) this.findViewById(R.id.control_timer_total);
	}
	
    private OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
            show(8000);
        }
    };
  
    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPauseButton.setBackgroundResource(R.drawable.player_buttom_2);
        } else {
            mPlayer.start();
            mPauseButton.setBackgroundResource(R.drawable.player_pause);
        }
        // updatePausePlay does nothing in this class; the icon was already set in the branch
        // above.
        updatePausePlay();
    }
    
    @Override
    void setFileName(String name) {
    	
    }
    
	@Override
    protected long setProgress() {
        if (mPlayer == null || mDragging) {
            // With no player or during a drag, returns 0 and leaves the bar and time labels as
            // they are.
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // With position 30000 and duration 120000 this gives 250, a quarter of the bar; a
                // duration of 0 or less leaves the thumb unchanged.
                mProgress.setProgress( (int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Buffer percent 0 to 100 times 10 fits the 0 to 1000 scale, so 45 percent becomes
            // 450.
            mProgress.setSecondaryProgress(percent * 10);
        }

        // Read by the seek listener, so a seek before the first setProgress call computes against
        // 0 and lands at the start.
        mDuration = duration;
 
        ALog.i("mDuarition" + mDuration);
        
        if (mEndTime != null)
            mEndTime.setText(generateTime(mDuration));
        if (mCurrentTime != null)
            mCurrentTime.setText(generateTime(position));

        return position;
    }
    
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // Keeps the bar showing with a long timeout for the whole drag and drops any pending
            // message 2.
            show(3600000);
            mHandler.removeMessages(2);
            if (mInstantSeeking)
                mAM.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Changes made by setProgress are ignored, so only the user's drag moves playback.
            if (!fromuser)
                return;

            // Inverse of setProgress: progress 250 with duration 120000 gives 30000.
            long newposition = (mDuration * progress) / 1000L;
            String time = generateTime(newposition);
            // In instant mode the player seeks on every change; otherwise the seek waits for
            // onStopTrackingTouch.
            if (mInstantSeeking)
                mPlayer.seekTo(newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(time);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (!mInstantSeeking)
                mPlayer.seekTo((mDuration * bar.getProgress()) / 1000L);
            show(8000);
            mHandler.removeMessages(2);
            // Unmutes whether or not instant seeking muted the stream.
            mAM.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mDragging = false;
            // Message 2 is posted again 1000 ms after the drag ends, once mDragging is clear.
            mHandler.sendEmptyMessageDelayed(2, 1000);
        }
    };
    
	@Override
    protected void updatePausePlay() {

    }
	
    @Override
    public void setEnabled(boolean enabled) {
    	ALog.i("setEnabled " + enabled);
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }

        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        
        // Runs before the base call so a player that cannot pause keeps its button disabled even
        // when enabled is true.
        disableUnsupportedButtons();
        super.setEnabled(enabled);
    }
	
	@Override
    protected void disableUnsupportedButtons() {
        try {
            if (mPauseButton != null && !mPlayer.canPause()) {
                mPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // player without canPause(): leave the button as it is
        }
    }
}
