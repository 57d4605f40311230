/*
 * Holds one process-wide list of apps marked for removal, and shows or hides the registered
 * UninstallActionView as that list becomes non-empty or empty.
 */
package com.galnovan.boxassistant.tv.boxapp;

import java.util.ArrayList;

public class PrepareRMBoxApp {
	static volatile PrepareRMBoxApp rmapps;
	ArrayList<BoxApp> apps;
	UninstallActionView actionView;
	
	private PrepareRMBoxApp() {
		apps = new ArrayList<BoxApp>();
	}
	
	public static PrepareRMBoxApp getInstance() {
		// Double-checked locking; the volatile field lets the unsynchronized read see a fully
		// built instance.
		if (rmapps == null) {
			synchronized(PrepareRMBoxApp.class) {
				if (rmapps == null)
					rmapps = new PrepareRMBoxApp();
			}
		}
		return rmapps;
	}
	
	public void add(BoxApp app) {
		apps.add(app);
		if (apps.size() == 1 && actionView != null)
			actionView.show();
	}
	
	public void del(BoxApp app) {
		boolean ret = apps.remove(app);
		// When no equal object is found, every entry with the same package name is removed; i--
		// rechecks the index that the removal shifted into.
		if (!ret) {
			for (int i = 0; i < apps.size(); i++) {
				if (apps.get(i).packageName.equals(app.packageName))
					apps.remove(i--);
			}
		}
		if (apps.size() == 0 && actionView != null)
			actionView.hide();
	}
	
	public void setActionView(UninstallActionView actView) {
		actionView = actView;
	}
	
	public ArrayList<BoxApp> getRMApps() {
		return apps;
	}
}
