/*
 * Shows a 24-hour time picker in an alert dialog with positive and negative buttons, and reports
 * the picked hour and minute to an OnTimerSetListener only when the positive button is pressed.
 * The two shorter constructors pass theme 0 and showHour true to the full one. That constructor
 * inflates mtime_picker_dialog, seeds the picker, and registers the dialog as both the button
 * handler and the picker's time-change listener. With showHour false the hour spinner is hidden by
 * reflection, leaving a minutes-only picker.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.galnovan.boxassistant.R;

import java.lang.reflect.Field;

public class MTimerPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener{
	private final TimePicker mTimePicker;
	private final OnTimerSetListener mCallBack;
	
	private Context mContext;
	private static final String START_HOUR = "start_hour";
	private static final String START_MINUTS = "start_minuts";

	public MTimerPickerDialog(Context context, OnTimerSetListener listener, int hourOfDay, int minuts){
		this(context,0, listener, hourOfDay, minuts);
	}
	
	public MTimerPickerDialog(Context context, int theme, OnTimerSetListener listener, int hourOfDay, int minuts){
		this(context, theme, listener, hourOfDay, minuts, true);
	}
	
	
	/**
	 * With showHour true the picker shows both spinners. With false, hideHour hides the hour spinner.
	 */
	public MTimerPickerDialog(Context context, int theme, OnTimerSetListener listener, int hourOfDay, int minuts, boolean showHour){
		super(context, theme);
		
		mContext = context;
		mCallBack = listener;
		// getContext returns the themed context set up by super, so inflation uses the dialog
		// theme rather than the raw context passed in.
		Context themeContext = getContext();
		setButton(BUTTON_POSITIVE, "确 定", this);
		setButton(BUTTON_NEGATIVE, "取 消", this);
		setIcon(0);
		LayoutInflater inflater = (LayoutInflater)themeContext.getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.mtime_picker_dialog, null);
		setView(view);
		mTimePicker = (TimePicker)view.findViewById(R.id.timePicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minuts);
		mTimePicker.setOnTimeChangedListener(this);
		if(!showHour)
			hideHour(mTimePicker);
	}

	
	/**
	 * Exposes the picker so callers can read or adjust it after construction.
	 */
	public TimePicker getmTimePicker() {
		return mTimePicker;
	}

	public interface OnTimerSetListener{
		void onTimeSet(TimePicker view, int hourOfDay, int minuts);
	}
	
	// Hides the hour spinner of the TimePicker via reflection
	private void hideHour(TimePicker mTimePicker){
		// Reads the picker class's declared fields at run time and hides the view held in
		// mHourSpinner. If no field has that name, the loop ends without changing anything.
		Field[] fields = mTimePicker.getClass().getDeclaredFields();
		for(Field field  : fields){
			Log.i("aaaa", field.getName());
			if("mHourSpinner".equals(field.getName()))
			{
				// setAccessible lets get read the field even when it is not public.
				field.setAccessible(true);
				Object hourSpinner = new Object();
				try {
					hourSpinner = field.get(mTimePicker);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				((View) hourSpinner).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only the positive button triggers the callback; the negative button just lets the dialog
	 * close.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			tryNotifyTimeSet();
			// OK 按钮
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// 取消按钮
			break;
		}
	}  			

	private void tryNotifyTimeSet() {
		if (mCallBack != null) {
			// Clearing focus before reading makes a spinner take in a value still being edited, so
			// the callback gets what the user sees.
			mTimePicker.clearFocus();
			mTimePicker.clearFocus();
			mCallBack.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minuts) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minuts);
	}
	
}
