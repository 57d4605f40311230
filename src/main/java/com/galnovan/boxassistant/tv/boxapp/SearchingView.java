/*
 * Shows a progress view while a keyword search runs. startSearching asks for page one of matching
 * briefs, with this view as the listener. OnBriefRequestFinished hands the result to the
 * SearchBriefGot listener on the handler's thread. setFailed replaces the progress bar with a
 * failure message.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;

public class SearchingView extends FrameLayout implements AppBriefListener {
	String keyword;
	ProgressBar progress;
	TextView text;
	DBOpenApi api;
	Handler uiHandler;
	SearchBriefGot briefGot;
	
	public SearchingView(Context context) {
		this(context, null);
	}
	
	public SearchingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SearchingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.boxapp_searching, this);
		progress = (ProgressBar)findViewById(R.id.boxapp_searchingprogress);
		text = (TextView)findViewById(R.id.boxapp_searchingtext);
		setBackgroundColor(0xffe0e0e0);
		// Bound to the constructing thread, which is where results are handed to the listener.
		uiHandler = new Handler();
	}
	
	public void setSearchBriefGotListener(SearchBriefGot got) {
		briefGot = got;
	}
	
	public void startSearching(String kw) {
		keyword = kw;
		api = new DBOpenApi();
		api.requestAppListByKeyword(kw, 1, this);
	}
	
	public void stopSearching() {
		// Only valid after startSearching, which creates api.
		api.closeRequest();
	}
	
	public String getSearchKeyword() {
		return keyword;
	}

	@Override
	public void OnBriefRequestFinished(final ArrayList<AppBrief> apps) {
		// With no listener set, results are dropped.
		if (briefGot != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// apps may be null or empty. The listener decides how to handle that.
					briefGot.onSearchBriefGot(apps);
				}
			});
		}
	}
	
	public void setFailed() {
		progress.setVisibility(INVISIBLE);
		text.setText(R.string.boxapp_searchfailed);
	}
	
	public interface SearchBriefGot {
		public void onSearchBriefGot(ArrayList<AppBrief> apps);
	}
}
