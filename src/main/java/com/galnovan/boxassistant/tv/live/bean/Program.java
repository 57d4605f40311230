/*
 * Holds one program's tuning and stream parameters and fetches its EPG data from NetEpgManager: a
 * schedule for a date, the present event and the following event. Each retrieve call cancels that
 * kind's previous request and wraps the new one in a SIRequestProxy. Replies come back through a
 * NetEpgListener and are posted to one handler thread shared by every instance. There they update
 * the cached present or following event and reach the caller's EventListener. After a reply, the
 * proxy re-requests when the first returned event ends, and a timeout check posts null if no reply
 * comes. Where both locks are taken, the Program lock comes before the proxy lock.
 */
package com.galnovan.boxassistant.tv.live.bean;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galnovan.boxassistant.tv.live.RuntimingConfig;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.epg.NetEpgListener;
import com.galnovan.boxassistant.tv.live.epg.NetEpgManager;
import com.galnovan.boxassistant.tv.live.epg.NetEvent;
import com.galnovan.boxassistant.tv.live.epg.SIRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * 节目类,处理节目信息及epg请求的业务逻辑
 */
public class Program implements Serializable {
	private static final String TAG = "commonProgramImpl";
	/**
	 * Timeout in milliseconds for re-requests started by RequestIntervalRunnable. These
	 * re-requests use it in place of the caller's original timeout.
	 */
	private static final int TIME_OUT = 8000;
	/**
	 * Request kind codes, stored in SIRequestProxy.type. They decide which cached event a reply
	 * updates and which retrieve method a re-request calls.
	 */
	private static final int SCHE_EPG_TYPE = 1;
	private static final int FOLLOW_EPG_TYPE = 2;
	private static final int PRESENT_EPG_TYPE = 3;
	
	/**
	 * The only request source value the shown code sets. PostEventRunnable logs "tuner" for any
	 * other value.
	 */
	private static final int EPG_REQUEST_TYPE_NET = 1;
	
	private static final long serialVersionUID = 3709075836359375493L;
	private int type;		//节目类型
	private int logicnum;	//节目逻辑号
	private String name; 	//节目名称
	//终端分组id
	private int stbGroupId;
	//终端分组下逻辑id
	private int stbLogicId;
	private int freq;		//频点
	private int modulation;//调制方式
	private int symbolRate;//符号率
	private int tsid;		//ts流id
	private int serviceId;//service id
	private int videoPid;//视频pid
	private int audioPid;//音频pid
	private int pcrPid;	//pcr pid
	private String livePath; //流媒体地址
	
	/**
	 * Static, so a single thread serves all Program instances, and its queued runnables run one at
	 * a time. Retrieve calls from other threads can still overlap them, which is why the runnables
	 * also lock.
	 */
	private static Handler handler = null;
	private static HandlerThread handlerThread = null;
	/**
	 * Last present and following events received. getPresentEvent and getFollowingEvent hide them
	 * once they are out of date.
	 */
	private EpgEvent present = null;
	private EpgEvent following = null;
	/**
	 * The pending proxy for each request kind. Each retrieve call cancels it before replacing it.
	 * It is transient, so it is not serialized.
	 */
	private transient SIRequestProxy scheRequest = null;
	private transient SIRequestProxy pRequest;
	private transient SIRequestProxy fRequest;
	
	/*
	 * 节目的频道map
	 */
	private HashMap channelMap = new HashMap();
	
	/**
	 * getJoinedGroups hands out this same list, so callers change it in place.
	 */
	private ArrayList<ProgramGroup> joinedGroups = new ArrayList<ProgramGroup>();
	
	public Program() {		
	}
	
	public void setChannelMap(HashMap map) {
		channelMap = map;
	}
	
	public HashMap getChannelMap() {
		return channelMap;
	}
	
	/**
	 * 返回分组id
	 * @return
	 */
	public int getStbGroupId() {
		return stbGroupId;
	}
	
	/**
	 * 设置分组号
	 * @param stbGroupId
	 */
	public void setStbGroupId(int stbGroupId) {
		this.stbGroupId = stbGroupId;
	}
	
	/**
	 * 返回在分组里的id
	 * @return
	 */
	public int getStbLogicId() {
		return stbLogicId;
	}
	
