/*
 * Base activity for the app market that swaps three content views inside one window: the category
 * brief view, a search view and a detail view. contentview records which one is showing. An item
 * click or a search result replaces it with a new detail view, and back returns to the brief view
 * or finishes the activity. Subclasses supply the categories through getMarketContent.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galnovan.boxassistant.home.RootActivity;

import java.util.ArrayList;

public abstract class MarketActivity extends RootActivity implements AppClassifiedView.ItemClickListener, MarketBriefView.MarketSearch, SearchingView.SearchBriefGot{
	
	MarketBriefView briefview;
	SearchingView searchview;
	MarketDetailView detailview;
	View contentview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		briefview = new MarketBriefView(this,getMarketContent(),this);
		setContentView(briefview);
		briefview.setMarketSearchListener(this);
		contentview = briefview;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The refresh runs only while the brief view is showing. The soft keyboard is then hidden
		// 300 ms later, provided some view has focus.
		if(contentview == briefview)
		{
			briefview.marketRefresh();
			new Handler().postDelayed(new Runnable() {		  
	    	    public void run() {
	    	    	if(getCurrentFocus() != null)
	    	    		 ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))  
	    	                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	    	                        InputMethodManager.HIDE_NOT_ALWAYS);  
	    	    }
	    	  },300);
		}
	}

	@Override
	public void onItemClicked(AppClassifiedView classified, AppBrief brief) {
		// A new detail view is built for each click, while the brief view is kept so that back can
		// restore it.
		detailview = new MarketDetailView(this, brief);
		setContentView(detailview);
		contentview = detailview;
		detailview.detailRequestStart(classified);
	}
	
	@Override
	public void onBackPressed() {
		if(contentview == detailview)
		{
			setContentView(briefview);
			contentview = briefview;
		}
		else if(contentview == searchview)
		{
			searchview.stopSearching();
			setContentView(briefview);
			contentview = briefview;
		}
		else 
			finish();
	}
	
	@Override
	public void onMarketSearch(String keyword) {
		searchview = new SearchingView(this);
		setContentView(searchview);
		searchview.setSearchBriefGotListener(this);
		contentview = searchview;
		searchview.startSearching(keyword);
		if(getCurrentFocus() != null)
    		 ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))  
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onSearchBriefGot(ArrayList<AppBrief> briefs) {
		// Results that arrive after the user has left the search view are dropped. An empty or
		// null list marks the search as failed.
		if(contentview == searchview)
		{
			if(briefs == null || briefs.size() == 0)
			{
				searchview.setFailed();
			}
			else
			{
				detailview = new MarketDetailView(this, briefs, searchview.getSearchKeyword());
				setContentView(detailview);
				contentview = detailview;
				detailview.detailRequestStart();
			}
		}
	}
	
	abstract MarketContent getMarketContent();

}
