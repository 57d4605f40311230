/*
 * Shows a dialog with a fixed notice text and passes touches on its root layout to a listener the
 * caller supplies. The caller stores the listener first; onCreate then inflates the layout,
 * attaches the listener and fills in the text.
 */
package com.galnovan.boxassistant.security.mobcam.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

/**
 * 显示弹框
 * 场景: 当用户没有绑定任何采集端登录应用时,主动提示用户下载安装采集端的手机版本
 * 
 */
public class ImageDialog extends AlertDialog {

	private static final String TAG = "ImageDialog";
	private View.OnTouchListener listener;

	/**
	 * This only stores the listener, which reaches the layout in onCreate, so call it before the
	 * dialog is first shown.
	 */
	public void setOnTouchListener(View.OnTouchListener listener) {
		this.listener = listener;
	}

	public ImageDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.setContentView(R.layout.mobcam_imagealertdialog);
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialogLayout);
		rl.setOnTouchListener(listener);
		final TextView textView = (TextView) this
				.findViewById(R.id.textdialog);
		textView.setText("        没有检测到采集端在线,如果您还没安装采集端应用,请用作为采集端的"
				+ "手机扫描上方二维码安装并登录同一个示例账号.");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs ACTION_DOWN by name and any other action by its numeric code, then lets the base
		// dialog handle the event as usual.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i(TAG, "---- press MotionEvent.ACTION_DOWN ----");
			break;
		default:
			Log.i(TAG, "---- " + event.getAction() + " ----");
			break;
		}

		return super.onTouchEvent(event);
	}

	public boolean onKeyDown(int keyCode, MotionEvent event) {
		return true;
	}

}
