/*
 * Launch screen that picks the next screen, starts it and finishes itself within onCreate. When no
 * current activity name is stored, it opens the guide if the saved guideCode is below
 * AssistantApplication.GuideCode, else the main menu. Saving the new code means the guide appears
 * once per increase of that code. When a name is stored, that class is reopened, with the main
 * menu as the fallback if the class lookup fails.
 */
package com.galnovan.boxassistant.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.guide.GuideActivity;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.utils.ShortcutUtil;

/**
 * 启动界面
 * 
 */
public class StartActivity extends RootActivity
{
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		if (null == AssistantApplication.currentActivity)
		{
			int guideStatus = SaveInstance.getInstance().getInt("guideCode", 0);
			if (AssistantApplication.GuideCode > guideStatus)
			{	
				SaveInstance.getInstance().putInt("guideCode", AssistantApplication.GuideCode);
				Intent intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
		}
		else
		{
			Class<?> actClass = MainActivity.class;
			try
			{
				actClass = Class.forName(AssistantApplication.currentActivity);
			}
			catch (Exception e)
			{
				actClass = MainActivity.class;
			}
			Intent intent = new Intent(this, actClass);
			startActivity(intent);
		}
		
		// After 5 seconds, and only while the first_init flag is false, this adds a launcher
		// shortcut and sets the flag. The runnable was already posted, so finish() below does not
		// cancel it.
		new Handler().postDelayed(new Runnable(){   
			public void run() {   
				boolean flag = SaveInstance.getInstance().getBoolean("first_init", false);
				if (!flag) 
				{
					ShortcutUtil.createShortCut(StartActivity.this, R.drawable.ic_launcher, R.string.app_name);
					SaveInstance.getInstance().putBoolean("first_init", true);
				}
			}   
		}, 5000);
		
		finish();
	}
}
