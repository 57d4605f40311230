package com.galnovan.boxassistant.cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.galnovan.boxassistant.R;

import java.util.HashMap;

/**
 * One-key share: show() lists ShareSDK's platforms in a dialog and shares the content set here
 * on the one picked. The outcome is toasted and passed to the callback on the main thread;
 * cancelling the list counts as a cancelled share. ShareSDK.initSDK must have been called.
 */
public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private boolean disableSSO;
	private PlatformActionListener callback;

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		params.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		params.setText(text);
	}

	public void setImagePath(String imagePath) {
		params.setImagePath(imagePath);
	}

	public void setImageUrl(String imageUrl) {
		params.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		params.setUrl(url);
	}

	public void setComment(String comment) {
		params.setComment(comment);
	}

	public void setSite(String site) {
		params.setSite(site);
	}

	/** Signs in through the web page instead of the platform's own app. */
	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	/** The platform list is always shown as a dialog. */
	public void setDialogMode() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(final Context context) {
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setTitle(R.string.share)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, platforms[which]);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.onCancel(null, Platform.ACTION_SHARE);
						}
					}
				}).show();
	}

	private void share(final Context context, Platform platform) {
		platform.SSOSetting(disableSSO);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				report(context, "分享成功", p, action, res, null);
			}

			@Override
			public void onError(Platform p, int action, Throwable t) {
				report(context, "分享失败", p, action, null, t);
			}

			@Override
			public void onCancel(Platform p, int action) {
				report(context, "取消分享", p, action, null, null);
			}
		});
		platform.share(params);
	}

	/** On the main thread: toasts the outcome, then passes it on (done with res, failed with t, else cancelled). */
	private void report(final Context context, final String toast, final Platform p, final int action,
			final HashMap<String, Object> res, final Throwable t) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
				if (callback == null) {
					return;
				}
				if (res != null) {
					callback.onComplete(p, action, res);
				} else if (t != null) {
					callback.onError(p, action, t);
				} else {
					callback.onCancel(p, action);
				}
			}
		});
	}
}
