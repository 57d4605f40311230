/*
 * Shows the market search box and one AppClassifiedView for each category of a MarketContent. The
 * constructor builds and prepares the category views, and marketRefresh asks each one to refresh.
 * A click on the search icon, or the keyboard's search action, runs trySearch, which passes the
 * keyword to the MarketSearch listener.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.R;

public class MarketBriefView extends FrameLayout implements View.OnClickListener{
	public interface MarketSearch{
		void onMarketSearch(String keyword);
	}
	
	MarketSearch marketSearch;
	ImageView searchIcon;
	EditText editText;
	LinearLayout allapps;
	AppClassifiedView[] classifiedViews;
	
	public MarketBriefView(Context context,MarketContent content, AppClassifiedView.ItemClickListener listener) {
		super(context);
		inflate(context, R.layout.boxapp_applist, this);
		searchIcon = (ImageView)findViewById(R.id.boxapp_searchicon);
		editText = (EditText)findViewById(R.id.boxapp_searchtext);
		searchIcon.setOnClickListener(this);
		editText.setOnEditorActionListener(actionListener);
		
		int count = content.getClassifiedCount();
		classifiedViews = new AppClassifiedView[count];
		int[] lines = content.getClassifiedLines();
		int[] titles = content.getClassifiedTitles();
		String[] appTypes = content.getClassifiedAppTypes();
		String[] subTypes = content.getClassifiedSubTypes();
		allapps = (LinearLayout)findViewById(R.id.boxapp_llappslist);
		// Each inflate appends one category layout to allapps, so child i is the view just added.
		// This holds only if allapps has no children of its own from the layout.
		for(int i=0;i<classifiedViews.length;i++)
		{
			inflate(context,R.layout.boxapp_classifiedview, allapps);
			classifiedViews[i] = (AppClassifiedView)allapps.getChildAt(i);
			// Index i reads the same slot of all four content arrays, so each array must hold at
			// least getClassifiedCount entries.
			classifiedViews[i].perpare(lines[i],titles[i],appTypes[i],subTypes[i],listener);
			int wspec = MeasureSpec.makeMeasureSpec(allapps.getMeasuredWidth(), MeasureSpec.AT_MOST);
			int hspec = MeasureSpec.makeMeasureSpec(allapps.getMeasuredHeight(), MeasureSpec.AT_MOST);
			classifiedViews[i].measureCells(wspec, hspec);
		}
	}
	
	public void marketRefresh()
	{
		for(int i=0;i<classifiedViews.length;i++)
			classifiedViews[i].refreshContent();
	}
	
	public void setMarketSearchListener(MarketSearch mms)
	{
		marketSearch = mms;
	}

	@Override
	public void onClick(View v) {
		trySearch();
	}
	
	TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean rslt = false;
			// Returning true marks the search action as handled; other editor actions are left to
			// default handling.
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				trySearch();
				rslt = true;
			}
			return rslt;
		}
	};
	
	void trySearch()
	{
		CharSequence seq = editText.getText();
		if(seq != null && seq.length() != 0){
			
			String keyword = seq.toString();
			
			// count characters that are not latin letters (only pinyin input is accepted)
			int cnt = 0;
			
			for(char c : keyword.toCharArray()){
				// For example, "abc1" counts '1', which is below 'A', so cnt is 1 and the toast is
				// shown, while "Abc" counts nothing and is searched. Characters between 'Z' and
				// 'a', such as '_', are counted as well.
				if(c < 'A' || c > 'z' || (c < 'a' && c > 'Z'))
					cnt++;
			}
			
			if( cnt == 0){
				if(marketSearch != null)
					marketSearch.onMarketSearch(keyword);
			}else{
				Toast.makeText(getContext(), R.string.boxapp_pinyinput, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
