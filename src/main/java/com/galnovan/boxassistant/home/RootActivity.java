/*
 * Base activity that hides the title bar and reports resume and pause to StatisticManager. It also
 * records every created instance on one static stack shared by all subclasses. onCreate pushes the
 * instance, and onDestroy pops the top entry, which need not be the activity being destroyed.
 * clean() finishes and removes every activity still on the stack.
 */
package com.galnovan.boxassistant.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.galnovan.boxassistant.statistic.StatisticManager;

import java.util.Stack;

public class RootActivity extends Activity
{
	private static Stack<Activity>	mActivityStack = new Stack<Activity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 加入堆栈
		mActivityStack.push(this);
	}
	// 沉浸模式的实现
	private static void setTranslucentStatus(Activity activity, boolean on) 
	{
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) 
		{
			// Sets or clears only the translucent status bit and leaves the other window flags
			// unchanged.
			winParams.flags |= bits;
		} else 
		{
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	/**
	 * 在onResume()方法中调用StatisticManager来为该Activity加入统计分析
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		StatisticManager.getInstance().onResume(this);
	}
	
	/**
	 * 在onPause()方法中调用StatisticManager来为该Activity停止统计分析
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		StatisticManager.getInstance().onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 弹出
		if( !mActivityStack.isEmpty() )
			mActivityStack.pop();
	}
	
	
	public static void clean()
	{
		while( !mActivityStack.isEmpty() )
			mActivityStack.pop().finish();
	}
}
