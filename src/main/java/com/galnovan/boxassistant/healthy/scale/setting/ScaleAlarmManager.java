/*
 * Keeps the scale's reminder list in memory and stores it as a serialized list in
 * remindfiles/scaleRemind.dat under the app's files directory. It also schedules a notification
 * for the next enabled reminder. One shared instance comes from getInstance; addReminder replaces
 * the list, and saveScaleReminds and loadScaleReminds write or read it and report to the listener
 * they are given. startTimer arms a java.util.Timer whose task, on the timer's thread, sends a
 * message to a main-looper handler. The handler keeps the reminder that fired, rearms the timer
 * and posts the notification, so the reminder repeats daily.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScaleAlarmManager {
	
    private final static int MSG_REMINDER_TIME_REACHED = 1;
    private static ScaleAlarmManager mScaleReminderManager;
    public ArrayList<ScaleReminderInfo> mList = new ArrayList<ScaleReminderInfo>();
    private ScaleReminderInfo mReminding, mnextReminder;
    private Timer mReminderTimer;
    /**
     * Bound to the main looper, so timer callbacks and the posted load, start and stop steps run
     * on the main thread one after another.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case MSG_REMINDER_TIME_REACHED: {
                	 // Copy the fired reminder before rearming, because the rearm moves
                	 // mnextReminder to the next one while notifyScaleRemind reads mReminding.
                	 mReminding = mnextReminder;
                	 startTimer();
                     notifyScaleRemind();
                     break;  
                }  
            }  
        }
    };  
    private final static int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

    public static ScaleAlarmManager getInstance() {
        if (mScaleReminderManager == null) {
        	mScaleReminderManager = new ScaleAlarmManager();
        }
        return  mScaleReminderManager;
    }

	/**
	 * Field initializers run before the constructor body, so mSavePath is ready when the
	 * constructor creates the folder; AssistantApplication.appContext must already be set when
	 * getInstance is first called.
	 */
	private Context mContext = AssistantApplication.appContext;
	private String mSavePath = mContext.getFilesDir().getAbsolutePath() + "/remindfiles/";
    private OnTimedReminderListener mListener;

    public ScaleAlarmManager() {
        File file = new File(mSavePath);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    public void addReminder(ScaleReminderInfo info) {
    	// Clearing first keeps at most one reminder, so adding again replaces it rather than
    	// appending.
    	mList.clear();
    	mList.add(info);
    }
    
    public void removeReminder(ScaleReminderInfo info) {
        if (mList != null) {
            mList.remove(info);
            if (mList.size() <= 0) {
                mnextReminder = null;
            }
        }
    }
    
	public void saveRemindInfo(List<ScaleReminderInfo> list) {
		File file = new File(mSavePath + "scaleRemind.dat");
		ObjectOutputStream objOut = null;
		FileOutputStream out = null;
		try {
			// Writes the whole list each time, overwriting the old file; the listener hears
			// success or failure right away, on the calling thread.
			out = new FileOutputStream(file);
			objOut = new ObjectOutputStream(out);
			objOut.writeObject(list);
			objOut.flush();
			objOut.close();
			
			if (mListener != null) {
				mListener.onSaveStatus(OnTimedReminderListener.STATUS_SAVE_SUCCESS, null);
			}
		} catch (IOException e) {
			if (mListener != null) {
				mListener.onSaveStatus(OnTimedReminderListener.STATUS_SAVE_FAILED, "写文件出错");
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<ScaleReminderInfo> readAllRemind() {
		File file = new File(mSavePath + "scaleRemind.dat");
		ObjectInputStream objIn = null;
		FileInputStream in = null;
		ArrayList<ScaleReminderInfo> reminders = null;
		
		try {
			in = new FileInputStream(file);
			objIn = new ObjectInputStream(in);
			reminders = (ArrayList<ScaleReminderInfo>)objIn.readObject();
			objIn.close();
		} catch (IOException e) {
			if (mListener != null) {
				mListener.onLoadStatus(OnTimedReminderListener.STATUS_LOAD_FAILED, null, "读文件出错");
			}
		} catch (ClassNotFoundException e) {
			if (mListener != null) {
				mListener.onLoadStatus(OnTimedReminderListener.STATUS_LOAD_FAILED, null, "没找到可映射的类");
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		// On any read failure reminders stays null, the list ends up empty, only the failure is
		// reported, and the method returns null.
		mList.clear();
		if (reminders != null) {
			mList.addAll(reminders);
		}
		// Rearm after every load so the timer follows the list just read; an empty list schedules
		// nothing.
		startTimer();
		
		if (mListener != null && reminders != null) {
			mListener.onLoadStatus(OnTimedReminderListener.STATUS_LOAD_SUCCESS, mList, null);
		}
		
		return reminders;
	}
	
	public synchronized void saveScaleReminds(OnTimedReminderListener listener) {
		// The listener stays stored until the next save or load replaces it, so later load reports
		// also reach it.
		mListener = listener;
		saveRemindInfo(mList);
	}
	
	public void loadScaleReminds(OnTimedReminderListener listener) {
		mListener = listener;
		loadReminds();
	}
	
	private void loadReminds() {
		mHandler.post(loadScaleReminds);
	}
	
    // 读取保存的定时提醒
	private Runnable loadScaleReminds = new Runnable() {  
        public void run() {
        	File fp = null;
        	mList.clear();
    		String path = mSavePath + "/scaleRemind.dat";
    		fp = new File(path);
    		// A missing file is reported as a load failure and leaves the list empty.
    		if (!fp.exists()) {
    			if (mListener != null) {
    				mListener.onLoadStatus(OnTimedReminderListener.STATUS_LOAD_FAILED, null, "还没有设置提醒");
    			}
    		} else {
    			readAllRemind();
    		}
        }  
    };  
    
    // 启动定时器
	public void startTimer() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
	        	// Cancel the old timer first so at most one task is pending at a time.
	        	if (mReminderTimer != null) {
	        		mReminderTimer.cancel();
	        	}
	        	mReminderTimer = new Timer();
	            long nextSeconds = getnextTimedReminder();
				//如果nextSeconds不大于0 表示没有满足条件的定时器了
	            if (nextSeconds > 0) {
		            try {
		            	mReminderTimer.schedule(new TimerTask() {
		                    @Override
		                    public void run() {
		                    	// 通知主线程去显示定时提醒
		                        mHandler.sendEmptyMessage(MSG_REMINDER_TIME_REACHED);
		                    }
		                }, nextSeconds);
		            } catch (IllegalArgumentException e) {
		            	e.printStackTrace();
		            }
	            }
			}
    	});
    }
    
    /**
     * Returns milliseconds until the next enabled reminder and points mnextReminder at it. It
     * returns 0 without touching mnextReminder when the list is empty or nothing is enabled. The
     * first pass takes the first enabled reminder, in list order, whose stored time is still
     * ahead.
     */
    public long getnextTimedReminder() {
        if (mList != null && mList.size() > 0) {
        	long nextTimerSeconds = 0;
        	Calendar calendar = Calendar.getInstance();
            long nNowTimeToSeconds = calendar.getTimeInMillis();
            
            boolean bFindTimer = false;
            int i;
            long reminderSeconds;
            
            for (i = 0; i < mList.size(); i++) {
            	if (mList.get(i).isbEnable()) {
                	reminderSeconds = mList.get(i).getmReminderTime();
                	// 要做定时器时比现在的时间晚的是就先做。
                    if (mList.get(i).getmReminderTime() > nNowTimeToSeconds) {
                    	bFindTimer = true;
                    	nextTimerSeconds = reminderSeconds - nNowTimeToSeconds;
                    	mnextReminder = mList.get(i);
                        break;
                    }
                }
            }
            
             //如果现在的时间比所有添加的定时时间都晚则延后一天来做第一个定时器
            if (!bFindTimer) {
                for (i = 0; i < mList.size(); i++) {
                	if (mList.get(i).isbEnable()) {
	                	mnextReminder = mList.get(i);
    	                reminderSeconds = mList.get(i).getmReminderTime();
    	                // No reminder is ahead, so the same clock time on a later day is used.
    	                // Stored 08:00 with now 09:30 gives 5,400,000 elapsed, and 86,400,000
    	                // minus that is 81,000,000, which is 22.5 hours ahead. An exact multiple
    	                // of a day gives a full day.
    	                return ONE_DAY_MILLIS - (nNowTimeToSeconds - reminderSeconds) % ONE_DAY_MILLIS;
                	}
                }
            }

            return nextTimerSeconds;
        }
        return 0;
    }

	// 停止定时器
	public void killTimer() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Passing null clears the stored listener, so this save reports to nobody.
				saveScaleReminds(null);
		    	if (mReminderTimer != null)
				{
					mReminderTimer.cancel();
					mReminderTimer = null;
				}
			}
		});
	}
    // 定时时间到时用通知去显示提醒
	public void notifyScaleRemind() {
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, ScaleMainFragActivity.class), 0);
		Notification notification	= new Notification.Builder(mContext)
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentTitle(mContext.getResources().getString(R.string.scale_weight))
										.setContentText(mReminding.getReminderStr())
										.setAutoCancel(true)
										.setContentIntent(pIntent)
										.build();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new reminder replace the previous notification; tapping it
		// opens ScaleMainFragActivity and auto-cancel removes it.
		manager.notify(1, notification);
	}
}
