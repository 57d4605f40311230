/*
 * Builds its layout in code: a title bar above a WebView that takes the remaining height. onCreate
 * sets the title and enables JavaScript and DOM storage, then loads the intent Uri or finishes at
 * once when there is none. Web links stay in the WebView, while other schemes go to whichever app
 * handles them. The back key steps through web history before leaving.
 */
package com.galnovan.boxassistant.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.TitleBarLayout;

/**
 * The shop's web pages: shows the page of the intent's data Uri. The title is the "title_name"
 * of the "show_param" bundle when given, else the page's own title.
 */
public class TxShopMainActivity extends Activity {
	private WebView mWebView;
	private TitleBarLayout mTitleBar;
	private boolean mFixedTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mTitleBar = new TitleBarLayout(this);
		mTitleBar.setBackgroundResource(R.color.tab_head_back);
		mTitleBar.setImageResource(R.drawable.back_btn_selector);
		mTitleBar.setOnTitleClickListener(new TitleBarLayout.OnTitleClickListener() {
			@Override
			public void onItemClick(View v) {
				if (v.getId() == R.id.home) {
					finish();
				}
			}
		});
		root.addView(mTitleBar);
		mWebView = new WebView(this);
		root.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		Bundle param = getIntent().getBundleExtra("show_param");
		String title = param == null ? null : param.getString("title_name");
		// Set only here. When true, onReceivedTitle never overwrites the given title; otherwise
		// the app name shows until the page reports its own.
		mFixedTitle = title != null;
		mTitleBar.setTitle(mFixedTitle ? title : getString(R.string.app_name));

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps http and https pages in this WebView. A link such as tel:
				// or mailto: is sent out as ACTION_VIEW, and returning true stops the WebView from
				// loading it.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (!mFixedTitle && pageTitle != null) {
					mTitleBar.setTitle(pageTitle);
				}
			}
		});
		Uri uri = getIntent().getData();
		if (uri != null) {
			mWebView.loadUrl(uri.toString());
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Destroyed before the activity ends to release the WebView's resources.
		mWebView.destroy();
		super.onDestroy();
	}
}
