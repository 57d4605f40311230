/*
 * Edits the scale's timed reminder, or creates one when none is passed in. onCreate seeds hour,
 * minute, on/off state and label from an optional ScaleReminderInfo in the "scaleRemind" extra. It
 * then wires the 24-hour picker, the on/off list dialog and the label dialog, which change only
 * this screen's fields. The save button copies those fields into the reminder, hands it to the
 * ScaleAlarmManager singleton and has it write the list with this activity as listener.
 * onSaveStatus then starts the timer and closes the screen with RESULT_OK. Entry 0 of scale_times
 * means off, and entry 1 is put in front of the time when the reminder is on.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.utils.WindowUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ADDRemindActivity extends Activity implements View.OnClickListener,OnTimedReminderListener{
	
	private ImageView remindBack;
	private TimePicker addRemindPicker;
	private TextView addRemindBtn;
	private String[] remindTimes;
	private int mHour = -1;
    private int mMinute = -1;
    private boolean openRemind = false;
    private String remindLable;
    private TextView remindLayble;
    private TextView remindRepeatTxt;
    /**
     * Built as hour + ":" + minute with no padding, so 9:05 becomes "9:5"; it stays empty while
     * the reminder is off.
     */
    private String remindTime = "";
    private LinearLayout remindRepeatLay;
    private LinearLayout remindDescLay;
    private ScaleReminderInfo remind;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
		setContentView(R.layout.scale_remind_add);
		WindowUtils.setImmserseHead(this);
		
		Bundle remindBun = getIntent().getExtras();
		if(remindBun != null){
			Serializable obj = remindBun.getSerializable("scaleRemind");
			
			// Only a ScaleReminderInfo is used; any other extra leaves the screen in its new,
			// switched-off state.
			if(obj != null && (obj instanceof ScaleReminderInfo)){
				remind = (ScaleReminderInfo)obj;
				Calendar cal = Calendar.getInstance();  
				// Only the hour and minute of the stored time are kept; the date is rebuilt for
				// today on save.
				cal.setTimeInMillis(remind.getmReminderTime());                
				Date date = cal.getTime();
				mHour = date.getHours();
				mMinute = date.getMinutes();
				openRemind = remind.isbEnable();
				remindLable = remind.getReminderStr();
			}
		}
		
		remindRepeatTxt = (TextView)findViewById(R.id.remind_repeat_txt);
		remindLayble = (TextView)findViewById(R.id.remind_content_txt);
		remindRepeatLay = (LinearLayout)findViewById(R.id.remind_repeat_lay);
		remindDescLay = (LinearLayout)findViewById(R.id.remind_lable_lay);
		remindRepeatLay.setOnClickListener(this);
		remindDescLay.setOnClickListener(this);
		addRemindPicker = (TimePicker)findViewById(R.id.add_remind_timePicker);
		addRemindPicker.setIs24HourView(true);
		remindTimes = getResources().getStringArray(R.array.scale_times);
		addRemindBtn = (TextView)findViewById(R.id.add_remind_btn);
		remindBack = (ImageView)findViewById(R.id.remind_back_btn);
	
		if(openRemind){
			addRemindPicker.setVisibility(View.VISIBLE);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(remind.getmReminderTime());
			
			
			if(mHour == -1 && mMinute == -1){
				mHour = 11;
			    mMinute = 12;
			}
			
			remindTime = mHour + ":" + mMinute;
		}
		
		// A switched-off reminder hides the picker but still loads it with the current time, so
		// turning it on in the dialog starts from now.
		if(!openRemind || mHour == -1 || mMinute == -1 ){			
			addRemindPicker.setVisibility(View.INVISIBLE);
			final Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
	        mMinute = c.get(Calendar.MINUTE);
		}
		
		addRemindPicker.setCurrentHour(mHour);
		addRemindPicker.setCurrentMinute(mMinute);
		
		addRemindPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				mHour = hourOfDay;
		        mMinute = minute;
				remindTime = mHour + ":" + mMinute;
				// While the reminder is off, picking a time updates the fields but leaves the
				// repeat text on the off entry.
				if(openRemind){
					remindRepeatTxt.setText(remindTimes[1] + remindTime);
				}
			}
			
		});
		
		// 初始化提醒内容
		if(remindLable == null || remindLable.equals("")){
			remindLable = getResources().getString(R.string.remind_content);
		}
        
		remindLayble.setText(remindLable);
		// On at 7:30 shows remindTimes[1] followed by "7:30"; off shows remindTimes[0] alone
		// because remindTime is still empty.
		remindRepeatTxt.setText(remindTimes[openRemind ? 1 : 0] + remindTime);			
		addRemindPicker.setCurrentHour(mHour);
		addRemindPicker.setCurrentMinute(mMinute);
                
		addRemindBtn.setOnClickListener(this);
		remindBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.remind_back_btn:
			finish();
			break;
		case R.id.add_remind_btn:
			// True means the list now holds an enabled reminder that must be written, and the
			// result comes back through onSaveStatus, which closes the screen. False means the
			// reminder ended up off, so the screen closes here.
			if(addAnRemind()){
				ScaleAlarmManager.getInstance().saveScaleReminds(this);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ADDRemindActivity.this, "定时提醒功能已经关闭", Toast.LENGTH_SHORT).show();
					}
				});				
				exitAdd();
			}
			break;
		case R.id.remind_repeat_lay:
			showCreateRemindDialog();
			break;
		case R.id.remind_lable_lay:
			showRemindContentDialog();
			break;
		}
	}
	
	private void exitAdd(){
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns true only when the reminder is on and has been put into the manager's list, ready to
	 * save. Turning off an existing reminder stores it as disabled and calls killTimer, which
	 * saves the list and stops the timer by itself. With no reminder passed in and the switch off,
	 * nothing is stored.
	 */
	private boolean addAnRemind(){
		if (remind != null) {
			if (openRemind){
				remind.setReminderStr(remindLayble.getText().toString());
				remind.setbEnable(openRemind);
				// Calendar.getInstance starts from now, so only the hour and minute change and the
				// date stays today; a time already past today is moved to a later day by
				// getnextTimedReminder.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, mHour);
				cal.set(Calendar.MINUTE, mMinute);
				remind.setmReminderTime(cal.getTimeInMillis());
				ScaleAlarmManager.getInstance().addReminder(remind);
				return true;
			} else {
				remind.setbEnable(openRemind);
				ScaleAlarmManager.getInstance().addReminder(remind);
				ScaleAlarmManager.getInstance().killTimer();
			}
		} else {
			if (openRemind) {
				// add a new timer reminder
				remind = new ScaleReminderInfo();
				remind.setReminderStr(remindLayble.getText().toString());
				remind.setbEnable(openRemind);
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, mHour);
				cal.set(Calendar.MINUTE, mMinute);
				remind.setmReminderTime(cal.getTimeInMillis());
				ScaleAlarmManager.getInstance().addReminder(remind);
				return true;
			}
		}
		return false;
	}
	
	private void showRemindContentDialog(){
		final EditText et = new EditText(this);
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
		new AlertDialog.Builder(ADDRemindActivity.this).setTitle("请输入您想提醒的内容").setIcon(android.R.drawable.ic_dialog_info) 
                .setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() { 
                     public void onClick(DialogInterface dialog, int which) {
                    	 String input = et.getText().toString();
 						// Blank input brings back the default label instead of an empty one. The
 						// text also goes to SaveInstance under "remindContent"; the reminder
 						// itself gets it only on save.
 						if(input.equals("")){
 							remindLayble.setText(getResources().getString(R.string.remind_content));
 						}else{
 							remindLayble.setText(input);
 						}
 						SaveInstance.getInstance().putString("remindContent", remindLayble.getText().toString());
                     } 
                 }).setNegativeButton("取消",null).show();
	}
	
	private void showCreateRemindDialog(){
		new AlertDialog.Builder(ADDRemindActivity.this)
		.setItems(remindTimes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Entry 0 turns the reminder off, and any other entry turns it on.
				if (which == 0){
					openRemind = false;
				} else{
					openRemind = true;
				}
				if (openRemind){
					addRemindPicker.setVisibility(View.VISIBLE);
					// Uses the hour and minute already held, from the picker or the clock, so the
					// shown time matches the picker.
					remindTime = mHour + ":" + mMinute;
					remindRepeatTxt.setText(remindTimes[1] + remindTime);
				} else {
					addRemindPicker.setVisibility(View.INVISIBLE);
					remindRepeatTxt.setText(remindTimes[which]);
				}
				dialog.dismiss();
			}
			
		}).show();
	}

	@Override
	public void onLoadStatus(int status, ArrayList<ScaleReminderInfo> list,
			String message) {
		
	}

	@Override
	public void onSaveStatus(int status, String message) {
		// saveRemindInfo calls this right after writing the file, on the thread that called
		// saveScaleReminds.
		if(status == OnTimedReminderListener.STATUS_SAVE_SUCCESS){
			ScaleAlarmManager.getInstance().startTimer();
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        Toast.makeText(ADDRemindActivity.this, "定时提醒功能已经生效", Toast.LENGTH_SHORT).show();
			    }
			});
			exitAdd();
		}else
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        Toast.makeText(ADDRemindActivity.this, "保存失败了", Toast.LENGTH_SHORT).show();
			    }
			});
	}
}
