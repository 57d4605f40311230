/*
 * Keeps a local cache of advertisements grouped by ad space and decides which ad and which
 * material each space should show. A background handler thread polls an ad server for per-space
 * state, downloads a zip of changed ads, unpacks it into a new numbered version folder, parses
 * that folder's ad.xml, and then rebuilds the in-memory lists. The same thread checks time-window
 * ads every five seconds and tells registered observers when an ad's window opens or closes.
 * Callers read ads through the synchronized getAdvertising methods, which share the cache lists
 * and index maps with the background thread under the instance lock. init must run once before any
 * other call, since it creates the caches, the handler and the receiver that every other path
 * uses.
 */
package com.galnovan.boxassistant.tv.advertising;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.WindowManager;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.advertising.raw.RawAdvertising;
import com.galnovan.boxassistant.tv.advertising.raw.RawChannel;
import com.galnovan.boxassistant.tv.advertising.raw.RawMaterial;
import com.galnovan.boxassistant.tv.advertising.raw.RawSchedule;
import com.galnovan.boxassistant.tv.advertising.raw.RawShowParam;
import com.galnovan.boxassistant.tv.advertising.raw.ShowType;
import com.galnovan.boxassistant.tv.live.util.FileUtil;
import com.galnovan.boxassistant.tv.live.util.HttpConnectTemplate;
import com.galnovan.boxassistant.tv.live.util.ResponseCallback;
import com.galnovan.boxassistant.tv.live.util.SerializableUtil;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.boxassistant.utils.Unzip;
import com.galnovan.boxassistant.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 广告管理类，以广告位为基础
 */
public class NetADManager {
	// 广告服务器地址
	private static String relAddr = "http://ad-server.example:9999/";

	// 测试服务器地址
	private static String testAddr = "http://" + System.getProperty("boxassistant.serverAddress", "203.0.113.10") + ":10000/";

	// 广告位新版本广播
	private static final String AD_NEW_VERSION_BROADCAST = "VERSION_ADV";

	// 轮询间隔
	private static final int AD_REQUEST_REFRESH_INTERVAL_SHORT = 30 * 1000;
	/**
	 * Poll delays for the refresh cycle: 30 seconds after a failed cycle, one hour after a
	 * successful one.
	 */
	private static final int AD_REQUEST_REFRESH_INTERVAL = 3600 * 1000;
	// 广告任务标志
	private static final int AD_CMD_SAVE_RESULT = 3;
	/**
	 * Message codes handled on the background handler thread created in init.
	 */
	private static final int AD_CMD_REQUEST_AD = 5;
	private static final int AD_CMD_CIRCLE_REQUEST_AD = 6;
	private static final int AD_CMD_CHECK_TIMING_AD = 7;
	// 广告状态
	private static final int AD_STATE_NO_UPDATE = 0;
	/**
	 * Per-space states as the server reports them; FORBIDDEN makes getAdvertising return null for
	 * that space, and UPDATE marks a space whose ad list the last query changed.
	 */
	private static final int AD_STATE_UPDATE = 1;
	private static final int AD_STATE_FORBIDDEN = 2;

	// 版本XML文件名
	private static final String AD_CONFIG_FILE = "ad.xml";
	/**
	 * Root folder for downloads and version folders, chosen in the constructor; each version lives
	 * in a subfolder "ad-<version>" and each ad in a subfolder named by its id.
	 */
	private static String AD_FILE_DIR = "";
	private static final String DOWNLOAD_AD_FILE_NAME = "ad.zip";

	/**
	 * Delay in milliseconds between time-window checks, each of which re-posts the next one.
	 */
	private static final int AD_CHECK_TIME_INTERVAL = 5000;

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static NetADManager netADManager;

	// 广告网络查询器
	private HttpConnectTemplate httpConnectTemplate;
	
	// 广告设置缓存器
	private NetADData netAdData;

	// 服务器地址
	private transient String SERVER_IP = "";

	// 见NetADData
	private transient String netADSerialFileName = "netad.dat";
	// 保存的是spaceid及对应的上次播放的广告索引
	private transient SparseIntArray advIndex;
	// 广告位观察者们
	private transient HashMap<NetADPlayOnTimeObserver, ArrayList<Integer>> observers = new HashMap<NetADPlayOnTimeObserver, ArrayList<Integer>>();
	// 观察者们是否正在做广告，目前是用来在时间结束时决定是否回调
	private transient HashMap<NetADPlayOnTimeObserver, SparseIntArray> observersStatus = new HashMap<NetADPlayOnTimeObserver, SparseIntArray>();
	// spaceid的广告列表
	private transient SparseArray<ArrayList<RawAdvertising>> spaceAdvertisings;
	// 正在播放的广告
	private transient ConcurrentHashMap<Integer, Advertising> observerAdvers;
	// 广告位管理初始化状态
	private transient boolean init;
	/**
	 * Space ids passed to init/reset; refreshADInfos builds one cache list per entry and ignores
	 * ads for any other space.
	 */
	private transient int[] spaceids;
	private transient HandlerThread handlerThread;
	/**
	 * Handler bound to the "adThread" looper, so server queries, downloads, unzipping and the time
	 * checks all run off the caller's thread.
	 */
	private transient Handler handler;
	private transient ADTaskBroadcast adTaskBroadcast;
	// 是否正在查询广告状态
	private transient boolean isRequesting;

	/**
	 * Creates the manager on first use; the constructor only picks the storage folder, and init
	 * must still be called before the manager can be used.
	 */
	public static NetADManager getInstance() {
		if (netADManager == null) {
			netADManager = new NetADManager();
		}
		return netADManager;
	}

	/**
	 * Empties the per-space lists and the remembered ad positions; callers refill them with
	 * refreshADInfos from netAdData.allAdvertising.
	 */
	private void clearCacheData() {
		spaceAdvertisings.clear();
		advIndex.clear();
	}

	/**
	 * 内部实现为一个缓存
	 */
	private static class NetADData implements Serializable {
		/**
		 * Persisted form of the ad cache, written to netad.dat by SerializableUtil and restored in
		 * init. version is the suffix of the current "ad-" folder, allAdvertising holds every
		 * parsed ad for all spaces, and advertingState maps a space id to 0 (no update), 1
		 * (update) or 2 (forbidden).
		 */
		static final long serialVersionUID = 1L;
		// 广告版本号
		int version = 0;
		// 收到的广告列表
		ArrayList<RawAdvertising> allAdvertising;
		// spaceid的状态，0为无更新，1为需要更新，2为禁用
		HashMap<Integer, Integer> advertingState;

		public NetADData() {
			allAdvertising = new ArrayList<RawAdvertising>();
			advertingState = new HashMap<Integer, Integer>();
		}
	}

