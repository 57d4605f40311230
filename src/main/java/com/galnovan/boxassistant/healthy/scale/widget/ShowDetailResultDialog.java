/*
 * Builds a titled AlertDialog once in the constructor, copying the lines into an array. Tapping a
 * line does nothing, and the positive button only closes the dialog.
 */
package com.galnovan.boxassistant.healthy.scale.widget;

import android.app.AlertDialog;
import android.content.Context;

import com.galnovan.boxassistant.R;

import java.util.List;

/** Lists the values of one history point, one line each. */
public class ShowDetailResultDialog {

	private final AlertDialog mDialog;

	public ShowDetailResultDialog(Context context, List<String> lines) {
		mDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.scale_result_detail)
				.setItems(lines.toArray(new String[lines.size()]), null)
				.setPositiveButton(R.string.sure, null)
				.create();
	}

	public void show() {
		mDialog.show();
	}
}
