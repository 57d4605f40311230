/*
 * Plain data holder for a custom share entry: enabled and disabled icons, label and click
 * listener.
 */
package com.galnovan.boxassistant.cn.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public String label;
	public View.OnClickListener listener;
}
