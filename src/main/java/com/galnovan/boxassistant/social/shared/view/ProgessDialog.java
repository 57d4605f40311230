package com.galnovan.boxassistant.social.shared.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.galnovan.boxassistant.R;

/**
 * Busy dialog shown while the promote server is asked.
 */
public class ProgessDialog extends ProgressDialog {

	public ProgessDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.linking_server));
		setCancelable(false);
	}

	public void dismis() {
		if (isShowing()) {
			dismiss();
		}
	}
}
