/*
 * Screen that shows a fixed notice telling the user the phone's software version is too low and
 * asking for Android 4.3 or later. Pressing back ends the whole process; the lifecycle overrides
 * only call super.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;

public class NotSupportNoticeActivity extends RootActivity {
	private TextView mNotice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpm_not_support_notice_layout);
		
		mNotice = (TextView)findViewById(R.id.start_advertise);
		String showInfo = "真遗憾!\n您的手机软件版本太低,请换android4.3或以上的版本的手机\n";
		mNotice.setText(showInfo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ALog.i("can't support ble or android 4.3 or later");
			
			// System.exit is reached before super.onKeyDown, so the back key is never passed on.
			System.exit(0);
		}  
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	

}
