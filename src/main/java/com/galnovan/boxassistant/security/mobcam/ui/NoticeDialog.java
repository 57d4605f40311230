/*
 * Shows a styled dialog whose cancel button runs a click listener the caller supplies. The
 * listener must be set before the dialog is created, because onCreate wires it to the button.
 */
package com.galnovan.boxassistant.security.mobcam.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.galnovan.boxassistant.R;

/**
 * 显示弹框
 * 
 */
public class NoticeDialog extends AlertDialog {
	Runnable actionRunnable;
	View.OnClickListener listener;
	Button button;

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public NoticeDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mobcam_notice_dialog);
		button = (Button) this.findViewById(R.id.notice_cancel);
		button.setOnClickListener(listener);
	}

	/**
	 * Returning true consumes every key press, not only the back key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 此处屏蔽返回键
		return true;
	}

}