	/**
	 * Puts the ad folder under the package name on external storage when it is mounted, otherwise
	 * under the app's internal files folder, in both cases ending in "ad/".
	 */
	private NetADManager() {
		String SDCard = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在
			AD_FILE_DIR = SDCard + "/"
					+ AssistantApplication.appContext.getPackageName() + "/"
					+ "ad/";
		} else {
			AD_FILE_DIR = AssistantApplication.appContext.getFilesDir() + "/"
					+ "ad/";
		}
	}

	/**
	 * Runs once per lifetime; a second call returns early until destroy clears the flag. Order
	 * matters here: the caches and netAdData must exist before reset builds the space lists, reset
	 * itself returns early once init is true so it must run before the flag is set, and SERVER_IP
	 * must be chosen before the first refresh message reaches the handler thread.
	 */
	public void init(int[] adSpaces) {
		if (init) {
			return;
		}

		// A missing or unreadable netad.dat makes restore yield null, which is replaced below by
		// an empty NetADData at version 0.
		advIndex = new SparseIntArray();
		spaceAdvertisings = new SparseArray<ArrayList<RawAdvertising>>();
		netAdData = (NetADData) SerializableUtil.restore(AD_FILE_DIR
				+ netADSerialFileName);
		observerAdvers = new ConcurrentHashMap<Integer, Advertising>();
		adTaskBroadcast = new ADTaskBroadcast();

		if (netAdData == null) {
			netAdData = new NetADData();
		}

		File file = new File(AD_FILE_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		Utils.makeNoMedia(AD_FILE_DIR);
		
		// All handler commands run one at a time on this thread, so a refresh cycle and a time
		// check never overlap each other.
		handlerThread = new HandlerThread("adThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				int what = msg.what;
				// Persists the cache on the handler thread when an AD_CMD_SAVE_RESULT message is
				// posted.
				if (what == AD_CMD_SAVE_RESULT) {
					SerializableUtil.save(netAdData, AD_FILE_DIR
							+ netADSerialFileName);
				} else if (what == AD_CMD_REQUEST_AD) {
					int spaceid = msg.arg1;
					tryRefreshADReal(spaceid);
				} else if (what == AD_CMD_CIRCLE_REQUEST_AD) {
					// Dropping queued cycle messages first keeps at most one pending cycle, even
					// when tryRefreshAD() has just posted another one. isRequesting lets
					// tryRefreshAD() skip a restart while a cycle is in progress.
					removeMessages(AD_CMD_CIRCLE_REQUEST_AD);
					synchronized (NetADManager.this) {
						isRequesting = true;
					}

					// A failed cycle, such as an empty server answer or a failed download, retries
					// after 30 seconds; otherwise the next poll comes an hour later.
					boolean hasError = !tryRefreshAllAD();
					if (hasError) {
						handler.sendEmptyMessageDelayed(
								AD_CMD_CIRCLE_REQUEST_AD,
								AD_REQUEST_REFRESH_INTERVAL_SHORT);
					} else {
						handler.sendEmptyMessageDelayed(
								AD_CMD_CIRCLE_REQUEST_AD, AD_REQUEST_REFRESH_INTERVAL);
					}
					synchronized (NetADManager.this) {
						isRequesting = false;
					}
				} else if (what == AD_CMD_CHECK_TIMING_AD) {
					// Re-posting itself turns this into a loop that runs every
					// AD_CHECK_TIME_INTERVAL milliseconds until the thread quits.
					checkOnTimeAD();
					handler.sendEmptyMessageDelayed(AD_CMD_CHECK_TIMING_AD,
							AD_CHECK_TIME_INTERVAL);
				}
			}
		};

		reset(adSpaces);

		NetADClockSyncUtil.getInstance().init();

		// Chooses the production address or the test address, whose host comes from the system
		// property with a fallback.
		if (NetSourceUtil.getInstance().isTest()) {
			SERVER_IP = testAddr;
		} else {
			SERVER_IP = relAddr;
		}

		// 尝试一次发出请求
		handler.sendEmptyMessage(AD_CMD_CIRCLE_REQUEST_AD);
		handler.sendEmptyMessage(AD_CMD_CHECK_TIMING_AD);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AD_NEW_VERSION_BROADCAST);
		AssistantApplication.appContext
				.registerReceiver(adTaskBroadcast, filter);

		// Set last, so destroy and the post-download check in tryRefreshAllAD see the manager as
		// live only after everything above is in place.
		init = true;
	}

	/**
	 * Handles the VERSION_ADV broadcast. It reads a JSON string from the "NotifyArgs" extra and
	 * queues a refresh of the named space.
	 */
	private class ADTaskBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String args = intent.getStringExtra("NotifyArgs");
			if (args != null) {
				try {
					JSONObject jsonObject = new JSONObject(args);
					// A missing "spaceID" yields -1, and then no refresh is queued; malformed JSON
					// is only logged.
					int spaceid = jsonObject.optInt("spaceID", -1);
					jsonObject.optInt("userID", -1);
					if (spaceid != -1) {
						tryRefreshAD(spaceid);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除所有过期数据
	 */
	private void deleteAllExpiredData() {
		// Removes every ad whose schedules no longer cover today from the space list, the
		// persisted list, the state map and the saved index, all under the instance lock.
		synchronized (this) {
			int len = spaceAdvertisings.size();
			for (int i = 0; i < len; i++) {
				int key = spaceAdvertisings.keyAt(i);
				ArrayList<RawAdvertising> ads = spaceAdvertisings.get(key);
				Iterator<RawAdvertising> adIterator = ads.iterator();
				while (adIterator.hasNext()) {
					RawAdvertising ad = adIterator.next();
					if (isAdExpired(ad)) {
						adIterator.remove();
						netAdData.allAdvertising.remove(ad);
						netAdData.advertingState.remove(ad.getSpaceId());
						advIndex.delete(ad.getSpaceId());
					}
				}
			}
		}
	}

	/**
	 * 添加播出时间观察者
	 * 
	 * @param observer
	 * @param spaceIds
	 */
	public void addNetADPlayOnTimeObserver(NetADPlayOnTimeObserver observer,
			ArrayList<Integer> spaceIds) {
		// A second call with the same observer replaces its space list. The map is guarded by its
		// own lock, not the instance lock.
		synchronized (observers) {
			observers.put(observer, spaceIds);
		}
	}

	/**
	 * 删除播出时间观察者
	 * 
	 * @param observer
	 */
	public void removeNetADPlayOnTimeObserver(NetADPlayOnTimeObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
			// The observer's start/end flags are dropped as well, so re-adding it later starts
			// with no ads marked as playing.
			observersStatus.remove(observer);
		}
	}

	/**
	 * 是否初始化过
	 * 
	 */
	public synchronized boolean inited() {
		return init;
	};

	/**
	 * 根据当前频道的spaceid列表去初始化广告位，被执行过一次后再次被执行无效果
	 * 
	 * @param adSpaces
	 */
	public synchronized void reset(int[] adSpaces) {
		if (init) {
			return;
		}
		// Rebuilds the caches for these spaces: folders of other versions are deleted first, then
		// the lists are refilled from netAdData.
		spaceids = adSpaces;
		// 需要根据最新的广告版本号来清理本地其他过期版本号文件
		deleteExpiredFile(netAdData.version);
		// Clearing before refreshADInfos drops saved positions, so the next getAdvertising starts
		// each space at index 0.
		clearCacheData();
		// 刷新此广告位数据
		refreshADInfos();
	}

	/**
	 * 释放广告位管理资源
	 */
	public synchronized void destroy() {
		// Does nothing unless init completed. It closes the last HTTP connection, stops the
		// handler thread and unregisters the receiver; netAdData and its file are kept.
		if (!init) {
			return;
		}
		if (httpConnectTemplate != null) {
			httpConnectTemplate.close();
		}
		spaceids = null;
		spaceAdvertisings.clear();
		observerAdvers.clear();
		if (handlerThread != null) {
			handlerThread.quit();
		}
		if (adTaskBroadcast != null) {
			AssistantApplication.appContext.unregisterReceiver(adTaskBroadcast);
		}
		// tryRefreshAllAD checks this flag after a download, so a cycle that finishes after
		// destroy leaves the caches untouched.
		init = false;
	}

	/**
	 * 检测广告是否过期
	 * 
	 * @param ad
	 * @return true表示已经过期，false表示还没过期
	 */
	private boolean isAdExpired(RawAdvertising ad) {
		// 检测广告是否过期
		ArrayList<RawSchedule> schedules = ad.getSchedules();
		// An ad with no schedules never expires.
		if (schedules == null || schedules.size() == 0) {
			return false;
		}
		for (RawSchedule rawSchedule : schedules) {
			String startTime = rawSchedule.getStartDate();
			String endTime = rawSchedule.getEndDate();
			// A schedule missing either bound makes the whole ad count as expired, even if a later
			// schedule would cover today.
			if (startTime == null || endTime == null) {
				return true;
			}

			Calendar curCal = NetADClockSyncUtil.getInstance().getCurrentTime(
					true);
			// Until the synced clock has a time, no ad is treated as expired.
			if (curCal == null) {
				// 时间未校验好不处理
				return false;
			}
			// Zero-padded "yyyy-MM-dd" strings compare in the same order as the dates they stand
			// for, so plain string comparison checks that today lies within the schedule, both
			// ends included.
			String now = String.format("%04d-%02d-%02d", curCal.get(Calendar.YEAR),
					curCal.get(Calendar.MONTH) + 1, curCal.get(Calendar.DAY_OF_MONTH));
			// The first schedule covering today keeps the ad live; if none does, the loop ends and
			// the ad counts as expired.
			if (startTime.compareTo(now) <= 0 && endTime.compareTo(now) >= 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isAdBelongService(RawAdvertising ad, long identity) {
		// -1 means no channel constraint, so every ad matches.
		if (identity == -1) {
			return true;
		}
		ArrayList<RawChannel> channels = ad.getChannels();
		for (RawChannel rawChannel : channels) {
			// Packs transport stream id and service id into one long in the same way as
			// assembleTsIDAndServiceID; for example tsId 1 and serviceId 5 give 4294967301, which
			// must equal the identity the caller passes.
			long channelId = ((long) (rawChannel.getTsId())) << 32
					| rawChannel.getServiceId();
			if (channelId == identity) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取下一个可用的广告序号
	 * 
	 * @param ads
	 * @return
	 */
	private int getNextValidADIndex(int originIndex,
			ArrayList<RawAdvertising> ads, long identity) {
		if (ads == null || ads.size() == 0) {
			return -1;
		}

		// The search starts just after the current ad and wraps, so the current ad is tried last.
		// With 3 ads and originIndex 2 it checks 0, 1, 2 and returns -1 if none is unexpired and
		// on the channel.
		int targetIdex = originIndex + 1;
		if (targetIdex >= ads.size()) {
			targetIdex = 0;
		}

		int initIndex = targetIdex;
		do {
			RawAdvertising ad = ads.get(targetIdex);
			if (!isAdExpired(ad) && isAdBelongService(ad, identity)) {
				return targetIdex;
			}
			targetIdex++;
			if (targetIdex >= ads.size()) {
				targetIdex = 0;
			}
		} while (targetIdex != initIndex);
		return -1;
	}

	/**
	 * 获取下一个有效的素材索引
	 * 
	 * @param rawAD
	 * @return
	 */
	private int getNextValidMaterialIndex(RawAdvertising rawAD) {
		if (rawAD == null) {
			return -1;
		}
		ArrayList<RawMaterial> materials = rawAD.getMaterials();
		if (materials == null || materials.size() == 0) {
			return -1;
		}
		// Each call moves one step past the stored material index. With 2 materials and current
		// index 1 it returns 2, which isADHasMaterialShow treats as past the end and resets to -1.
		int index = rawAD.getCurrentIndex();
		if (index >= materials.size()) {
			return -1;
		}
		return index + 1;
	}

	/**
	 * 获取下一个在当前播出时间范围内的有效素材索引
	 * 
	 * @param rawAD
	 * @return
	 */
	private int getNextValidMaterialIndexOnTime(RawAdvertising rawAD) {
		if (rawAD == null) {
			return -1;
		}
		ArrayList<RawMaterial> materials = rawAD.getMaterials();
		if (materials == null || materials.size() == 0) {
			return -1;
		}

		// An ad with no material chosen yet (-1) begins at material 0. The loop then wraps once
		// through all materials and returns the first one with a show window that includes the
		// current time.
		int originIndex = rawAD.getCurrentIndex();
		if (originIndex == -1) {
			originIndex++;
		}
		int targetIndex = originIndex;

		do {
			RawMaterial material = materials.get(targetIndex);
			int showParamIndex = getMaterialNotExpiredIndex(material);
			if (showParamIndex != -1) {
				return targetIndex;
			}
			targetIndex++;
			if (targetIndex >= materials.size()) {
				targetIndex = 0;
			}
		} while (targetIndex != originIndex);
		return -1;
	}

	/**
	 * 获取素材在当前时间所处的播出参数索引，没有则返回-1
	 * 
	 * @param material
	 * @return
	 */
	private int getMaterialNotExpiredIndex(RawMaterial material) {
		int index = -1;
		// Repeat-play ads have no time windows, so they always get -1 here.
		if (material == null || material.getAdvertising().getShowType() == ShowType.REPEAT_PLAY) {
			return index;
		}
		Calendar curCal = NetADClockSyncUtil.getInstance().getCurrentTime(true);
		if (curCal == null) {
			// 时间未校验好不处理
			return index;
		}
		// "HH:mm:ss" strings with zero padding compare correctly as text. For example "09:30:00"
		// falls inside a window from "09:00:00" to "10:00:00", both ends included.
		String nowStr = String.format("%02d:%02d:%02d", curCal.get(Calendar.HOUR_OF_DAY),
				curCal.get(Calendar.MINUTE), curCal.get(Calendar.SECOND));
		ArrayList<RawShowParam> showParams = material.getShowParams();
		for (index = 0; index < showParams.size(); index++) {
			RawShowParam showParam = showParams.get(index);
			String startTime = showParam.getStartTime();
			String endTime = showParam.getEndTime();
			if (startTime.compareTo(nowStr) <= 0
					&& endTime.compareTo(nowStr) >= 0) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * 根据原始广告生成广告
	 * 
	 * @param rawAD
	 * @return
	 */
	private Advertising assembleAdvertising(RawAdvertising rawAD) {
		// Builds the view object for the material chosen by the preceding isADHasMaterialShow
		// call, which sets the ad's current index; it must be called after that check.
		Advertising ad = new Advertising();
		ad.id = rawAD.getId();
		ad.param = rawAD.getSpaceParam();
		ad.showType = rawAD.getShowType();
		ArrayList<RawMaterial> materials = rawAD.getMaterials();
		// Returns null when there is no material list or the stored index lies past it.
		if (materials == null || rawAD.getCurrentIndex() > materials.size()) {
			return null;
		}
		RawMaterial material = materials.get(rawAD.getCurrentIndex());
		ad.mparam = material.getParam();
		ad.mType = material.getType();
		assembleTsIDAndServiceID(rawAD, ad);
		// 按时间播出的广告需要记录播出结束时间
		if (rawAD.getShowType() == ShowType.TIMING_PLAY) {
			// For timed ads the window found here gives the endTime, which checkOnTimeAD later
			// compares against the clock to decide when the ad stops.
			int paramIndex = getMaterialNotExpiredIndex(material);
			if (paramIndex != -1) {
				material.setCurrentShowParamIndex(paramIndex);
				ArrayList<RawShowParam> showParams = material.getShowParams();
				if (showParams.size() > paramIndex) {
					ad.endTime = showParams.get(paramIndex).getEndTime();
				}
			}
		}
		return ad;
	}

	/**
	 * Folder holding one ad's files in the current version, such as AD_FILE_DIR + "ad-4/17/" for
	 * version 4 and ad 17; it moves whenever version is incremented.
	 */
	public synchronized String getCurrentADAbsoluteDir(int adid) {
		return AD_FILE_DIR + "ad-" + netAdData.version + "/" + adid + "/";
	}

	/**
	 * @param spaceId
	 * @return
	 */
	public Advertising getAdvertising(int spaceId) {
		return getAdvertising(spaceId, -1);
	}

	/**
	 * Picks the next material for the ad and stores it as the ad's current index. On failure it
	 * sets -1 and returns false. Repeat-play ads step one material per call, so on the call after
	 * the last material this returns false and the next call starts again at material 0; timed ads
	 * look for a material whose window includes now.
	 */
	private boolean isADHasMaterialShow(RawAdvertising ad) {
		int mIndex = -1;
		if (ad.getShowType() == ShowType.REPEAT_PLAY) {
			mIndex = getNextValidMaterialIndex(ad);
		} else if (ad.getShowType() == ShowType.TIMING_PLAY) {
			mIndex = getNextValidMaterialIndexOnTime(ad);
		}
		// Any show type other than repeat or timed leaves mIndex at -1, so such ads never have a
		// material to show.
		if (mIndex == -1 || mIndex >= ad.getMaterials().size()) {
			ad.setCurrentIndex(-1);
			return false;
		} else {
			ad.setCurrentIndex(mIndex);
			return true;
		}
	}

	/**
	 * 获取广告实体
	 * 
	 * @param spaceId
	 * @return
	 */
	public synchronized Advertising getAdvertising(int spaceId, long progIdentity) {
		// Returns the ad to show for a space, or null when the space is forbidden, empty, or has
		// no playable ad for the given channel identity (-1 accepts any channel).
		if (netAdData == null) {
			return null;
		}
		// States are written from server answers in getNeedUpdateAdIds, so a space the server has
		// forbidden stays hidden until a later answer changes it.
		Integer stateCode = netAdData.advertingState.get(spaceId);
		if (stateCode != null && stateCode == AD_STATE_FORBIDDEN) {
			return null;
		}
		ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceId);
		if (ads == null || ads.size() == 0) {
			return null;
		}
		// A space with no saved position reads as 0, and a position left past the end of a shorter
		// list also falls back to 0.
		int curIndex = advIndex.get(spaceId);
		if (curIndex >= ads.size()) {
			curIndex = 0;
		}
		// The saved position only moves when this ad cannot be shown, so one ad keeps serving
		// while its repeat materials step forward. The material check runs before the channel
		// check, so it advances the material index even when the channel then fails.
		RawAdvertising curAd = ads.get(curIndex);
		// 如果广告没有过期，又有可播出的素材并且属于当前的频道，则播放此广告
		if (!isAdExpired(curAd) && isADHasMaterialShow(curAd)
				&& isAdBelongService(curAd, progIdentity)) {
			return assembleAdvertising(curAd);
		}
		// 寻找下一个可用的广告，同时考虑播出节目id的约束
		int adIndex = getNextValidADIndex(curIndex, ads, progIdentity);
		// No other ad in the space is unexpired and on this channel.
		if (adIndex == -1) {
			return null;
		}
		RawAdvertising ad = ads.get(adIndex);
		boolean isMaterial = isADHasMaterialShow(ad);
		if (!isMaterial) {
			return null;
		}
		// The position is saved only once the replacement ad actually has a material to show.
		advIndex.put(spaceId, adIndex);
		return assembleAdvertising(ad);
	}

	/**
	 * 判定一个原始广告是否可用
	 * 
	 * @param ad
	 * @return
	 */
	private boolean isRawAdvertingIsValid(RawAdvertising ad) {
		boolean isValid = false;
		if (ad != null) {
			ArrayList<RawMaterial> materials = ad.getMaterials();
			if (materials.size() == 0) {
				return false;
			}
			Iterator<RawMaterial> it = materials.iterator();
			while (it.hasNext()) {
				RawMaterial matl = it.next();
				// 这里需要先通过类型判定，否则一些非文件类型的广告（如普通文本）会通不过验证
				if (matl.getType() != ADType.VIDEO && matl.getType() != ADType.PIC) {
					continue;
				}
				// Video and picture materials must name a file in their JSON param, and that file
				// must exist in the current version folder; any other material type passes without
				// a check.
				try {
					JSONObject json = new JSONObject(matl.getParam());
					String filename = json.optString("filename");
					if (filename == null || filename.equals("")) {
						return false;
					}
					// The path uses the current version, so the check must run before version is
					// incremented or after the new folder is fully unpacked.
					String srcPath = getCurrentADAbsoluteDir(ad.getId())
							+ filename;
					File srcFile = new File(srcPath);
					if (!srcFile.exists()) {
						return false;
					}
				} catch (JSONException e) {
					return false;
				}
			}
			return true;
		}
		return isValid;
	}

	/**
	 * 根据spaceids刷新广告位缓存
	 */
	private void refreshADInfos() {
		// Replaces each registered space's list with a new empty list, sets the state of any space
		// without one to "no update", and then copies matching ads from allAdvertising. Ads for
		// spaces not in spaceids stay only in the persisted list.
		if (spaceids != null) {
			for (int i = 0; i < spaceids.length; i++) {
				int spaceId = spaceids[i];
				// Replacing the list means any ad removed from allAdvertising also disappears from
				// the cache here.
				spaceAdvertisings.put(spaceId, new ArrayList<RawAdvertising>());
				if (netAdData.advertingState.get(spaceId) == null) {
					System.out
							.println("################ refresh state set no update");
					netAdData.advertingState.put(spaceId, AD_STATE_NO_UPDATE);
				}
			}
			Iterator<RawAdvertising> iterator = netAdData.allAdvertising
					.iterator();
			while (iterator.hasNext()) {
				RawAdvertising ad = iterator.next();
				// The contains check keeps an ad that appears twice in allAdvertising from being
				// listed twice in one space.
				if (spaceAdvertisings.get(ad.getSpaceId()) != null
						&& !spaceAdvertisings.get(ad.getSpaceId()).contains(ad)) {
					spaceAdvertisings.get(ad.getSpaceId()).add(ad);
				}
			}
		}
	}

	/**
	 * Single-space version used after a one-space download. Unlike the full version it keeps the
	 * existing list and only adds ads not yet in it.
	 */
	private void refreshADInfos(int spaceid) {
		if (spaceAdvertisings.get(spaceid) == null) {
			spaceAdvertisings.put(spaceid, new ArrayList<RawAdvertising>());
		}
		if (netAdData.advertingState.get(spaceid) == null) {
			netAdData.advertingState.put(spaceid, AD_STATE_NO_UPDATE);
		}
		Iterator<RawAdvertising> iterator = netAdData.allAdvertising.iterator();
		while (iterator.hasNext()) {
			RawAdvertising ad = iterator.next();
			if (ad.getSpaceId() != spaceid) {
				continue;
			}
			if (spaceAdvertisings.get(ad.getSpaceId()) != null
					&& !spaceAdvertisings.get(ad.getSpaceId()).contains(ad)) {
				spaceAdvertisings.get(ad.getSpaceId()).add(ad);
			}
		}
	}

	// ///////////////////////服务器交互///////////////////////////////////////

	private void parseConfig(InputStream inputStream) {
		// Appends one RawAdvertising per <ad> element of the downloaded ad.xml to the persisted
		// list. A parse error stops reading but keeps the ads already added.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("ad")) {
						RawAdvertising ad = new RawAdvertising();
						ad.fillInfos(parser);
						netAdData.allAdvertising.add(ad);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取所有广告位的查询状态所需要的JSONARRAY
	 * 
	 * @return
	 */
	private String getAllADQueryStateJsons() {
		// Builds the query for every cached space, such as [{"spaceId":"12","advIds":"3,7"}],
		// listing only ads whose files are present. A space with no usable ads gets an empty
		// advIds string, so the server can report what it is missing.
		JSONArray jsonArray = new JSONArray();
		int len = spaceAdvertisings.size();
		for (int i = 0; i < len; i++) {

			JSONObject jsonObject = new JSONObject();
			int spaceId = spaceAdvertisings.keyAt(i);
			ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceId);
			StringBuilder advIdsStr = new StringBuilder();
			if (ads.size() > 0) {
				boolean isFirstFlag = true;
				for (int j = 0; j < ads.size(); j++) {
					if (isRawAdvertingIsValid(ads.get(j))) {
						if (isFirstFlag) {
							advIdsStr.append(ads.get(j).getId());
							isFirstFlag = false;
						} else {
							advIdsStr.append("," + ads.get(j).getId());
						}
					}
				}
			}
			try {
				// spaceId is sent as a string, and getNeedUpdateAdIds reads it back with
				// getString.
				jsonObject.put("spaceId", spaceId + "");
				jsonObject.put("advIds", advIdsStr.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}

		return jsonArray.toString();

	}

	/**
	 * 获取指定广告位的查询状态所需要的字符串
	 * 
	 * @param spaceId
	 * @return
	 */
	private String getAdIdsForQueryState(int spaceId) {
		// Comma-joined ids of the space's ads whose files are present, or an empty string when the
		// space is unknown or has no such ads; tryRefreshADReal skips the query when this is
		// empty.
		ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceId);
		if (ads == null) {
			return "";
		}
		StringBuilder advIdsStr = new StringBuilder();
		boolean isFirstFlag = true;
		if (ads.size() > 0) {
			for (int j = 0; j < ads.size(); j++) {
				if (isRawAdvertingIsValid(ads.get(j))) {
					if (isFirstFlag) {
						advIdsStr.append(ads.get(j).getId());
						isFirstFlag = false;
					} else {
						advIdsStr.append("," + ads.get(j).getId());
					}
				}
			}
		}
		return advIdsStr.toString();
	}

	/**
	 * 获取所有过期的广告id列表
	 * 
	 * @return
	 */
	private String getAllExpiredIds() {
		// Collects ids of ads flagged expired in spaces the last query marked for update.
		// unzipAndCreateNewADBasePreVersion uses this list to delete those ads' folders from the
		// copied version.
		StringBuilder result = new StringBuilder();
		boolean isIdsFirst = true;
		Set<Integer> keySets = netAdData.advertingState.keySet();
		Iterator<Integer> iterator = keySets.iterator();
		while (iterator.hasNext()) {
			int key = iterator.next();
			// Only spaces in the update state can hold ads that checkNeedUpdateAdIds flagged as
			// expired during the current cycle.
			if (netAdData.advertingState.get(key) != AD_STATE_UPDATE) {
				continue;
			}
			ArrayList<RawAdvertising> ads = spaceAdvertisings.get(key);
			if (ads == null) {
				continue;
			}
			Iterator<RawAdvertising> advIterator = ads.iterator();
			while (advIterator.hasNext()) {
				RawAdvertising ad = advIterator.next();
				if (ad.isExpired()) {
					if (isIdsFirst) {
						result.append(ad.getId());
						isIdsFirst = false;
						continue;
					}
					result.append("," + ad.getId());
				}
			}
		}
		return result.toString();
	}

	/**
	 * 删除所有过期数据
	 */
	private void clearAllExpiredData() {
		// Drops flagged ads from both the space list and the persisted list, then resets each
		// updated space to "no update". put on an existing key is not a structural change, so the
		// key iterator keeps working.
		Set<Integer> keySets = netAdData.advertingState.keySet();
		Iterator<Integer> iterator = keySets.iterator();
		while (iterator.hasNext()) {
			int key = iterator.next();
			if (netAdData.advertingState.get(key) != AD_STATE_UPDATE) {
				continue;
			}
			ArrayList<RawAdvertising> ads = spaceAdvertisings.get(key);
			if (ads != null) {
				Iterator<RawAdvertising> advIterator = ads.iterator();
				while (advIterator.hasNext()) {
					RawAdvertising ad = advIterator.next();
					if (ad.isExpired()) {
						netAdData.allAdvertising.remove(ad);
						advIterator.remove();
					}
				}
			}
			// The state is reset even when the space has no cached list.
			netAdData.advertingState.put(key, AD_STATE_NO_UPDATE);
		}
	}

	/**
	 * Same selection as getAllExpiredIds, restricted to one space; it returns an empty string
	 * unless that space is in the update state.
	 */
	private String getExpiredAdIds(int spaceId) {
		StringBuilder result = new StringBuilder();
		boolean isIdsFirst = true;
		if (netAdData.advertingState.get(spaceId) != AD_STATE_UPDATE) {
			return result.toString();
		}
		ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceId);
		if (ads == null) {
			return result.toString();
		}
		Iterator<RawAdvertising> advIterator = ads.iterator();
		while (advIterator.hasNext()) {
			RawAdvertising ad = advIterator.next();
			if (ad.isExpired()) {
				if (isIdsFirst) {
					result.append(ad.getId());
					isIdsFirst = false;
					continue;
				}
				result.append("," + ad.getId());
			}
		}
		return result.toString();
	}

	/**
	 * 检查需要更新的广告ids，同时标记过期的广告
	 * 
	 * @param spaceId
	 */
	private String checkNeedUpdateAdIds(int spaceId, String newAdvIds) {
		// Compares the server's id list for a space with the local list. It returns the ids that
		// must be downloaded and flags local ads that are not in the server list. Example: local
		// ads 3 (files present), 5 (file missing) and 8, server "3,5,9": 5 is flagged and
		// requested, 9 is requested, 3 is kept, and 8 is flagged because the server no longer
		// lists it, giving "5,9".
		StringBuilder result = new StringBuilder();
		int needUpdateIndex = 0;

		ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceId);
		if (ads == null) {
			return result.toString();
		}
		String[] ids = null;
		ids = newAdvIds.split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				int id = 0;
				boolean exists = true;
				try {
					id = Integer.parseInt(ids[i]);
				} catch (Exception e) {
					// Entries that are not numbers are nulled, so they are left out of the request
					// and the second pass skips them.
					ids[i] = null;
					continue;
				}
				int j = 0;
				for (; j < ads.size(); j++) {
					RawAdvertising ad = ads.get(j);
					boolean isValid = false;
					if (ad.getId() == id) {
						isValid = isRawAdvertingIsValid(ad);
						if (isValid) {
							exists = true;
						} else {
							ad.setExpired(true);
							exists = false;
						}
						break;
					}
				}
				// An id is requested when no local ad has it, or when the local ad's files are
				// missing.
				if (j >= ads.size() || (j < ads.size() && !exists)) {
					if (needUpdateIndex != 0) {
						result.append("," + ids[i]);
					} else {
						result.append(ids[i]);
					}
					needUpdateIndex++;
				}
			}
			// 不在新列表中的广告标记为过期
			Iterator<RawAdvertising> advIterator = ads.iterator();
			// The second pass looks for each local ad in the server list; an ad that is not found
			// is flagged expired.
			while (advIterator.hasNext()) {
				RawAdvertising ad = advIterator.next();
				int j = 0;
				for (; j < ids.length; j++) {
					try {
						int id = Integer.parseInt(ids[j]);
						if (ad.getId() == id) {
							break;
						}
					} catch (Exception e) {
						continue;
					}
				}
				if (j >= ids.length) {
					ad.setExpired(true);
				}
			}
		} else {
			Iterator<RawAdvertising> advIterator = ads.iterator();
			while (advIterator.hasNext()) {
				RawAdvertising ad = advIterator.next();
				boolean isValid = isRawAdvertingIsValid(ad);
				if (!isValid) {
					ad.setExpired(true);
					if (needUpdateIndex != 0) {
						result.append("," + ad.getId());
					} else {
						result.append(ad.getId());
					}
					needUpdateIndex++;
				}
			}
		}
		return result.toString();
	}

	/**
	 * 根据查询结果获得所有可能需要更新的广告ids结果
	 * 
	 * @param queryJson
	 * @return
	 */
	private String getNeedUpdateAdIds(String queryJson) {
		// Reads the server's per-space answers, stores each space's new state, and joins the
		// download ids from every space marked for update. A JSONException, for example from a
		// missing key, stops the loop and returns the ids gathered so far.
		StringBuilder result = new StringBuilder();
		try {
			JSONArray jsonArray = new JSONArray(queryJson);
			int len = jsonArray.length();
			int needUpdateIndex = 0;
			for (int i = 0; i < len; i++) {
				JSONObject jsonOrigin = jsonArray.getJSONObject(i);
				String spaceIdStr = jsonOrigin.getString("spaceId");
				// The state is stored for every space in the answer, so a FORBIDDEN state (2)
				// takes effect in getAdvertising right away.
				int state = jsonOrigin.getInt("newState");
				int spaceId = -1;
				if (spaceIdStr != null && !spaceIdStr.trim().equals("")) {
					spaceId = Integer.parseInt(spaceIdStr);
					netAdData.advertingState.put(spaceId, state);
				}
				// Only spaces in the update state are compared; the others keep their ads
				// unchanged.
				if (state == AD_STATE_UPDATE) {
					String adIds = jsonOrigin.getString("advIds");
					if (adIds == null || adIds.trim().equals("")) {
						continue;
					}
					String neededAdvIds = checkNeedUpdateAdIds(spaceId, adIds);
					if (needUpdateIndex != 0) {
						result.append("," + neededAdvIds);
					} else {
						result.append(neededAdvIds);
					}
					needUpdateIndex++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * 删除本地其他过期的文件夹，指定版本以外的所有ad文件夹中所属文件会被删掉
	 * 
	 * @param curVersion
	 */
	private void deleteExpiredFile(int curVersion) {
		// Deletes every subfolder whose name starts with "ad" and whose part after "-" differs
		// from curVersion. For example, "ad-3" goes when curVersion is 4, while the file ad.zip is
		// left alone because it is not a folder.
		File file = new File(AD_FILE_DIR);
		File[] fileList = file.listFiles();
		if (fileList == null) {
			return;
		}
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				String name = fileList[i].getName();
				if (name.startsWith("ad")) {
					String[] strs = name.split("-");
					if (strs != null && strs.length >= 2) {
						if (Integer.parseInt(strs[1]) != curVersion) {
							// 删除文件夹
							try {
								FileUtil.delAllFiles(fileList[i]
										.getCanonicalPath());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * @return null表示unzip失败，否则返回文件夹后缀
	 */
	private String unzipAndCreateNewADBasePreVersion() {
		// Returns null when no download is present, so a failed or missing download never creates
		// a new version.
		String downloadFile = AD_FILE_DIR + DOWNLOAD_AD_FILE_NAME;
		File adZip = new File(downloadFile);
		if (!adZip.exists()) {
			return null;
		}
		// 将新版本以前的文件夹复制到next版本文件夹下，然后将过期的文件夹移除
		int nextVersion = netAdData.version + 1;
		// The next version starts as a copy of the current one, so ads that did not change keep
		// their files and only the downloaded ads are unpacked over them.
		String originDir = AD_FILE_DIR + "/ad-" + netAdData.version + "/";
		String newDir = AD_FILE_DIR + "/ad-" + nextVersion + "/";
		File newFile = new File(newDir);
		// Leftovers from an earlier attempt at the same version number are removed first.
		if (newFile.exists()) {
			FileUtil.delAllFiles(newDir);
		}

		// At version 0 there is nothing to copy, so an empty folder is created for the first
		// download.
		if (netAdData.version > 0) {
			File originFile = new File(originDir);
			//之前的版本文件夹不一定存在
			if (originFile.exists()){
				FileUtil.copyDirectiory(originDir, newDir);
				String expiredIds = getAllExpiredIds();
				if (expiredIds != null && expiredIds.trim().length() > 0) {
					String[] expiredDirs = expiredIds.split(",");
					if (expiredDirs != null) {
						for (int i = 0; i < expiredDirs.length; i++) {
							FileUtil.delAllFiles(newDir + expiredDirs[i]);
						}
					}
				}
			}
		} else {
			File newVersionDir = new File(newDir);
			newVersionDir.mkdir();
		}

		// 解压
		try {
			// The zip is rejected unless every entry resolves inside newDir.
			if (!isZipInsideDir(downloadFile, newDir)) {
				return null;
			}
			Unzip.deCompress(downloadFile, newDir);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// 删除源文件
		adZip.delete();
		// This also deletes the previous version's folder, while netAdData.version still names it.
		// The caller must increment the version before file paths resolve again.
		deleteExpiredFile(nextVersion);
		return "ad-" + nextVersion;
	}

	/**
	 * 检查压缩包内所有条目解压后是否都位于目标文件夹内
	 */
	private static boolean isZipInsideDir(String zipPath, String dir) {
		// Each entry name is resolved against dir and compared by canonical path. An entry like
		// "../x" resolves outside the base, so the method returns false; read errors also return
		// false.
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			String base = new File(dir).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Canonical paths remove ".." segments and symbolic links, so the prefix check
				// sees the real target path.
				String path = new File(dir, entry.getName()).getCanonicalPath();
				// The separator added to the prefix stops a sibling folder such as "ad-10" from
				// passing when the base is "ad-1".
				if (!path.equals(base) && !path.startsWith(basePrefix)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 尝试刷新所有广告信息
	 */
	public synchronized void tryRefreshAD() {
		// Restarts the refresh cycle immediately instead of waiting for its timer, unless a cycle
		// is already running.
		if (!isRequesting) {
			handler.removeMessages(AD_CMD_CIRCLE_REQUEST_AD);
			handler.sendEmptyMessage(AD_CMD_CIRCLE_REQUEST_AD);
		}
	}

	/**
	 * 尝试刷新所有广告信息
	 */
	protected boolean tryRefreshAllAD() {
		// 调用查询接口得到更新ids
		String queryJson = getAllADQueryStateJsons();
		// Runs one full refresh on the handler thread: query all spaces, work out which ids to
		// fetch, download them, unpack a new version, parse ad.xml, then rebuild caches and save.
		// It returns false on a step that failed, so the cycle retries after the short delay.
		if (queryJson == null || queryJson.trim().length() == 0) {
			return false;
		}
		// An empty answer, which is also what a failed connection gives, counts as a failure.
		String advState = queryAllAdvStates(queryJson);
		if (advState == null || advState.equals("")) {
			return false;
		}
		String needUpdateIds;
		synchronized (NetADManager.this) {
			// Taken under the lock because it writes advertingState and flags ads that
			// getAdvertising reads.
			needUpdateIds = getNeedUpdateAdIds(advState);
		}
		if (needUpdateIds == null || needUpdateIds.trim().length() == 0) {
			return true;
		}
		// 发起下载
		String downloadFile = AD_FILE_DIR + DOWNLOAD_AD_FILE_NAME;
		// A partial or failed download is deleted so the next attempt starts without it.
		boolean res = tryDownloadAD(needUpdateIds, downloadFile);
		if (!res) {
			File adZip = new File(downloadFile);
			if (adZip.exists()) {
				adZip.delete();
			}
			return false;
		}
		String result = unzipAndCreateNewADBasePreVersion();
		if (result == null) {
			return false;
		}
		String configPath = AD_FILE_DIR + result + "/" + AD_CONFIG_FILE;
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(configPath);
			// New ads are appended to allAdvertising here, before the version is incremented, so
			// no reader sees them until refreshADInfos runs below.
			parseConfig(stream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return true;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (NetADManager.this) {
			// destroy may have run during the download; in that case the unpacked files stay, but
			// the caches are not touched.
			if (!init) {
				return true;
			}
			// The increment makes getCurrentADAbsoluteDir point at the folder just unpacked. The
			// flagged ads are then removed and every space list is rebuilt from the updated list.
			netAdData.version++;
			clearAllExpiredData();
			clearCacheData();
			refreshADInfos();
		}
		SerializableUtil.save(netAdData, AD_FILE_DIR + netADSerialFileName);
		return true;
	}

	/**
	 * 尝试强制刷新指定spaceid的广告信息
	 */
	public void tryRefreshAD(int spaceid) {
		// Queues a single-space refresh on the handler thread; it runs between cycles, never
		// alongside one.
		Message msg = handler.obtainMessage();
		msg.what = AD_CMD_REQUEST_AD;
		msg.arg1 = spaceid;
		handler.sendMessage(msg);
	}

	/**
	 * @param spaceid
	 * @return 更新失败则返回false
	 */
	private boolean tryRefreshADReal(int spaceid) {
		// 查询过期检测及可能需要更新的ids
		String queryIds = getAdIdsForQueryState(spaceid);
		// Single-space version of tryRefreshAllAD. A space with no usable local ads is never
		// queried.
		if (queryIds == null || queryIds.trim().length() == 0) {
			return false;
		}
		String advState = queryAdvStates(spaceid, queryIds);
		if (advState == null || advState.equals("")) {
			return false;
		}
		String needUpdateIds;
		// Expired ads of this space are removed before the download, and its state goes back to
		// "no update", so a failed download still leaves the space without them.
		synchronized (this) {
			// 获取可能需要更新的数据
			needUpdateIds = getNeedUpdateAdIds(advState);
			// 删除此广告位的过期数据
			if (netAdData.advertingState.get(spaceid) == AD_STATE_UPDATE) {
				ArrayList<RawAdvertising> ads = spaceAdvertisings.get(spaceid);
				if (ads != null) {
					Iterator<RawAdvertising> advIterator = ads.iterator();
					while (advIterator.hasNext()) {
						RawAdvertising ad = advIterator.next();
						if (ad.isExpired()) {
							netAdData.allAdvertising.remove(ad);
							advIterator.remove();
						}
					}
				}
				netAdData.advertingState.put(spaceid, AD_STATE_NO_UPDATE);
			}

			if (needUpdateIds == null || needUpdateIds.trim().length() == 0) {
				return true;
			}
		}

		// 发起下载请求
		String downloadFile = AD_FILE_DIR + DOWNLOAD_AD_FILE_NAME;
		// On failure the downloaded zip is left in place, and the next unzip attempt uses whatever
		// it holds.
		boolean res = tryDownloadAD(needUpdateIds, downloadFile);
		if (!res) {
			return false;
		}

		String result = unzipAndCreateNewADBasePreVersion();
		if (result == null) {
			return false;
		}
		String configPath = AD_FILE_DIR + result + "/" + AD_CONFIG_FILE;
		FileInputStream stream = null;
		synchronized (this) {
			try {
				stream = new FileInputStream(configPath);
				parseConfig(stream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return true;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Only this space's list is refilled, so other spaces keep their current lists while
			// the version moves on.
			netAdData.version++;
			refreshADInfos(spaceid);
		}
		SerializableUtil.save(netAdData, AD_FILE_DIR + netADSerialFileName);
		return true;
	}

	private void notifyNetADPlayOnTimeObservers(RawAdvertising rawAd,
			Advertising ad, int spaceId, boolean isEnd) {
		// Each observer keeps flags per ad id: bit 1 means a start was delivered. A start fires
		// only when bit 1 is clear, so the repeated five-second calls do not repeat it. An end
		// fires only when bit 1 is set and bit 2 is clear, and it resets the flags to 0 so the
		// next window can start again.
		synchronized (observers) {
			Set<NetADPlayOnTimeObserver> keySet = observers.keySet();
			Iterator<NetADPlayOnTimeObserver> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				NetADPlayOnTimeObserver observer = iterator.next();
				ArrayList<Integer> observerSpaceIds = observers.get(observer);
				if ((observerSpaceIds != null)
						&& (observerSpaceIds.contains(spaceId))) {
					SparseIntArray adIds = observersStatus.get(observer);
					if (adIds == null) {
						adIds = new SparseIntArray();
						observersStatus.put(observer, adIds);
					}
					// An ad never seen by this observer reads as 0, so its first call delivers a
					// start.
					int flags = adIds.get(rawAd.getId());
					// End calls pass a null ad; only spaceId reaches netAdTimeEnd.
					if (isEnd) {
						// 说明当前在做广告，并且没回调过时间结束，此处进行回调
						if ((flags & 1) != 0 && (flags & 2) == 0) {
							observer.netAdTimeEnd(spaceId);
						}
						adIds.put(rawAd.getId(), 0);
						continue;
					}
					if ((flags & 1) == 0) {
						observer.netAdTimeStart(ad, spaceId);
					}
					adIds.put(rawAd.getId(), 1);
				}
			}
		}
	}

	/**
	 * Compares the current "HH:mm:ss" with endTime as text, so "10:00:01" is past an end of
	 * "10:00:00" while "10:00:00" itself is still inside.
	 */
	private boolean isTimeOutNow(String endTime) {
		Calendar curCal = NetADClockSyncUtil.getInstance().getCurrentTime(true);
		// If the clock has not synced yet, the window counts as over, so checkOnTimeAD ends any ad
		// in progress.
		if (curCal == null) {
			// 时间未校验好不处理
			return true;
		}
		String nowStr = String.format("%02d:%02d:%02d", curCal.get(Calendar.HOUR_OF_DAY),
				curCal.get(Calendar.MINUTE), curCal.get(Calendar.SECOND));
		if (endTime.compareTo(nowStr) >= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Collects the packed tsId/serviceId identity of every channel into relatedProgIdentity; an ad
	 * with no channels leaves the field unassigned.
	 */
	private void assembleTsIDAndServiceID(RawAdvertising rawAdv, Advertising adv) {
		ArrayList<Long> relatedProgIdentities = new ArrayList<Long>();
		ArrayList<RawChannel> channels = rawAdv.getChannels();
		for (RawChannel rawChannel : channels) {
			long identity = (((long) rawChannel.getTsId()) << 32)
					| rawChannel.getServiceId();
			relatedProgIdentities.add(identity);
			adv.relatedProgIdentity = relatedProgIdentities;
		}
	}

	/**
	 * 检测时间类型广告时间是否到达
	 */
	private void checkOnTimeAD() {
		// Runs every five seconds on the handler thread and drives start/end notifications for
		// timed ads. observerAdvers records the ad currently in its window, keyed by ad id.
		int len = spaceAdvertisings.size();
		for (int i = 0; i < len; i++) {
			int spaceid = spaceAdvertisings.keyAt(i);
			ArrayList<RawAdvertising> advs = spaceAdvertisings.get(spaceid);
			if (advs == null) {
				continue;
			}
			for (int j = 0; j < advs.size(); j++) {
				// Only timed ads whose schedules still cover today are checked; ads still in the
				// list are checked even if a refresh is under way.
				RawAdvertising ad = advs.get(j);
				// 为了避免在检测的时候做了广告更新操作，导致广告数据被删除，所以只要还在广告列表里的广告均进行时间判断，但是得判断是否尚未过期
				if (ad.getShowType() != ShowType.TIMING_PLAY || isAdExpired(ad)) {
					continue;
				}
				// An entry here means a start was already announced for this ad.
				Advertising adver = observerAdvers.get(ad.getId());
				if (adver != null) {
					String endTime = adver.getEndTime();
					// While the window is still open the observers are notified again, which is a
					// no-op for those already started. Once it closes they get an end, and the ad
					// is looked up afresh below.
					if (endTime != null) {
						// 表示自己正在发广告
						if (!isTimeOutNow(endTime)) {
							notifyNetADPlayOnTimeObservers(ad, adver, spaceid,
									false);
							continue;
						} else {
							notifyNetADPlayOnTimeObservers(ad, null, spaceid, true);
							observerAdvers.remove(ad.getId());
						}
					}
				}
				// 需要判断广告里的素材是否在时间播出范围内
				boolean isMaterial = isADHasMaterialShow(ad);
				// Skips the ad when none of its materials has a window that includes now.
				if (!isMaterial) {
					continue;
				}
				// The new entry carries the window's endTime, which later checks compare against
				// the clock.
				Advertising adverShow = assembleAdvertising(ad);
				observerAdvers.put(ad.getId(), adverShow);
				notifyNetADPlayOnTimeObservers(ad, adverShow, spaceid, false);
			}
		}
	}

	/**
	 * 查询广告位状态请求接口
	 * 
	 * @return
	 */
	private String queryAllAdvStates(String queryParam) {
		// Sends the JSON from getAllADQueryStateJsons, URL-encoded, together with the target box's
		// number and area code, or with both left blank when there is no target. It returns the
		// body text or an empty string.
		String queryEncoded = null;
		try {
			queryEncoded = URLEncoder.encode(queryParam, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}
		String requestURL = null;
		// The userId and areaCode parameters come from the currently connected box, if any.
		BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
		if (boxInfo != null) {
			requestURL = SERVER_IP
					+ "as/advServiceAction.do?action=queryAdvStates&userId="
					+ boxInfo.boxNum + "&areaCode=" + boxInfo.areaCode
					+ "&queryParam=" + queryEncoded;
		} else {
			requestURL = SERVER_IP
					+ "as/advServiceAction.do?action=queryAdvStates&userId=&areaCode=&queryParam="
					+ queryEncoded;
		}
		final StringBuilder queryResult = new StringBuilder();
		httpConnectTemplate = new HttpConnectTemplate(requestURL);
		httpConnectTemplate.execute(new ResponseCallback() {
			@Override
			public void execute(HttpResponse response) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent()));
					StringBuilder result = new StringBuilder();
					String strTmp;
					// Lines are joined without separators, which is harmless for the JSON the
					// caller parses.
					while ((strTmp = reader.readLine()) != null) {
						result.append(strTmp);
					}
					queryResult.append(result.toString());
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Returns whatever the callback appended by the time execute returns; an empty string is
		// treated as a failed query.
		return queryResult.toString();
	}

	/**
	 * 查询广告位状态请求接口，这为单个广告位请求
	 * 
	 * @return
	 */
	private String queryAdvStates(final int spaceId, String adIds) {
		// Single-space query. The server answers in the "newState" and "advIds" headers, which are
		// repacked into the same array shape as the all-spaces answer so getNeedUpdateAdIds can
		// read both.
		String adIdsEncoded = null;
		try {
			adIdsEncoded = URLEncoder.encode(adIds, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}
		String requestURL = null;
		BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
		if (boxInfo != null) {
			requestURL = SERVER_IP
					+ "as/advServiceAction.do?action=queryAdvStates&userId="
					+ boxInfo.boxNum + "&areaCode=" + boxInfo.areaCode
					+ "&spaceId=" + spaceId + "&advIds=" + adIdsEncoded;
		} else {
			requestURL = SERVER_IP
					+ "as/advServiceAction.do?action=queryAdvStates&userId=&areaCode=&spaceId="
					+ spaceId + "&advIds=" + adIdsEncoded;
		}
		final StringBuilder queryResult = new StringBuilder();
		httpConnectTemplate = new HttpConnectTemplate(requestURL);
		httpConnectTemplate.execute(new ResponseCallback() {
			@Override
			public void execute(HttpResponse response) {
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("spaceId", spaceId);
					// A missing header leaves its key out, and the later getString or getInt on
					// that key then throws and ends parsing.
					Header[] stateHeaders = response
							.getHeaders("newState");
					if (stateHeaders.length > 0){
						String state = stateHeaders[0].getValue();
						jsonObject.put("newState", state);
					}
					Header[] adIds = response.getHeaders("advIds");
					if (adIds.length > 0) {
						String ids = adIds[0].getValue();
						jsonObject.put("advIds", ids);
					}
					jsonArray.put(jsonObject);
					// Once the callback runs, the result is never empty, even when both headers
					// are missing.
					queryResult.append(jsonArray.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return queryResult.toString();
	}

	@SuppressWarnings("deprecation")
	private String getResolution() {
		WindowManager wm = (WindowManager) AssistantApplication.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Sent as "height_width", for example "1080_1920".
		return metrics.heightPixels + "_" + metrics.widthPixels;
	}

	/**
	 * 尝试下载广告
	 * 
	 * @return
	 */
	private boolean tryDownloadAD(final String requestIds,
			final String outputFile) {
		// Requests a zip of the given ad ids sized for this screen and writes it to outputFile. It
		// returns true only if the callback copied the whole body.
		final String resolution = getResolution();
		final AtomicBoolean isDownOver = new AtomicBoolean(false);
		String requestIdsEncoded = null;
		String resolutionEncoded = null;
		try {
			requestIdsEncoded = URLEncoder.encode(requestIds, "UTF-8");
			resolutionEncoded = URLEncoder.encode(resolution, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		// Unlike the state queries, this request carries no box number or area code.
		String requestURL = SERVER_IP
				+ "as/advServiceAction.do?action=downloadAdv&advIds="
				+ requestIdsEncoded + "&resolution=" + resolutionEncoded;
		httpConnectTemplate = new HttpConnectTemplate(requestURL);
		httpConnectTemplate.execute(new ResponseCallback() {
			@Override
			public void execute(HttpResponse response) {
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				try {
					bis = new BufferedInputStream(response.getEntity()
							.getContent());
					fos = new FileOutputStream(outputFile);
					byte[] buffer = new byte[4096];
					int readLen = -1;
					// Copies the body in 4 KB chunks straight into the file, replacing any earlier
					// download.
					while ((readLen = bis.read(buffer)) != -1) {
						fos.write(buffer, 0, readLen);
					}
					fos.flush(); // 注意此处须要将流中的数据全部输入到文件中
					// The flag is set only after the last write and flush, so an exception partway
					// through leaves it false.
					isDownOver.set(true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Reads the flag as it stands when execute returns, and that value is the download result
		// the caller acts on.
		return isDownOver.get();
	}
}
