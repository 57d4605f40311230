/*
 * Shows a scrolling list of app detail entries, built either from search results or from a
 * category's briefs. A start method fetches the first app's detail. Each OnDetailRequestFinished
 * callback then adds an entry on the handler's thread and asks RequestDetail for the next brief,
 * so details load one at a time and in order. leftcnt counts the details still expected. Once it
 * reaches zero, a drag that ends at the bottom of the scroll view requests ten more briefs or the
 * next search page, and OnBriefRequestFinished restarts the same chain.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MarketDetailView extends FrameLayout implements AppDetailListener, 
															 View.OnTouchListener, AppBriefListener, BoxAppModel.InstalledListener 
{
	TextView title;
	LinearLayout infoList;
	ScrollView scroll;

	boolean moved = false;
	/**
	 * Details still expected from the current batch; loadMore does nothing while this is above
	 * zero, so a new batch is never requested while one is still loading.
	 */
	AtomicInteger leftcnt = new AtomicInteger(0);
	
	LayoutInflater inflater;
	Handler handler;
	RequestDetail request;
	AppBrief firstApp;
	
	String searchkw;
	int curpage;
	ArrayList<AppBrief> apps;
	
	String mAppType;
	String mSubType;

	public MarketDetailView(Context context, AppBrief firstApp) {
		super(context);
		inflate(context, R.layout.boxapp_detailist, this);
		title = (TextView)findViewById(R.id.boxapp_appinfo_classifiedtitle);
		infoList = (LinearLayout)findViewById(R.id.boxapp_appinfo_list);
		scroll = (ScrollView)findViewById(R.id.boxapp_appinfo_detailscroll);
		scroll.setOnTouchListener(this);
		this.firstApp = firstApp;
		// Bound to the looper of the constructing thread; detail callbacks post through it so
		// entries are added on that thread.
		handler = new Handler();
		searchkw = null;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BoxAppProtocol.getInstance().getBoxAppModel().setInstalledListener(this);
	}
	
	public MarketDetailView(Context context, ArrayList<AppBrief> apps, String kw) {
		// apps must be non-empty, because its first entry becomes the app fetched first.
		this(context, apps.get(0));
		this.apps = apps;
		searchkw = kw;
		// Search results start at page 1, and loadMore advances from here.
		curpage = 1;
	}

	public void detailRequestStart() {
		if (apps == null || apps.size() == 0)
			return;
		title.setText(R.string.boxapp_searchedapps);
		request = new RequestDetail(apps, firstApp);
		request.requestStart();
		leftcnt.set(apps.size());
	}

	public void detailRequestStart(AppClassifiedView classified) {
		mAppType = classified.getClassifiedType();
		mSubType = classified.getClassifiedSubType();
		int resId = classified.getTitleTextResId();
		if (resId != -1)
			title.setText(resId);
		
		leftcnt.set(classified.getAppBriefs().size());
		request = new RequestDetail(classified.getAppBriefs(), firstApp);
		request.requestStart();
	}

	@Override
	public void OnDetailRequestFinished(AppDetail app) {
		// Null results are counted too, so a batch still drains to zero and loadMore can run
		// again.
		leftcnt.decrementAndGet();
		if (app != null)
			handler.post(new UIRunnable(app));
		request.requestNext();
	}
	
	@Override
	public void OnInstalled(String packname, boolean success) {
		int childcnt = infoList.getChildCount();
		for (int i = 0; i < childcnt; i++) {
			// Every child is expected to be an AppInfoView tagged with its AppDetail; the loop
			// stops at the first package that matches.
			AppInfoView infoview = (AppInfoView)infoList.getChildAt(i);
			AppDetail detail = (AppDetail)infoview.getTag();
			if (detail.packname.equals(packname)) {
				infoview.updateInstallStatus(success);
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			moved = true;
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				moved = false;
				// True only when the bottom of the content is exactly in view, e.g. scrollY 600
				// plus height 400 equals a list height of 1000.
				if (scroll.getScrollY() + scroll.getHeight() == infoList.getHeight()) {
					loadMore();
					return true;
				}
			}
			break;
		}
		
		return false;
	}
	
	void loadMore() {
		if (leftcnt.get() <= 0) {
			// Reserves a batch of ten: with 25 entries shown, the request covers positions 25 to
			// 35, and leftcnt stays above zero until results arrive.
			leftcnt.set(10);
			if (searchkw == null) {
				int curcnt = infoList.getChildCount();
				new DBOpenApi().requestAppList(mAppType, mSubType, curcnt, 
						curcnt + leftcnt.get(), this);
			}
			else {
				curpage++;
				new DBOpenApi().requestAppListByKeyword(searchkw, curpage, this);
			}
		}
	}
	
	@Override
	public void OnBriefRequestFinished(ArrayList<AppBrief> apps) {
		if (apps == null || apps.size() <= 0) {
			// No more results; zero lets a later drag try again.
			leftcnt.set(0);
			return;
		}
		
		leftcnt.set(apps.size());
		// There is no first app to skip here, so requestNext starts at index 0.
		request = new RequestDetail(apps, null);
		request.requestNext();
	}

	/**
	 * Walks a list of briefs one request at a time, with curRequest as the index of the next brief
	 * to fetch. The brief passed as first is fetched by requestStart and skipped when it is met in
	 * the list.
	 */
	class RequestDetail {
		ArrayList<AppBrief> briefs;
		AppBrief brief;
		int curRequest;
		
		public RequestDetail(ArrayList<AppBrief> apps, AppBrief first) {
			briefs = apps;
			brief = first;
			curRequest = 0;
		}
		
		public void requestStart() {
			new DBOpenApi().requestAppDetail(brief, MarketDetailView.this);
		}
		
		public void requestNext() {
			if (curRequest < briefs.size()) {
				AppBrief tmp = briefs.get(curRequest);
				// Skips the brief already fetched by requestStart; if that brief was the last one,
				// the chain ends.
				if (brief != null && tmp.appid.equals(brief.appid)) {
					curRequest++;
					if (curRequest >= briefs.size())
						return;
					tmp = briefs.get(curRequest);
				}
				curRequest++;
				new DBOpenApi().requestAppDetail(tmp, MarketDetailView.this);
			}
		}
	}
	
	class UIRunnable implements Runnable {
		AppDetail detail;
		
		public UIRunnable(AppDetail app) {
			detail = app;
		}
		
		@Override
		public void run() {
			AppInfoView infoView = (AppInfoView)MarketDetailView.this.inflater.inflate(
					R.layout.boxapp_appinfo, MarketDetailView.this.infoList,
					false);
			infoView.applyFromAppDetail(detail);
			MarketDetailView.this.infoList.addView(infoView);
		}
	}
}
