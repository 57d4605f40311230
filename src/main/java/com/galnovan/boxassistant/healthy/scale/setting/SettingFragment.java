/*
 * Drives the scale settings screen: reminder status, weight unit, and the link to the parameter
 * reference tables. ScaleAlarmManager loads the saved reminders and calls onLoadStatus. That
 * callback keeps the first reminder and posts a message to the handler, which sets openReminder
 * and the status text. Clicking the reminder row opens ADDRemindActivity with request code 1, and
 * a result for that code triggers a reload. The chosen unit is stored in SaveInstance under
 * "scale_unit" and shown again in onResume.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.BaseFragment;

import java.util.ArrayList;

@SuppressLint("NewApi") 
public class SettingFragment extends BaseFragment implements View.OnClickListener,OnTimedReminderListener{	
	private LinearLayout remindLay;
	private LinearLayout unitLay;
	private LinearLayout feedBackLay;
	private LinearLayout aboutLay;
	private LinearLayout  mScalePramReference;
	private TextView unitText;
	private String[] unitContent;
	private TextView alarmStatus;
	/**
	 * Matches the enabled flag of the last loaded reminder and decides whether the reminder row
	 * passes scaleRemind to the editor.
	 */
	private boolean openReminder = false;
	private static final int MSG_REFRESH_REMIND = 1;
	private static final int MSG_REFRESH_NO_REMIND = 2;
	/**
	 * First reminder from the last load. It stays null until a non-empty list arrives, and it is
	 * kept even when disabled.
	 */
	private ScaleReminderInfo scaleRemind = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.scale_setting_fragment, null);
		// Runs before initView; results arrive later through onLoadStatus.
		ScaleAlarmManager.getInstance().loadScaleReminds(SettingFragment.this);
		initView(view);
		return view;
	}

	
	@SuppressLint("NewApi") void initView(View view){
		alarmStatus = (TextView) view.findViewById(R.id.alarm_status);
		unitText = (TextView) view.findViewById(R.id.unit_text);
		remindLay = (LinearLayout) view.findViewById(R.id.remind_lay);
		unitLay = (LinearLayout) view.findViewById(R.id.unit_lay);
		feedBackLay = (LinearLayout) view.findViewById(R.id.feed_back_lay);
		aboutLay = (LinearLayout) view.findViewById(R.id.about_lay);
		mScalePramReference = (LinearLayout) view.findViewById(R.id.param_reference_back_lay);

		remindLay.setOnClickListener(this);
		unitLay.setOnClickListener(this);
		feedBackLay.setOnClickListener(this);
		aboutLay.setOnClickListener(this);
		mScalePramReference.setOnClickListener(this);
		unitContent = getActivity().getResources().getStringArray(R.array.scale_unit);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Falls back to the first scale_unit entry when nothing is saved. Reading it in onResume
		// refreshes the label after returning from another screen.
		String initUnit = SaveInstance.getInstance().getString("scale_unit", unitContent[0]);
		unitText.setText(initUnit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used in onClick. The result code is not checked, so the
		// list reloads even when the editor is cancelled.
		if(requestCode == 1){
			ScaleAlarmManager.getInstance().loadScaleReminds(SettingFragment.this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Status updates go through this queue, so a load callback on the main thread, even one made
	 * during loadScaleReminds, is handled after initView has assigned alarmStatus.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String[]  scaleType = getActivity().getResources().getStringArray(R.array.scale_times);
			switch (msg.what) {
			case MSG_REFRESH_REMIND:
				openReminder = true;
				String detailTime = null;
				if(scaleRemind != null){
					detailTime = Utils.formatTime(scaleRemind.getmReminderTime());
				}
				// Index 1 is the "on" text, followed by the formatted reminder time; the time is
				// left out when scaleRemind is null.
				alarmStatus.setText(scaleType[1] + (detailTime == null?"":detailTime));
				break;
			case MSG_REFRESH_NO_REMIND:
				openReminder = false;
				// Index 0 is the "off" text, used for a disabled reminder or when none is loaded.
				alarmStatus.setText(scaleType[0]);
				break;

			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_lay:
			Intent intent = new Intent(getActivity(), ADDRemindActivity.class);
			// Only an enabled reminder is passed on; otherwise ADDRemindActivity starts with no
			// extras.
			if(openReminder){
				Bundle bun = new Bundle();
				bun.putSerializable("scaleRemind", scaleRemind);
				intent.putExtras(bun);
			}
			startActivityForResult(intent, 1);
			break;
		case R.id.unit_lay:
			new AlertDialog.Builder(getActivity()).setItems(unitContent, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The label and the stored value use the same entry, and onResume reads it
					// back by the same key.
					unitText.setText(unitContent[which]);
					SaveInstance.getInstance().putString("scale_unit", unitContent[which]);
					dialog.dismiss();
				}
			}).show();

			break;

		case R.id.param_reference_back_lay:
			Intent scaleParamIntent = new Intent(getActivity(),ScaleParamReferenceActivity.class);
			getActivity().startActivity(scaleParamIntent);
			break;
		}
	}


	@Override
	protected void lazyLoad() {
	}


	@Override
	public void onLoadStatus(int status, ArrayList<ScaleReminderInfo> list,
			String result) {
		ALog.i("status"+status);
		// A null or empty list shows the off state, and only the first element is considered.
		if(list!=null &&list.size()>0){
			scaleRemind = list.get(0);
			if(list.get(0).isbEnable()){
				handler.sendEmptyMessage(MSG_REFRESH_REMIND);
			}else {
				handler.sendEmptyMessage(MSG_REFRESH_NO_REMIND);
			}
		}else{
			handler.sendEmptyMessage(MSG_REFRESH_NO_REMIND);
		}

	}


	/**
	 * Save results are ignored here; the screen refreshes only through onActivityResult.
	 */
	@Override
	public void onSaveStatus(int status, String result) {

	}


}
