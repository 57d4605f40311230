/*
 * Turns timed advertising events for space ids 4 (caption) and 5 (corner) into on-screen ads,
 * shown one at a time per ad type. start() registers an observer with NetADManager. While ads are
 * not forbidden, netAdTimeStart parses each event's JSON into an ADRollMessage or ADCorner,
 * appends it to that type's queue, and lazily creates the type's Handler and polling thread. About
 * once a second the thread posts message 8888 if the queue has a head and no view of that type is
 * showing; the handler then builds a view, shows the head and dequeues it. The maps are guarded by
 * the manager's monitor. init(context) must come before the first show, and setForbidden(false)
 * before any ad is accepted.
 */
package com.galnovan.boxassistant.tv.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.tv.advertising.ads.AD;
import com.galnovan.boxassistant.tv.advertising.ads.ADCorner;
import com.galnovan.boxassistant.tv.advertising.ads.ADRollMessage;
import com.galnovan.boxassistant.tv.advertising.views.ADView;
import com.galnovan.boxassistant.tv.advertising.views.CornerAdView;
import com.galnovan.boxassistant.tv.advertising.views.SubtitleView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMessageManager {
	private static final String TAG = "NotifyMessage";
	private static final int CAPTION_ID = 0x04;
	private static final int CORNER_ID = 0x05;
	/**
	 * Per-type FIFO queues keyed by AD.getType(). addAd appends and delAdByType removes index 0,
	 * so the head is always the oldest ad not yet shown.
	 */
	private SparseArray<ArrayList<AD>> ads = new SparseArray<ArrayList<AD>>();
	/**
	 * Holds the most recent view created for each type. The polling thread checks its isShow() to
	 * decide whether the next ad may be shown.
	 */
	private SparseArray<ADView> views = new SparseArray<ADView>();
	/**
	 * Holds one polling thread per type. stop() clears this map, so the next ad after a stop
	 * starts a fresh thread.
	 */
	private SparseArray<NotifyTaskRunnable> runnables = new SparseArray<NotifyTaskRunnable>();
	/**
	 * Holds one Handler per type. It is created once and stop() never clears it, so later starts
	 * reuse the same Handler and its Looper.
	 */
	private SparseArray<Handler> handlers = new SparseArray<Handler>();
	private Context context;
	private NetADManager netADManager = null;
	private NotifyMessageObserver observer;
	private static NotifyMessageManager notifyMessageManager;
	// 设置禁止播放
	private boolean isForbidden = true;

	/**
	 * Makes init(context) keep only the first context passed after construction or after stop().
	 */
	private boolean init = false;

	private NotifyMessageManager() {
		netADManager = NetADManager.getInstance();
		observer = new NotifyMessageObserver();
	}

	/**
	 * Unregisters the observer and cancels each polling thread; the semaphore release wakes the
	 * thread at once. It then hides the current views and empties the queues, so pending ads are
	 * discarded. Messages already posted to a Handler may still run afterwards, but they find an
	 * empty queue and only log.
	 */
	public synchronized void stop() {
		if (observer != null) {
			netADManager.removeNetADPlayOnTimeObserver(observer);
		}
		int len = runnables.size();
		for (int i = 0; i < len; i++) {
			NotifyTaskRunnable runnable = runnables.valueAt(i);
			if (runnable != null) {
				runnable.cancel();
			}
		}
		int viewsLen = views.size();
		for (int i = 0; i < viewsLen; i++) {
			ADView view = views.valueAt(i);
			if (view != null) {
				view.hide();
			}
		}
		runnables.clear();
		views.clear();
		ads.clear();
		isForbidden = true;
		init = false;
	}

	/**
	 * Asks NetADManager to report play-time events for CAPTION_ID and CORNER_ID to this manager's
	 * observer.
	 */
	public void start() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(CAPTION_ID);
		ids.add(CORNER_ID);
		netADManager.addNetADPlayOnTimeObserver(observer, ids);
	}

	/**
	 * Builds a new view on every call: types 0 to 3 give a SubtitleView with that direction, 4
	 * gives a CornerAdView, and any other type gives null. With null the ad is never shown or
	 * dequeued. This uses context, so init must have run first.
	 */
	private ADView getADView(int type) {
		ADView view = null;
		if (type == NotifyType.LEFT_TO_RIGHT || type == NotifyType.RIGHT_TO_LEFT
				|| type == NotifyType.TOP_TO_DOWN || type == NotifyType.DOWN_TO_TOP) {
			view = new SubtitleView(context.getApplicationContext(), type);
		} else if (type == NotifyType.CORNER) {
			view = new CornerAdView(context.getApplicationContext());
		}
		return view;
	}

	/**
	 * 获取可以显示的消息
	 * 
	 * @param type
	 * @return
	 */
	private synchronized AD getAdByType(int type) {
		// Peeks at the head without removing it, so a failed or skipped show leaves the ad queued
		// for the next poll.
		ArrayList<AD> adsTemp = ads.get(type);
		if (adsTemp == null || adsTemp.size() == 0) {
			return null;
		}
		return adsTemp.get(0);
	}

	/**
	 * 删除已经显示的消息
	 * 
	 * @param type
	 * @return
	 */
	private synchronized AD delAdByType(int type) {
		ArrayList<AD> adsTemp = ads.get(type);
		if (adsTemp == null || adsTemp.size() == 0) {
			return null;
		}
		return adsTemp.remove(0);
	}

	private synchronized void addAd(AD ad) {
		ArrayList<AD> adsTemp = ads.get(ad.getType());
		if (adsTemp == null) {
			adsTemp = new ArrayList<AD>();
			ads.put(ad.getType(), adsTemp);
		}
		adsTemp.add(ad);
	}

	/**
	 * Runs under the monitor. It returns early on an empty queue; otherwise it creates the Handler
	 * and thread for the type only if they are missing. Repeated ads therefore share one thread
	 * per type.
	 */
	private synchronized void startShowAd(int type) {
		final int currentType = type;
		ArrayList<AD> messages = ads.get(currentType);
		if (messages == null || messages.size() <= 0) {
			return;
		}
		NotifyTaskRunnable runnable = runnables.get(currentType);
		Handler handlerTemp = handlers.get(currentType);
		if (handlerTemp == null) {
			// new Handler() without a Looper argument binds to the Looper of the calling thread.
			// The first startShowAd call for a type must therefore come on a thread that has a
			// Looper, and every show for that type runs on that thread.
			Handler handler = new Handler() {
				private int type = currentType;

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// 显示滚动消息
					case 8888:
						Context contextTemp = context.getApplicationContext();
						if (contextTemp != null) {
							AD message = getAdByType(type);
							if (message == null) {
								ALog.i("message is null,no need show");
								break;
							}
							ADView adView = getADView(type);
							if (adView != null) {
								synchronized (NotifyMessageManager.this) {
									views.put(type, adView);
								}
								ALog.i("show message type:" + type);
								adView.show(message);
								// Removes the head only after show() returns, so a show() that
								// throws leaves the ad queued.
								delAdByType(type);
							}
						}
					default:
						break;
					}
				}
			};
			handlers.put(currentType, handler);
		}
		if (runnable == null) {
			runnable = new NotifyTaskRunnable();
			runnable.type = currentType;
			runnables.put(currentType, runnable);
			new Thread(runnable).start();
		}
	}

	/**
	 * Queues the ad, then makes sure its type has a Handler and a polling thread.
	 */
	private void receiveAd(AD ad, int[] rollTimes) {
		addAd(ad);
		startShowAd(ad.getType());
	}

	public void init(Context context) {
		if (!init) {
			this.context = context;
			init = true;
		}
	}

	/**
	 * Creates the single instance on the first call and returns the same object afterwards.
	 */
	public static NotifyMessageManager getInstance() {
		if(notifyMessageManager == null){
			notifyMessageManager = new NotifyMessageManager();
		}
		return notifyMessageManager;
	}

	public synchronized void setForbidden(boolean forbidden) {
		this.isForbidden = forbidden;
	}

	/**
	 * netAdTimeEnd is empty, so an ad keeps its place in the queue and on screen when its time
	 * window ends.
	 */
	private class NotifyMessageObserver implements
			NetADPlayOnTimeObserver {

		@Override
		public void netAdTimeEnd(int spaceid) {
		}

		@Override
		public void netAdTimeStart(Advertising advertising, int spaceid) {
			// Holds the manager's monitor during parsing and queueing, so events are handled one
			// at a time and cannot interleave with stop(). A corner ad without a srcPath (no
			// mparam) is dropped.
			synchronized (NotifyMessageManager.this) {
				if(!isForbidden){
					if (spaceid == CAPTION_ID) {
						ADRollMessage rollMsg = assembleADRollMessage(advertising);
						if (rollMsg != null) {
							receiveAd(rollMsg, null);
						}
					} else if (spaceid == CORNER_ID) {
						ADCorner corner = assembleADCorner(advertising);
						if (corner != null && corner.getSrcPath() != null) {
							receiveAd(corner, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Polls one ad type until cancel() is called.
	 */
	private class NotifyTaskRunnable implements Runnable {
		int type;
		boolean runFlag = true;

		/**
		 * Starts with one permit, so the first tryAcquire returns at once. Only cancel() releases
		 * a permit, so every later tryAcquire waits the full 1000 ms. This gives a poll about once
		 * per second, and cancel cuts that wait short so the loop can exit.
		 */
		Semaphore sem = new Semaphore(1);

		public void cancel() {
			this.runFlag = false;
			sem.release();
		}

		@Override
		public void run() {
			while (true) {
				try {
					// An InterruptedException is printed and the loop keeps going; only runFlag
					// ends it.
					sem.tryAcquire(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!runFlag) {
					break;
				}
				notifyTask();
			}
		}

		/**
		 * Posts 8888 when there is a head and either no view exists or the current view is hidden.
		 * For example, with two captions queued: the first tick posts and the first caption is
		 * shown and dequeued. Later ticks do nothing while isShow() is true, and the tick after
		 * the view hides posts again for the second caption.
		 */
		private void notifyTask() {
			synchronized (NotifyMessageManager.this) {
				AD message = getAdByType(type);
				if (message != null) {
					ADView adView = views.get(type);
					if (adView == null) {
						System.out.println("rollView isnull! type is:" + type);
						Handler handler = handlers.get(type);
						if (handler != null) {
							handler.sendEmptyMessage(8888);
						}
					} else {
						if (!adView.isShow()) {
							Handler handler = handlers.get(type);
							if (handler != null) {
								handler.sendEmptyMessage(8888);
							}
						}
					}
				}
			}
		}

	}
	
	/**
	 * Accepts only mtype PIC. Missing numeric keys become -1, and a JSONException from either JSON
	 * string yields null.
	 */
	private ADCorner assembleADCorner(Advertising advertising) {
		if (advertising.getMType() != ADType.PIC) {
			return null;
		}
		String adParam = advertising.getParam();
		String mParam = advertising.getMparam();
		ADCorner corner = new ADCorner();
		try {
			if (adParam != null) {
				JSONObject jsonAdParam = new JSONObject(adParam);
				int x = jsonAdParam.optInt("x", -1);
				int y = jsonAdParam.optInt("y", -1);
				long showDuration = jsonAdParam.optLong("showDuration", -1);
				corner.setX(x);
				corner.setY(y);
				corner.setShowDuration(showDuration);
			}
			if (mParam != null) {
				JSONObject jsonMParam = new JSONObject(mParam);
				String filename = jsonMParam.optString("filename");
				String absoluteAfterCacheFolder = NetADManager.getInstance().getCurrentADAbsoluteDir(advertising.getId());
				// The cache directory and filename are joined by plain concatenation with no
				// separator added. A missing filename gives "", which leaves just the directory.
				String srcPath = absoluteAfterCacheFolder + filename;
				corner.setSrcPath(srcPath);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			corner = null;
		}
		return corner;
	}

	/**
	 * Accepts only mtype TEXT. Missing numeric keys become -1, and a JSONException from either JSON
	 * string yields null.
	 */
	private ADRollMessage assembleADRollMessage(Advertising advertising) {
		if (advertising.getMType() != ADType.TEXT) {
			return null;
		}
		String adParam = advertising.getParam();
		String mParam = advertising.getMparam();

		ADRollMessage adRoll = new ADRollMessage();
		try {
			if (adParam != null) {
				JSONObject jsonAdParam = new JSONObject(adParam);
				int times = jsonAdParam.optInt("displayTimes", -1);
				int x = jsonAdParam.optInt("x", -1);
				int y = jsonAdParam.optInt("y", -1);
				int rate = jsonAdParam.optInt("rate", -1);
				int type = jsonAdParam.optInt("type", -1);
				// optString returns "" for a missing key, so the null check below never filters
				// anything. Parsing "" then throws NumberFormatException and the default
				// 0xb0ffffff is kept.
				String color = jsonAdParam.optString("backgroundcolor");
				int backgroundcolor = 0xb0ffffff;
				if (color != null) {
					int index = color.indexOf('#');
					if (index != -1) {
						color = color.substring(index + 1);
					}
					try {
						// Text after the last-found '#' is read as hex, and the int cast keeps the
						// low 32 bits. For example, "#B3000000" gives 0xB3000000, which has alpha
						// B3.
						long tColorL = Long.parseLong(color, 16);
						backgroundcolor = (int) (tColorL & 0xffffffff);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				adRoll.setX(x);
				adRoll.setY(y);
				adRoll.setRate(rate);
				adRoll.setBackgroundcolor(backgroundcolor);
				adRoll.setType(type);
				adRoll.setRollTimes(times);
			}
			if (mParam != null) {
				JSONObject jsonMParam = new JSONObject(mParam);
				String tcolor = jsonMParam.optString("color");
				int textColor = 0xff000000;
				if (tcolor != null) {
					try {
						// No '#' is stripped here. "FF0000" parses to 0x00FF0000, which has zero
						// alpha. "#FF0000" fails to parse and keeps opaque black, 0xff000000.
						long tColorL = Long.parseLong(tcolor, 16);
						textColor = (int) (tColorL & 0xffffffff);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				int textSize = jsonMParam.optInt("size", -1);
				String msg = jsonMParam.optString("text");
				ALog.i("roll msg:::" + msg);
				adRoll.setMsg(msg);
				adRoll.setTextColor(textColor);
				adRoll.setTextSize(textSize);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			adRoll = null;
		}
		return adRoll;
	}
}
