// Stand-in for ShareSDK's Platform (closed share SDK, not to be had): share() records the parameters
// with ShareSDK and reports onComplete to the listener (onError when ShareSDK.initSDK was not
// called); no sign-in, nothing is sent.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_SHARE = 9;

	private final String mName;
	private PlatformActionListener mListener;
	private boolean mSsoDisabled;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** true turns single sign-on through the platform's own app off. */
	public void SSOSetting(boolean disable) {
		mSsoDisabled = disable;
	}

	public void share(ShareParams params) {
		if (!ShareSDK.isInitialised()) {
			if (mListener != null) {
				mListener.onError(this, ACTION_SHARE, new IllegalStateException("ShareSDK.initSDK not called"));
			}
			return;
		}
		HashMap<String, Object> map = params.toMap();
		map.put("sso", !mSsoDisabled);
		ShareSDK.record(this, map);
		if (mListener != null) {
			mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public static class ShareParams {
		private final HashMap<String, Object> mParams;

		public ShareParams() {
			mParams = new HashMap<String, Object>();
		}

		public ShareParams(HashMap<String, Object> params) {
			mParams = new HashMap<String, Object>(params);
		}

		public void set(String key, Object value) {
			mParams.put(key, value);
		}

		public void setTitle(String v) {
			set("title", v);
		}

		public void setTitleUrl(String v) {
			set("titleUrl", v);
		}

		public void setText(String v) {
			set("text", v);
		}

		public void setImagePath(String v) {
			set("imagePath", v);
		}

		public void setImageUrl(String v) {
			set("imageUrl", v);
		}

		public void setUrl(String v) {
			set("url", v);
		}

		public void setComment(String v) {
			set("comment", v);
		}

		public void setSite(String v) {
			set("site", v);
		}

		public HashMap<String, Object> toMap() {
			return new HashMap<String, Object>(mParams);
		}
	}
}
