/*
 * Popup window that shows a single alarm switch row inflated from mpopwindows; the image and the
 * other two rows are hidden. The caller supplies the size, the initial switch state and the
 * listener that receives toggles, and can later set the switch state with setChecked.
 * onFocusChange dismisses the popup when a view it listens to loses focus.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galnovan.boxassistant.R;
import com.galnovan.widget.SwitchButton;

public class MPopOneKeyAlarmWindows extends PopupWindow implements View.OnFocusChangeListener {
	private View mainView;
	private SwitchButton alarmSwitch;
	private LinearLayout layoutAction1, layoutAction2, layoutAction3;
	private LinearLayout popwindow_lay;
	private ImageView door_alarm_img;

	/**
	 * If checkedListener is null, the switch gets no listener, so toggles are not reported to the
	 * caller.
	 */
	public MPopOneKeyAlarmWindows(Context context, CompoundButton.OnCheckedChangeListener checkedListener,
			int width, int height,boolean isChecked) {
		super(context);
		mainView = LayoutInflater.from(context).inflate(R.layout.mpopwindows, null);
		popwindow_lay= (LinearLayout) mainView.findViewById(R.id.popwindow_lay);
		popwindow_lay.setBackgroundResource(R.drawable.home_title_tools_bg);
		layoutAction1 = (LinearLayout) mainView.findViewById(R.id.mpop_item0_lay);
		door_alarm_img = (ImageView) mainView.findViewById(R.id.door_alarm_img);
		layoutAction2 = (LinearLayout) mainView.findViewById(R.id.mpop_item1_lay);
		layoutAction3 = (LinearLayout) mainView.findViewById(R.id.mpop_item2_lay);
		door_alarm_img.setVisibility(View.GONE);
		layoutAction2.setVisibility(View.GONE);
		layoutAction3.setVisibility(View.GONE);
		alarmSwitch = (SwitchButton) mainView.findViewById(R.id.mpopwindows_item0_switchbtn);
		// The initial state is set before the listener is attached, so it is not reported to
		// checkedListener.
		alarmSwitch.setChecked(isChecked);
		if(checkedListener!=null){
			alarmSwitch.setOnCheckedChangeListener(checkedListener);
		}

		setContentView(mainView);	
		setWidth(width);
		setHeight(height);
		setAnimationStyle(R.style.AnimTools);
		// The colour is transparent, but a background drawable is still set so that the popup has
		// one.
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(cd);	
	}
	
	public void setChecked(boolean isChecked){
		alarmSwitch.setChecked(isChecked);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {		
		if(!hasFocus){
			dismiss();
		}
	}
}
