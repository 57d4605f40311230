/*
 * Wraps one SVProgressHUD bound to an Activity and runs every show and dismiss call on that
 * Activity's UI thread, so callers may use it from background threads. showMessage picks the HUD
 * style from INFO, SUCCESSINFO or ERRORINFO, and any other status code shows nothing.
 */
package com.galnovan.boxassistant.mainmenu.safe;

import android.app.Activity;

import com.galnovan.widget.svprogresshud.SVProgressHUD;

public class ShowToastUtils {

	public static final int INFO=7;
	public static final int SUCCESSINFO=8;
	public static final int ERRORINFO=9;
	
	private Activity ctx;
	public SVProgressHUD mShow;
	

	public ShowToastUtils(Activity ctx) {
		super();
		this.ctx = ctx;
		mShow = new SVProgressHUD(ctx);
	}
	
	/**
	 * 显示message Toast
	 */
	public void showMessage(final String msg ,final int status){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(status==INFO){
					mShow.showWithStatus(msg);
				}else if (status==SUCCESSINFO) {
					mShow.showSuccessWithStatus(msg);
				}else if (status==ERRORINFO) {
					mShow.showErrorWithStatus(msg);
				}
			}
		});
		
	}
	
	public void dissmiss(){
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mShow!=null){
					mShow.dismiss();
				}
			}
		});
	}
}
