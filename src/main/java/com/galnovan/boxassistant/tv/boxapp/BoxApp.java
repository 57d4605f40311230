/*
 * Describes an app installed on the box. same() treats two entries as equal only when both package
 * names are non-null and match.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

public class BoxApp {
	public String appName;
	public String packageName;
	public int versionCode;
	public Bitmap icon;
	public Semaphore syncIcon;
	public Object userData;
	
	
	public boolean same(BoxApp app) {
		return (packageName != null && app.packageName != null) ? 
				packageName.equals(app.packageName) : false;		
	}
}
