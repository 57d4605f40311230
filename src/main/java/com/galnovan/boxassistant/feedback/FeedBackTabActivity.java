/*
 * Tabbed feedback screen with a phone tab (PhoneFeedback) and a set-top-box tab (STBFeedback),
 * sharing one SendFeedbackManager singleton. The selected tab's index sets the manager's problem
 * type as index + 1, and the index is remembered so onResume can return to that tab. The title
 * bar's send button shows a modal progress dialog and calls SendJsonData. The listener posts the
 * returned status to MyHandler, which closes the dialog and shows a toast for that status.
 */
package com.galnovan.boxassistant.feedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.RootTabActivity;
import com.galnovan.boxassistant.TabTitleBGDrawable;
import com.galnovan.widget.SystemBarTintManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FeedBackTabActivity extends RootTabActivity
{
	/**
	 * These values match the tab indexes that createTab gives the phone and STB tabs.
	 */
	public static int  PHOONE_TAG = 0;
	public 	static int STB_TAG = 1;
	
	public FeedBackTabActivity()
	{
		// Field initializers run before the constructor body, so the manager is already assigned
		// here, and each new instance starts the shared report empty.
		mSendFeedbadkManager.ClearData();
	}
	
	Intent intent;
	TextView mTitle;
	TextView mSend;
	ImageView mBack;
	
	private int SEND_ID = 1;
	
	MyHandler mHandler;
	SendFeedbackToServerListener sendListener;
	TabHost.TabSpec tabSpec;
	/**
	 * Index of the last selected tab; createTab's listener updates it and onResume restores it.
	 */
	int mLastWorkMode = 0;
	SendFeedbackManager mSendFeedbadkManager = SendFeedbackManager.getInstance(); 
	ProgressDialog delayDialog;
	ArrayList<String> tabInfo = new ArrayList<String>();
	@Override
	  protected void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before any content is added, which is why this comes
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		  
		// From KitKat on, the status bar is made translucent and then tinted with the tab header
		// colour, so the bar matches the title area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		
		// Created on the UI thread with no looper argument, so messages sent from the send
		// listener are handled on the main thread, where the dialog and toasts can be touched.
		mHandler = new MyHandler();
		
		delayDialog = new ProgressDialog(this);
		delayDialog.setTitle("温馨提示");
		delayDialog.setMessage("正在发送中,请稍等!");
		// The dialog cannot be dismissed by the user; it stays up until MyHandler dismisses it.
		delayDialog.setCancelable(false);
		super.onCreate(savedInstanceState);
	  	
	}

	  
	/**
	 * Builds a tab spec with a text label and an icon from resources, with an intent as the tab's
	 * content.
	 */
	private TabHost.TabSpec buildTagSpec(String tagName, int tagLable, int icon,	Intent content) 
	{
		return this.mTabHost.newTabSpec(tagName)
				.setIndicator(getResources().getString(tagLable), getResources().getDrawable(icon))
				.setContent(content);
	}  
	
	  
	@Override
	protected void onPause() {
		super.onPause();
	}  
	  
	@Override
	protected void onResume() {
		// Restores the tab the user last chose, which the listener stored in mLastWorkMode.
		mTabHost.setCurrentTab(mLastWorkMode);
		super.onResume();
	}  

	@Override
	protected void onDestroy() {
	super.onDestroy(); 
	}  
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void createTab(TabHost tabHost) 
	{
		  final TabHost mTabHost = tabHost;
		  Resources res = getResources();
		  StateListDrawable stateDrawable = new StateListDrawable();		  
		  int color = res.getColor(R.color.tab_head_back);
		  // Selected and pressed tabs use the TabTitleBGDrawable built from 0xff00bb80 and the
		  // header colour; all other states use the plain header colour.
		  ColorDrawable curTabBG = new TabTitleBGDrawable(0xff00bb80,color);
		  stateDrawable.addState(new int[]{android.R.attr.state_selected}// selected
		  , curTabBG);
		  stateDrawable.addState(new int[]{android.R.attr.state_pressed}// pressed
		  , curTabBG);
		  // The empty state set matches every state, and StateListDrawable uses the first matching
		  // entry, so this catch-all has to be added last.
		  stateDrawable.addState(new int[]{}// unselected
		  , new ColorDrawable(color));
		  
		  String info = res.getString(R.string.phone_remote);
		  ALog.i("the tab name is :" + info);
		  // tabInfo stores each tab tag in the same order the tabs are added, so a tag's index in
		  // tabInfo equals its tab index.
		  this.tabInfo.add(info);
		  LinearLayout tl = (LinearLayout)this.getLayoutInflater().inflate(R.layout.boxapp_tabtitle, null);
		  TextView tx = (TextView) tl.findViewById(R.id.boxapp_tabtitletext);
		  tx.setText(R.string.phone_client);
		  tl.setBackgroundDrawable(stateDrawable);
		  mTabHost.addTab(
		  mTabHost.newTabSpec(info).setIndicator(tl)
		  .setContent(new Intent(this,PhoneFeedback.class)));
		  
		  // Each tab gets its own StateListDrawable, because one drawable instance holds a single
		  // state and cannot show selected for one view and unselected for another.
		  StateListDrawable stateDrawable2 = new StateListDrawable();
		  stateDrawable2.addState(new int[]{android.R.attr.state_selected}// selected
		  , curTabBG);
		  stateDrawable2.addState(new int[]{android.R.attr.state_pressed}// pressed
		  , curTabBG);
		  stateDrawable2.addState(new int[]{}// unselected
		  , new ColorDrawable(color));
		  info = res.getString(R.string.stb_client);
		  this.tabInfo.add(info);
		  tl = (LinearLayout)this.getLayoutInflater().inflate(R.layout.boxapp_tabtitle, null);
		  tx = (TextView) tl.findViewById(R.id.boxapp_tabtitletext);
		  tx.setText(R.string.STB);
		  tl.setBackgroundDrawable(stateDrawable2);
		  mTabHost.addTab(
		  mTabHost.newTabSpec(info).setIndicator(tl)
		  .setContent(new Intent(this,STBFeedback.class)));
	   
		  mTabHost.setCurrentTab(0);
		  
		  // Problem type 1 matches tab 0, which is selected above, following the same index + 1
		  // rule as the listener.
		  mSendFeedbadkManager.setProblemType(1);
		  
		  mTabHost.setOnTabChangedListener(
				  new TabHost.OnTabChangeListener()
				  {

					// Finds the tab index from the changed tag; a tag not in tabInfo leaves both
					// the mode and the problem type unchanged.
					public void onTabChanged(String arg0) {
						for(int i = 0; i < tabInfo.size(); i++)
						{
							if(arg0.equals(tabInfo.get(i)))
							{
								mTabHost.setCurrentTab(i);
								mTabHost.invalidate();
								mLastWorkMode = i;
								// E.g. switching to the STB tab (tag at index 1) sets the problem
								// type to 2 and mLastWorkMode to 1.
								mSendFeedbadkManager.setProblemType(i + 1);
								break;
							}
						}
					}});

	  }
  
	protected void createTitle(LinearLayout mTitleBar)
	{
		if(null != mTitleBar)
		{
			mTitleBar.setOrientation(LinearLayout.HORIZONTAL);
			View temView = LayoutInflater.from(this).inflate(R.layout.feedback_title_layout, null);
			mBack = (ImageView)temView.findViewById(R.id.img_back);
			mBack.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View arg0)
				{
					// Back closes the screen without sending.
					FeedBackTabActivity.this.finish();
				}});
			mTitle = (TextView)temView.findViewById(R.id.txt_title);
			mSend = (TextView)temView.findViewById(R.id.txt_send);
			mSend.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					try
					{
						ALog.i("begin show delay dialog");
						// The dialog appears before the request starts, and only MyHandler
						// dismisses it once a status arrives.
						delayDialog.show();
						ALog.i("after show delay dialog");
						mSendFeedbadkManager.SendJsonData(
								new SendFeedbackToServerListener()
								{

									public int onSendStatus(int status) {
										ALog.i("send json data to server status is :" + status);
										// The status goes into arg1 of a message sent to mHandler
										// instead of touching UI from the callback.
										Message msg = new Message();
										msg.what = SEND_ID;
										msg.arg1 = status;
										mHandler.sendMessage(msg);
										
										return 0;
									}});
					} catch (UnsupportedEncodingException e)
					{
						// Exceptions thrown by SendJsonData are only printed to the stack trace;
						// no toast is shown.
						e.printStackTrace();
					} catch (IllegalStateException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
			mTitleBar.addView(temView);
		}
	}
	
	/**
	 * Only SUCCESS is reported as a sent report; the server's error codes 2-4 show as a failure.
	 */
	class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The dialog is dismissed for every status before the matching toast is chosen.
			delayDialog.dismiss();
			if(msg.arg1 == SendFeedbackManager.SEND_DATA_EMPTY)
			{
				Toast.makeText(FeedBackTabActivity.this, "请先选择要反馈的问题!", Toast.LENGTH_LONG).show();
			}
			else if(msg.arg1 == SendFeedbackManager.NET_ERROR)
			{
				Toast.makeText(FeedBackTabActivity.this, "网络异常,请检查网络连接!", Toast.LENGTH_LONG).show();
			}
			else if(msg.arg1 == SendFeedbackToServerListener.SUCCESS)
			{
				Toast.makeText(FeedBackTabActivity.this, "发送成功,谢谢您的反馈!", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Any status not matched above is shown with its numeric code inside the failure
				// text.
				Toast.makeText(FeedBackTabActivity.this, "发送失败,服务器错误(" + msg.arg1 + ")!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
