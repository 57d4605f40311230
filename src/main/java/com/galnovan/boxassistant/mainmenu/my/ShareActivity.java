/*
 * Sets up the share SDK, fills one OnekeyShare with the app name and the shared URL, and lets the
 * share callback end the activity. The activity therefore lives only as long as the share flow.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.app.Activity;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.cn.sharesdk.onekeyshare.OnekeyShare;
import com.galnovan.boxassistant.social.shared.view.SharedConst;

import java.util.HashMap;

/**
 * My -> share: shares the app's link through the one-key share list and closes when the share
 * is done, failed or cancelled (RESULT_OK only for a completed share).
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		String name = getString(R.string.app_name);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setDialogMode();
		oks.setTitle(name);
		oks.setTitleUrl(SharedConst.USER_SHARED_URL);
		// The same URL serves as the title link, the tail of the text and the link. For an app
		// name X the text reads "X " followed by the URL.
		oks.setText(name + " " + SharedConst.USER_SHARED_URL);
		oks.setUrl(SharedConst.USER_SHARED_URL);
		oks.setSite(name);
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				finish();
			}

			@Override
			public void onCancel(Platform platform, int action) {
				finish();
			}
		});
		// Called only after the callback is set, so every share outcome reaches the handlers that
		// close this activity.
		oks.show(this);
	}
}
