/*
 * Shows a three-tab media screen (image, video and music lists) under a custom title bar, built
 * through the createTab and createTitle overrides of RootTabActivity. onCreate makes the status
 * bar translucent on API 19 and above, tints it with the tab header colour, initialises the
 * application's image loader, and obtains the web server on port 9002 with root "/". It hands that
 * server to the MediaShareServer singleton, which uses it to turn local file paths into URLs when
 * pushing media. The first onResume of each instance shows a one-time notice dialog.
 */
package com.galnovan.boxassistant.tv.mediashare;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.RootTabActivity;
import com.galnovan.boxassistant.TabTitleBGDrawable;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.httpserver.MongooseWebServer;
import com.galnovan.boxassistant.tv.mediashare.db.AudioDBManager;
import com.galnovan.boxassistant.tv.mediashare.db.ImageDBManager;
import com.galnovan.boxassistant.tv.mediashare.db.VideoDBManager;
import com.galnovan.boxassistant.tv.mediashare.image.ImageListActivity;
import com.galnovan.boxassistant.tv.mediashare.music.MusicListActivity;
import com.galnovan.boxassistant.tv.mediashare.video.VideoListActivity;
import com.galnovan.widget.SystemBarTintManager;

public class FileFlyMailActivity extends RootTabActivity {
	
	TabHost mTabHost;
	TitleBarLayout titleBarLayout;
	/**
	 * Instance field, so the notice appears once per activity instance; a recreated activity
	 * starts at true and shows it again.
	 */
	private boolean isFirstIn = true;
	private MongooseWebServer server;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//透明状态栏
		  if (Build.VERSION.SDK_INT >= 19) {
		        Window window = getWindow();
		        // Translucent status bar
		        window.setFlags(
		                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
		                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    }
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		
		int port = 9002;
		((AssistantApplication)AssistantApplication.appContext).initImageLoader();
	
		// MediaShareServer needs this server before any setAvPlayUrlAndData call, because those
		// methods send nothing while its web server is null.
		server = MongooseWebServer.getInstance(port,"/");
		MediaShareServer.getInstance().setWebService(server);
	}
	
	@Override
	protected void createTab(TabHost tabHost) {
		Intent firstIntent = new Intent(this, ImageListActivity.class);
		Intent secondIntent  = new Intent(this, VideoListActivity.class);
		Intent thirdIntent = new Intent(this, MusicListActivity.class);

		// The intent, title and tag arrays are read in parallel by index, so they must keep the
		// same length and order; the loop bound comes from mTagStrings.
		Intent[] mIntent = new Intent[] { firstIntent, secondIntent, thirdIntent };

		// 3 Tab的名称
		int[] mIndicatorStrings = new int[] { R.string.top_icon_image, R.string.top_icon_video,
				R.string.top_icon_music};
		// 3 Tab的标签
		String[] mTagStrings = new String[] { "image", "video", "music"};

		for (int i = 0; i < mTagStrings.length; i++) {
			LinearLayout tl = (LinearLayout) getLayoutInflater().inflate(R.layout.boxapp_tabtitle, null);
			TextView text = (TextView) tl.findViewById(R.id.boxapp_tabtitletext);
			text.setText(mIndicatorStrings[i]);
			// Selected or pressed tabs get the TabTitleBGDrawable and all others get the plain
			// header colour; the empty state set goes last because StateListDrawable uses the
			// first matching entry and an empty set matches every state.
			StateListDrawable stateDrawable = new StateListDrawable();
			int  color = getResources().getColor(R.color.tab_head_back);
			ColorDrawable curTabBG = new TabTitleBGDrawable(0xFF00BB80, color);
			stateDrawable.addState(new int[]{android.R.attr.state_selected}, curTabBG);
			stateDrawable.addState(new int[]{android.R.attr.state_pressed}, curTabBG);
			stateDrawable.addState(new int[]{}, new ColorDrawable(color));
			tl.setBackgroundDrawable(stateDrawable);
			// Each tab is identified by its tag string and shows the activity started from the
			// intent at the same index.
			tabHost.addTab(tabHost.newTabSpec(mTagStrings[i]).setIndicator(tl).setContent(mIntent[i]));
		}
	}

	private void initServerData() {
		new AudioDBManager().getAllMusics(this);
		new VideoDBManager().getAllVideos(this);
		ImageDBManager.getAllImages(this);
	}
	
	@Override
	protected void createTitle(LinearLayout aTitleBar) {
		titleBarLayout = new TitleBarLayout(this);
		titleBarLayout.setBackgroundResource(R.color.tab_head_back);
		titleBarLayout.setTitle(getResources().getString(R.string.media_share));
		titleBarLayout.setImageResource(R.drawable.back_btn_selector);
		titleBarLayout.setOnTitleClickListener(new TitleBarLayout.OnTitleClickListener(){
			@Override
			public void onItemClick(View aView) {
				// Only a click on the home view closes the activity; clicks on any other title bar
				// view are ignored.
				if(aView.getId() == R.id.home){
					FileFlyMailActivity.this.finish();
				}
			}
		});
		aTitleBar.addView(titleBarLayout);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){		
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The dialog is cancelable and has one button with no listener, so either way it just
		// closes; it tells the user that push quality depends on the network and suggests a wired
		// connection over WiFi.
		if(isFirstIn ){
			AlertDialog dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			.setIcon(R.drawable.ic_launcher)
			.setTitle("温馨提示")
			.setCancelable(true)
			.setMessage("大屏播放模块的推送效果取决于网络连接状况,建议盒子直接插上网线,如果使用WiFi有可能会出现卡顿.")
			.setPositiveButton("确定", null).create();
			dialog.show();
			isFirstIn = false;
		}
		super.onResume();
	}
	
}