	/**
	 * 设置在分组里的id
	 * @param stbLogicId
	 */
	public void setStbLogicId(int stbLogicId) {
		this.stbLogicId = stbLogicId;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
	
	public int getLogicNum() {
		return logicnum;
	}
	
	static {
		// Runs once when the class loads, while both fields are still null, creating the shared
		// thread and a handler on its looper.
		if (handlerThread == null || handler == null) {
			handlerThread = new HandlerThread("progThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
	}
		
	public boolean isProgLocked() {
		return false;
	}

	public void setProgLocked(boolean b) {
		
	}
	
	public void playNotify(long flags) {
		
	}
	
	/**
	 * Cancels the pending request of all three kinds, which also removes their queued re-request
	 * and timeout runnables; flags is not read.
	 */
	public synchronized void stopNotify(long flags) {
		if (pRequest != null) {
			pRequest.cancelRequest();
		}
		if (fRequest != null) {
			fRequest.cancelRequest();
		}
		if (scheRequest != null) {
			scheRequest.cancelRequest();
		}
	}
	
	public ArrayList<ProgramGroup> getJoinedGroups() {
		return joinedGroups;
	}
	
	public void joinedGroupNotify(ProgramGroup mProgramGroup) {
		
	}
	
	public void quittedGroupNofity(ProgramGroup mProgramGroup) {
		
	}
	
	/**
	 * Returns the proxy rather than the NetEpgManager request, so cancelling it also stops the
	 * timed refresh.
	 */
	public synchronized SIRequest retrieveSchedEvents(final EventListener listener, final Date date, long timeout) {
		Log.i(TAG, "try request sche event,");
		if (scheRequest != null) {
			scheRequest.cancelRequest();
		}
		// The date stays on the proxy so RequestIntervalRunnable can repeat the same date query.
		scheRequest = retrieveEventTemplate(SCHE_EPG_TYPE, listener, date, new RetrieveEventCallBack() {
			@Override
			public SIRequest retrieveNetEpg(SIRequestProxy requestProxy) {
				Log.i(TAG, "request net sche epg");
				return retrieveNetScheEvent(listener, date, RuntimingConfig.getAreaCode(), requestProxy);
			}
		}, timeout);
		return scheRequest;
	}

	public synchronized SIRequest retrievePresentEvent(final EventListener listener, long timeout) {
		Log.i(TAG, "try request preset event,:");
		if (pRequest != null) {
			pRequest.cancelRequest();
		}
		// Present and following requests store the current time as their date. Their net calls
		// ignore it and query the time at which they run.
		pRequest = retrieveEventTemplate(PRESENT_EPG_TYPE, listener, new Date(),new RetrieveEventCallBack() {
			@Override
			public SIRequest retrieveNetEpg(SIRequestProxy requestProxy) {
				Log.i(TAG, "request net present epg");
				return retrieveNetPresentEvent(listener, RuntimingConfig.getAreaCode(), requestProxy);
			}
		}, timeout);
		return pRequest;
	}
	
	public synchronized SIRequest retrieveFollowingEvent(final EventListener listener, long timeout) {
		Log.i(TAG, "try request following event,:");
		if (fRequest != null) {
			fRequest.cancelRequest();
		}
		fRequest = retrieveEventTemplate(FOLLOW_EPG_TYPE, listener, new Date(), new RetrieveEventCallBack() {
			@Override
			public SIRequest retrieveNetEpg(SIRequestProxy requestProxy) {
				Log.i(TAG, "request net following epg");
				return retrieveNetFollowingEvent(listener, RuntimingConfig.getAreaCode(), requestProxy);
			}
		}, timeout);
		return fRequest;
	}
	
	/**
	 * 查询节目的播放单,通过回调从网络epg获取
	 * @param listener
	 * @return
	 */
	private SIRequestProxy retrieveEventTemplate(int type, EventListener listener, Date date, RetrieveEventCallBack retrieveEventCallback, long timeout) {
		// Builds the proxy, schedules its timeout check and starts the net request with the proxy
		// as the app object.
		SIRequestProxy siRequestProxy = new SIRequestProxy();
		siRequestProxy.listener = listener;
		siRequestProxy.date = date;
		siRequestProxy.requestIntervalRunnable = new RequestIntervalRunnable();
		siRequestProxy.requestCheckTimeoutRunnable = new RequestCheckTimeoutRunnable();
		siRequestProxy.type = type;
		// Both runnables point back at the proxy so they can check isCancel and reach its listener
		// and type.
		siRequestProxy.requestCheckTimeoutRunnable.siRequestProxy = siRequestProxy;
		siRequestProxy.requestIntervalRunnable.siRequestProxy = siRequestProxy;
		siRequestProxy.timeout = timeout;
		siRequestProxy.isCancel = false;
		// A timeout of zero or less schedules no check, so the listener hears only when data
		// arrives.
		if (timeout > 0) {
			handler.postDelayed(siRequestProxy.requestCheckTimeoutRunnable, timeout);
		}
		// The proxy travels as appObject and returns as appData in postEvent, which ties each
		// reply to its proxy.
		SIRequest request = retrieveEventCallback.retrieveNetEpg(siRequestProxy);
		siRequestProxy.siRequestImpl = request;
		return siRequestProxy;
	}
	
	private SIRequest retrieveNetScheEvent(final EventListener listener, final Date date, String areaCode, Object appObject) {
		return NetEpgManager.getInstance().retrieveScheEventsByDate(
				tsid, serviceId,
				areaCode,
				date,
				new NetEpgListener() {
					@Override
					public void postEvent(ArrayList<NetEvent> events, Object appData) {
						// Moves the reply off the net callback onto the handler thread, passing
						// the whole schedule list along.
						SIRequestProxy requestProxy = (SIRequestProxy)appData;
						if (requestProxy != null) {
							PostEventRunnable postEventRunnable = new PostEventRunnable();
							postEventRunnable.events.addAll(events);
							postEventRunnable.requestProxy = requestProxy;
							postEventRunnable.epgRequestType = EPG_REQUEST_TYPE_NET;
							handler.post(postEventRunnable);
						}
					}
		}, appObject);
	}
	
	private SIRequest retrieveNetFollowingEvent(final EventListener listener, String areaCode, Object appObject) {
		return NetEpgManager.getInstance().retrieveFPEvents(
				tsid, serviceId,
				areaCode,
				new Date(System.currentTimeMillis()),
				new NetEpgListener() {
					@Override
					public void postEvent(ArrayList<NetEvent> events, Object appData) {
						SIRequestProxy requestProxy = (SIRequestProxy)appData;
						if (requestProxy != null) {
							PostEventRunnable postEventRunnable = new PostEventRunnable();
							// The second event of the reply is taken as the following one. With
							// fewer than two events an empty runnable is posted; PostEventRunnable
							// ignores it, leaving the timeout check to report.
							if (events != null && events.size() > 1) {
								NetEvent event = events.get(1);
								postEventRunnable.events.add(event);
							}
							postEventRunnable.requestProxy = requestProxy;
							postEventRunnable.epgRequestType = EPG_REQUEST_TYPE_NET;
							handler.post(postEventRunnable);
						}
					}
				}, appObject);
	}
	
	private SIRequest retrieveNetPresentEvent(final EventListener listener, String areaCode, Object appObject) {
		return NetEpgManager.getInstance().retrieveFPEvents(
				tsid, serviceId,
				areaCode,
				new Date(System.currentTimeMillis()),
				new NetEpgListener() {
					@Override
					public void postEvent(ArrayList<NetEvent> events, Object appData) {
						SIRequestProxy requestProxy = (SIRequestProxy)appData;
						if (requestProxy != null) {
							PostEventRunnable postEventRunnable = new PostEventRunnable();
							// The first event of the reply is taken as the present one.
							if (events != null && events.size() > 0) {
								NetEvent event = events.get(0);
								postEventRunnable.events.add(event);
							}
							postEventRunnable.requestProxy = requestProxy;
							postEventRunnable.epgRequestType = EPG_REQUEST_TYPE_NET;
							handler.post(postEventRunnable);
						}
					}
				}, appObject);
	}
	
	/**
	 * 返回当前正在播放的event
	 * if the present event has ended, then return null.
	 * @return
	 */
	public EpgEvent getPresentEvent() {
		// An event ending one minute from now is returned; once its end time passes this returns
		// null, though the field still holds it.
		if (present != null && present.getEndTime() > (new Date()).getTime()) {
			return present;
		}
		return null;
	}
	
	public EpgEvent getFollowingEvent() {
		// Returned only until the following event starts.
		if (following != null && following.getStartTime() > (new Date()).getTime()) {
			return following;
		}
		return null;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLogicNum(int logicNum) {
		logicnum = logicNum;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFreq() {
		return freq;
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}

	public int getModulation() {
		return modulation;
	}

	public void setModulation(int modulation) {
		this.modulation = modulation;
	}

	public int getSymbolRate() {
		return symbolRate;
	}

	public void setSymbolRate(int symbolRate) {
		this.symbolRate = symbolRate;
	}

	public int getTsId() {
		return tsid;
	}

	public void setTsId(int tsid) {
		this.tsid = tsid;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getVideoPid() {
		return videoPid;
	}

	public void setVideoPid(int videoPid) {
		this.videoPid = videoPid;
	}

	public int getAudioPid() {
		return audioPid;
	}

	public void setAudioPid(int audioPid) {
		this.audioPid = audioPid;
	}

	public int getPcrPid() {
		return pcrPid;
	}

	public void setPcrPid(int pcrPid) {
		this.pcrPid = pcrPid;
	}

	public void setLivePath(String livePath) {
		this.livePath = livePath;
	}

	public String getLivePath() {
		return livePath;
	}
	
	//内部类
	private class PostEventRunnable implements Runnable {
		private ArrayList<EpgEvent> events = new ArrayList<EpgEvent>();
		private SIRequestProxy requestProxy = null;
		private int epgRequestType;
		@Override
		public void run() {
			PostEventRunnable postEventRunnable = this;
			if (postEventRunnable.requestProxy == null) {
				return;
			}
			// With no events nothing is done, so the pending timeout stays and later posts null to
			// the listener.
			if (postEventRunnable.events != null && postEventRunnable.events.size() > 0) {
				EpgEvent[] array = new EpgEvent[postEventRunnable.events.size()];
				array = postEventRunnable.events.toArray(array);
				// Only the first event is cached; schedule replies leave present and following
				// untouched.
				if (postEventRunnable.requestProxy.type == PRESENT_EPG_TYPE) {
					present = array[0];
				} else if (postEventRunnable.requestProxy.type == FOLLOW_EPG_TYPE) {
					following = array[0];
				}
				// A reply arrived, so the waiting timeout and any earlier refresh are dropped
				// before new ones are set.
				handler.removeCallbacks(postEventRunnable.requestProxy.requestCheckTimeoutRunnable);
				handler.removeCallbacks(postEventRunnable.requestProxy.requestIntervalRunnable);
				Date curDate = new Date();
				long curTime = curDate.getTime();
				long endTime = array[0].getEndTime();
				// For example, if the event ends 300000 ms from now and the timeout is 8000, the
				// refresh runs in 300000 ms and the timeout check in 308000 ms.
				long interval = endTime - curTime;
				synchronized (Program.this) {
				synchronized (postEventRunnable.requestProxy) {
					// If the proxy was cancelled meanwhile, the cached event is still updated, but
					// nothing is rescheduled or delivered.
					if (postEventRunnable.requestProxy.isCancel == false) {
						if (epgRequestType == EPG_REQUEST_TYPE_NET) {
							if (postEventRunnable.requestProxy.type == PRESENT_EPG_TYPE) {
								Log.i(TAG, "net next present request time is:" + interval);
							} else if (postEventRunnable.requestProxy.type == FOLLOW_EPG_TYPE) {
								Log.i(TAG, "net next following request time is:" + interval);
							} else if (postEventRunnable.requestProxy.type == SCHE_EPG_TYPE) {
								Log.i(TAG, "net next sche request time is:" + interval);
							}
						} else {
							if (postEventRunnable.requestProxy.type == PRESENT_EPG_TYPE) {
								Log.i(TAG, "tuner next present request time is:" + interval);
							} else if (postEventRunnable.requestProxy.type == FOLLOW_EPG_TYPE) {
								Log.i(TAG, "tuner next following request time is:" + interval);
							} else if (postEventRunnable.requestProxy.type == SCHE_EPG_TYPE) {
								Log.i(TAG, "tuner next sche request time is:" + interval);
							}
						}
						// If the first event has already ended, no refresh is scheduled, yet the
						// listener still receives the array.
						if (interval > 0) {
							//下次检测在event了结的时候
							handler.postDelayed(postEventRunnable.requestProxy.requestIntervalRunnable, interval);
							//下次超时时间在event了结的时候加超时时间 当前rquestProxy.timeout
							handler.postDelayed(postEventRunnable.requestProxy.requestCheckTimeoutRunnable, postEventRunnable.requestProxy.timeout + interval);
						}
						if (postEventRunnable.requestProxy.listener != null) {
							Log.i(TAG, "try post event to up!");
							postEventRunnable.requestProxy.listener.postEvent(array);
						}
					}
				}
				}
				
			}
		}
	}
	
	/**
	 * Fires when the first event of the last reply ends and starts a fresh request of the same
	 * kind.
	 */
	private class RequestIntervalRunnable implements Runnable {
		SIRequestProxy siRequestProxy = null;
		@Override
		public void run() {
			if (siRequestProxy != null) {
				synchronized (Program.this) {
				synchronized (siRequestProxy) {
					if (siRequestProxy.isCancel == false) {
						// cancelRequest removes and nulls this proxy's runnables; isCancel is then
						// set back so the proxy a caller still holds counts as live.
						siRequestProxy.cancelRequest();
						siRequestProxy.isCancel = false;
						EventListener listener = siRequestProxy.listener;
						Date date = siRequestProxy.date;
						SIRequestProxy siRequestTemp = null;
						if (siRequestProxy.type == SCHE_EPG_TYPE) {
							if (listener != null && date != null) {
								// The cast holds because each retrieve method returns its proxy
								// field. Re-requests use TIME_OUT, not the original timeout.
								siRequestTemp = (SIRequestProxy)retrieveSchedEvents(listener, date, TIME_OUT);
							}
						} else if (siRequestProxy.type == PRESENT_EPG_TYPE) {
							if (listener != null) {
								siRequestTemp = (SIRequestProxy)retrievePresentEvent(listener, TIME_OUT);
							}
						} else if (siRequestProxy.type == FOLLOW_EPG_TYPE) {
							if (listener != null) {
								siRequestTemp = (SIRequestProxy)retrieveFollowingEvent(listener, TIME_OUT);
							}
						}
						if (siRequestTemp != null) {
							// Linking the old proxy to its replacement means cancelling the first
							// proxy a caller received also cancels the newer one.
							siRequestProxy.siRequestImpl = siRequestTemp;
						}
					}
				}
				}
			}
		}
	}
	
	/**
	 * The handle returned to callers: it carries the listener, date, kind and timeout, and owns
	 * the two handler runnables.
	 */
	private class SIRequestProxy implements SIRequest {
		SIRequest siRequestImpl;
		EventListener listener;
		boolean isCancel = false;
		Date date = new Date();
		RequestIntervalRunnable requestIntervalRunnable = null;
		RequestCheckTimeoutRunnable requestCheckTimeoutRunnable = null;
		long timeout;
		int type;
		
		@Override
		public synchronized void cancelRequest() {
			isCancel = true;
			if (siRequestImpl != null) {
				siRequestImpl.cancelRequest();
			}
			if (requestIntervalRunnable != null) {
				handler.removeCallbacks(requestIntervalRunnable);
			}
			if (requestCheckTimeoutRunnable != null) {
				handler.removeCallbacks(requestCheckTimeoutRunnable);
			}
			requestIntervalRunnable = null;
			requestCheckTimeoutRunnable = null;
		}
		
	}
	
	/**
	 * Fires when no reply came within the timeout, counted from the request or from the end of the
	 * last event. It cancels the net request and posts null to the listener but leaves isCancel
	 * false.
	 */
	private class RequestCheckTimeoutRunnable implements Runnable {

		SIRequestProxy siRequestProxy = null;
		@Override
		public void run() {
			if (siRequestProxy != null) {
				synchronized (Program.this) {
				synchronized (siRequestProxy) {
					if (siRequestProxy.isCancel == false) {
						if (siRequestProxy.siRequestImpl != null) {
							siRequestProxy.siRequestImpl.cancelRequest();
						}
						if (siRequestProxy.listener != null) {
							siRequestProxy.listener.postEvent(null);
						}
					}
				}
				}
			}
			
		}
		
	}
	
	/**
	 * Lets retrieveEventTemplate build and time the proxy before the kind-specific net call is
	 * made.
	 */
	private interface RetrieveEventCallBack {
		public SIRequest retrieveNetEpg(SIRequestProxy requestProxy);
	}

}
