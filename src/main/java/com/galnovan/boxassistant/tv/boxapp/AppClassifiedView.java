/*
 * Shows a titled grid of app icons for one app type and subtype. perpare() stores the row count,
 * title and click listener, and applies them at once or later in onFinishInflate once the children
 * exist. refreshContent() waits for the cell layout, then requests as many briefs as the grid
 * holds. OnBriefRequestFinished sends a changed list to a Handler, which rebuilds the icon cells.
 * Clicks are passed on, with the tapped AppBrief, to the ItemClickListener.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;

public class AppClassifiedView extends LinearLayout implements AppBriefListener{
	
	/**
	 * -1 marks a value as not yet set, so onFinishInflate applies only values that perpare stored
	 * before inflation.
	 */
	private int mAppRows = -1;
	private int mTitleText = -1;
	
	private String mAppType;
	private String mAppSubType;
	
	TextView text;
	AppCellLayout layout;
	
	ArrayList<AppBrief> mApps = new ArrayList<AppBrief>();
	
	private int layoutWidthSpec = -1;
	private int layoutHeightSpec = -1;
	
	public AppClassifiedView(Context context) {
		this(context, null);
	}

	public AppClassifiedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppClassifiedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		text = (TextView)findViewById(R.id.boxapp_subtitletv);
		layout = (AppCellLayout)findViewById(R.id.boxapp_cellayout);
		if (mTitleText != -1)
			text.setText(mTitleText);
		if ( mAppRows != -1)
			layout.setCellLines(mAppRows);
		// measureCells stores the height spec together with the width spec, so checking the width
		// alone is enough.
		if (layoutWidthSpec != -1)
			layout.measure(layoutWidthSpec, layoutHeightSpec);
	}
	
	public void perpare(
			int approws, int titletext, 
			String appType, String appSubType, 
			ItemClickListener listener) {
		mAppRows = approws;
		if (layout != null)
			layout.setCellLines(approws);
		mTitleText = titletext;
		if (text != null)
			text.setText(titletext);
		
		mAppType = appType;
		mAppSubType = appSubType;
		mClickListener = listener;
	}
	
	public int getTitleTextResId() {
		return mTitleText;
	}
	
	public String getClassifiedType() {
		return mAppType;
	}
	
	public String getClassifiedSubType() {
		return mAppSubType;
	}
	
	// measure specs are remembered and applied once the cell layout is inflated
	public void measureCells(int widthSpec, int heightSpec) {
		if (layout != null)
			layout.measure(widthSpec, heightSpec);
		layoutWidthSpec = widthSpec;
		layoutHeightSpec = heightSpec;
	}

	public void refreshContent() {
		if (layout == null) {
	    	// Retries every 200 ms through the handler until the cell layout is inflated, because
	    	// the request count comes from the grid size.
	    	handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					refreshContent();
				}
	    	}, 200);
		} else {
			refreshContentImpl();
		}
	}
	
	private void refreshContentImpl() {
		// A grid of 4 columns by 2 rows requests offset 0 with count 8.
		final int count = layout.getCellCountX() * layout.getCellCountY();
		new DBOpenApi().requestAppList(mAppType, mAppSubType, 0, count, this);
	}
	
	@Override
	public void OnBriefRequestFinished(ArrayList<AppBrief> appList) {
		// A null or empty result leaves the current cells untouched. A list counts as changed when
		// its size differs or any position fails same(), as when the same entries arrive in a new
		// order.
		if (appList != null && appList.size() > 0) {
			boolean bChanged = false;
			if (appList.size() != mApps.size()) {
				bChanged = true; 
			} else {
				for (int i = 0; i < appList.size(); i++) {
					if (!appList.get(i).same(mApps.get(i))) {
						bChanged = true;
						break;
					}
				}
			}
			
			// The list is stored even when unchanged, so getAppBriefs always returns the latest
			// result.
			mApps = appList;
			if (bChanged)
				handler.sendMessage(handler.obtainMessage(0, appList));
		}
	}
	
	public ArrayList<AppBrief> getAppBriefs() {
		return mApps;
	}
	
    View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppIconView icon = (AppIconView)v;
			AppBrief app = (AppBrief) icon.getTag();
			if (mClickListener != null)
				mClickListener.onItemClicked(AppClassifiedView.this, app);
		}
    };
    
	public interface ItemClickListener {
		public void onItemClicked(AppClassifiedView parent, AppBrief app);
	}
	ItemClickListener mClickListener;
	
	Handler handler = new AppUpdateHandler();
	class AppUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ArrayList<AppBrief> apps = (ArrayList<AppBrief>) msg.obj;
			
			// Cells are placed row by row: with 4 columns, index 5 goes to x=1, y=1. Items beyond
			// the grid's capacity are dropped.
			final int xcnt = layout.getCellCountX();
			final int ycnt = layout.getCellCountY();
			final int num = xcnt * ycnt;
			final int end = Math.min(num, apps.size());
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout.removeAllAppCells();
			for (int i = 0; i < end; i++) {
				AppBrief app = apps.get(i);
				final AppIconView cell = (AppIconView) 
						inflater.inflate(R.layout.boxapp_appcell, layout, false);
				cell.applyFromAppBrief(app, true, null);
				final int x = i % xcnt;
				final int y = i / xcnt;
				layout.addViewToCellLayout(cell, -1, i, 
						new AppCellLayout.LayoutParams(x, y, 1, 1));
				cell.setOnClickListener(clickListener);
			}
		}
	}
}
