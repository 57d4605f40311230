// Stand-in for ShareSDK (closed Mob sign-in/share SDK, not to be had): hands out Platform objects by
// name and records every share as "<platform> {param=value, ...}" in a list that tests read. The
// platform list is the system property stand-in.share.platforms (comma separated).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShareSDK {
	private static Context sContext;
	private static final Map<String, Platform> sPlatforms = new LinkedHashMap<String, Platform>();
	private static final List<String> sShares = new ArrayList<String>();

	public static void initSDK(Context context) {
		sContext = context;
	}

	static boolean isInitialised() {
		return sContext != null;
	}

	public static synchronized Platform getPlatform(String name) {
		Platform p = sPlatforms.get(name);
		if (p == null) {
			p = new Platform(name);
			sPlatforms.put(name, p);
		}
		return p;
	}

	public static Platform[] getPlatformList() {
		String names = System.getProperty("stand-in.share.platforms",
				"Wechat,WechatMoments,QQ,SinaWeibo,ShortMessage");
		List<Platform> list = new ArrayList<Platform>();
		for (String n : names.split(",")) {
			if (n.trim().length() > 0) {
				list.add(getPlatform(n.trim()));
			}
		}
		return list.toArray(new Platform[list.size()]);
	}

	static void record(Platform p, Map<String, Object> params) {
		synchronized (sShares) {
			sShares.add(p.getName() + " " + new TreeMap<String, Object>(params));
		}
	}

	/** A copy of the shares made so far. */
	public static List<String> getShares() {
		synchronized (sShares) {
			return new ArrayList<String>(sShares);
		}
	}

	public static void clearShares() {
		synchronized (sShares) {
			sShares.clear();
		}
	}
}
