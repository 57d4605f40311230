/*
 * The root screen of the app section. It has three tabs (market apps, market games, box apps) and
 * a title bar with a back button and a drop target for removing apps. onCreate turns on a
 * translucent, tinted status bar on API 19 and above, initializes the image loader and the box
 * protocol, and starts fetching box apps. The createTab and createTitle overrides build the tabs
 * and the title bar, and drag events on the drop target are passed to the UninstallActionView.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.RootTabActivity;
import com.galnovan.boxassistant.TabTitleBGDrawable;
import com.galnovan.widget.SystemBarTintManager;

public class AppRecommendActivity extends RootTabActivity {
	
	UninstallActionView rmtext;
	BoxAppProtocol appProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep the default
		// status bar.
		if (Build.VERSION.SDK_INT >=19) {
			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}

		SystemBarTintManager manager = new SystemBarTintManager(this);
		manager.setStatusBarTintEnabled(true);
		manager.setStatusBarTintResource(R.color.tab_head_back);
		
		AssistantApplication app = (AssistantApplication)AssistantApplication.appContext;
		// The shared image loader is initialized here, before detail panels display icons through
		// ImageLoader.getInstance().
		app.initImageLoader();


		appProtocol = BoxAppProtocol.getInstance();
		appProtocol.init();
		appProtocol.getBoxApps();

	}

	/**
	 * The tags, the indicator strings and the intents built in createTab are parallel arrays
	 * matched by index, so all three must keep the same order and length.
	 */
	final String[] tabTags = new String[]
	{"marketapp", "marketgame", "boxapp"};
	final int[] tabIndicators = new int[]
	{R.string.boxapp_app, R.string.boxapp_game, R.string.boxapp_box};
	
	@Override
	public void createTab(TabHost tabHost) {
		getResources();
		Intent[] tabIntents = new Intent[]
    	{new Intent(this, MarketAppActivity.class),
    	 new Intent(this, MarketGameActivity.class),
    	 new Intent(this, BoxAppActivity.class),}; 
 	
		for (int i = 0; i < tabTags.length; i++) {
			LinearLayout tl = (LinearLayout) getLayoutInflater().inflate(R.layout.boxapp_tabtitle, null);
			TextView text = (TextView)tl.findViewById(R.id.boxapp_tabtitletext);
			text.setText(tabIndicators[i]);
			
			// Selected and pressed tabs share the highlighted drawable. The empty state set must
			// be added last, because StateListDrawable uses the first matching entry and an empty
			// set matches every state.
			StateListDrawable stateDrawable = new StateListDrawable();
			int color = getResources().getColor(R.color.tab_head_back);
			ColorDrawable curTabBG = new TabTitleBGDrawable(
					0xFF00BB80, color);
			stateDrawable.addState(new int[]{android.R.attr.state_selected}, curTabBG);//选择
			stateDrawable.addState(new int[]{android.R.attr.state_pressed}, curTabBG);//点住
			stateDrawable.addState(new int[] { }, new ColorDrawable(color)); //其他情况
			tl.setBackgroundDrawable(stateDrawable);
			
			tabHost.addTab(tabHost.newTabSpec(tabTags[i])
				.setIndicator(tl)		
				.setContent(tabIntents[i]));
		}
	}
	

    @Override
	public void createTitle(LinearLayout titleBar) {
    	getLayoutInflater().inflate(R.layout.boxapp_recommendtitle, titleBar);
		rmtext = (UninstallActionView) titleBar.findViewById(R.id.boxapp_installedremove);
		
		rmtext.setOnDragListener(new RmDragListener());
		
		PrepareRMBoxApp.getInstance().setActionView(rmtext);

		ImageView btn = (ImageView)titleBar.findViewById(R.id.boxapp_backbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    class RmDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
			// receiving the rest of the drag. A drop hands over the text of the clip's first item.
			int action = event.getAction();
			switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					rmtext.dragActionStarted();
					break;
				case DragEvent.ACTION_DROP:
					CharSequence cs = event.getClipData().getItemAt(0).getText();
					rmtext.dragActionDrop(cs);
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					rmtext.dragActionEnded();
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					rmtext.dragActionEntered();
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					rmtext.dragActionExited();
					break;
			}
			return true;
		}
    };
       

	@Override
	public void onBackPressed() {
		finish();
	}

	

}
