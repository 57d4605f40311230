/*
 * Base for screens built on a TabHost. onCreate sets the shared tab layout, then lets the subclass
 * fill the title bar and add its tabs, and the resume and pause callbacks are reported to
 * StatisticManager.
 */
package com.galnovan.boxassistant;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.galnovan.boxassistant.statistic.StatisticManager;

public abstract class RootTabActivity extends TabActivity {
	
	public TabHost mTabHost; 
	private LinearLayout titleBar; 
	private String title[]; 
	
	/******************************************************* 
	 * 标题栏布局 
	 ******************************************************/ 
	protected abstract void createTitle(LinearLayout titleLayout); 
	
	/*********************************************************** 
	 * 每个tab的布局 
	 * @param tabhost 
	 **********************************************************/ 
	protected abstract void createTab(TabHost tabhost); 
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.tabview_root); 
		titleBar = (LinearLayout) findViewById(R.id.tabview_firstlevel_title); 
		mTabHost = getTabHost();

		// The title is built before the tabs, and both hooks run after the content view exists, so
		// subclasses can use titleLayout and mTabHost directly.
		createTitle(titleBar); 
		createTab(mTabHost); 
	} 
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		StatisticManager.getInstance().onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		StatisticManager.getInstance().onPause(this);
	} 
}
