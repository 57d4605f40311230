/*
 * Builds and shows Android alert dialogs in one call: several variants offer OK and Cancel buttons
 * with a message or a custom view, one offers OK only, and one shows a bare message. Every variant
 * except popDialog stores its dialog in one shared static field, so dissMissDialog closes only the
 * most recently shown of those.
 */
package com.galnovan.boxassistant.healthy.scale.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

/**
 * 弹窗工具类
 * 
 */
public class DialogUtil {
	/**
	 * Holds the last tracked dialog; each new tracked dialog replaces it, so an earlier one stays
	 * open unless the caller dismisses the returned instance.
	 */
	private static AlertDialog dialogUtil;

	

	public static AlertDialog popOkCancelDialog(Context context, String msg,
			String title, OnClickListener okclickListener,
			OnClickListener cancelClickListener,
			OnCancelListener cancelListener) {
		// create builds the dialog and show displays it at once, so the returned dialog is already
		// visible.
		dialogUtil = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setTitle(title)
				.setPositiveButton(android.R.string.ok, okclickListener)
				.setNegativeButton(android.R.string.cancel, cancelClickListener)
				.setOnCancelListener(cancelListener).setMessage(msg).create();
		dialogUtil.show();
		return dialogUtil;
	}

	public static AlertDialog popOkCancelDialog(Context context, String msg,
			OnClickListener okclickListener,
			OnClickListener cancelClickListener) {
		// Uses the platform alert title and passes no cancel listener, so cancelling only closes
		// the dialog.
		return popOkCancelDialog(context, msg,
				context.getString(android.R.string.dialog_alert_title),
				okclickListener, cancelClickListener, null);
	}

	public static AlertDialog popOkCancelDialog(Context context, View mView,
			OnClickListener okclickListener,
			OnClickListener cancelClickListener) {
		// Unlike the message variants, this one uses the context's default dialog theme and shows
		// the given view in place of a message.
		dialogUtil = new AlertDialog.Builder(context)
				.setTitle(context.getString(android.R.string.dialog_alert_title))
				.setPositiveButton(android.R.string.ok, okclickListener).setNegativeButton(android.R.string.cancel, cancelClickListener)
				.setView(mView).create();
		dialogUtil.show();
		return dialogUtil;

	}
	
	public static AlertDialog popOkDialog(Context context,String msg,String title,OnClickListener okclickListener){
		dialogUtil = new AlertDialog.Builder(context)
		.setTitle(title)
		.setPositiveButton(android.R.string.ok, okclickListener)
		.setMessage(msg).create();
		dialogUtil.show();
		return dialogUtil;
	}

	public static void dissMissDialog() {
		if (null != dialogUtil) {
			dialogUtil.dismiss();
			// Clearing the field makes a second call do nothing instead of dismissing the same
			// dialog again.
			dialogUtil = null;
		}

	}
	/**
	 * message的弹出框
	 * @param context
	 * @param string
	 */
	public static void popDialog(Context context, String string) {
		  AlertDialog.Builder builder;
	      // Theme 0 asks the builder for the context's default alert dialog theme; builder.show
	      // creates and shows the dialog without storing it, so dissMissDialog cannot close it.
	      builder = new AlertDialog.Builder(context, 0);
	      builder.setMessage(string);
	      builder.show();
	}

	public static AlertDialog popOkCancelAlartDialog(Context context, String msg,
			String title, OnClickListener okclickListener,
			OnClickListener cancelClickListener,
			OnCancelListener cancelListener) {
		// Same as the first variant, plus the platform alert icon beside the title.
		dialogUtil = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, okclickListener)
				.setNegativeButton(android.R.string.cancel, cancelClickListener)
				.setOnCancelListener(cancelListener).setMessage(msg).create();
		dialogUtil.show();
		return dialogUtil;
	}
}
