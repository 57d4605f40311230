/*
 * Fetches programme-guide events for a channel from an HTTP JSON service, caches them, and hands
 * them to NetEpgListener callbacks. Requests are grouped by kind (full schedule, one day, present,
 * following, present/following) and by channel into a shared NetEpgRequestProxy, so callers with
 * the same key join one download and are served together. retrieveEvents either serves the proxy's
 * cache at once or starts a RetrieveEpgRunnable on a new thread, which parses the reply into the
 * start-sorted cache and then posts it. Each SIRequest handle is delivered at most once, and
 * cancelling the last handle on a proxy stops its pending post.
 */
package com.galnovan.boxassistant.tv.live.epg;

import android.util.Log;
import android.util.SparseArray;

import com.galnovan.boxassistant.tv.live.util.HttpConnectTemplate;
import com.galnovan.boxassistant.tv.live.util.ResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetEpgManager {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static NetEpgManager netEpgManager ;
	
	/**
	 * Request kinds, used as keys of netEpgRequestProxys, so one channel has a separate cache and
	 * download per kind.
	 */
	private static int SCHE_EPG = 0 ;
	private static int DAY_SCHE_EPG = 1 ;
	private static int PRESENT_EPG = 2 ;
	private static int FOLLOWING_EPG = 3 ;
	private static int FP_EPG = 4 ;
	/**
	 * A cached full schedule is reused only if its last event ends at least this many days from
	 * now.
	 */
	private static int SCHE_THRESHOLD_DAY = 2 ;
	
	/**
	 * Base address; the constructor copies it into IPURL, which every query URL starts with.
	 */
	private static String relAddr = "http://epg.tvguide.example:9999/" ;
	private static String testAddr = "http://203.0.113.10:9999/" ;
	private static String Tag = "netEpgManager" ;

	private int[] epgRequestTypes = new int[]{ SCHE_EPG , DAY_SCHE_EPG , PRESENT_EPG , FOLLOWING_EPG , FP_EPG} ;
	private String IPURL = "" ;
	/**
	 * Kind to (channel key to proxy); read and changed only while holding the manager's monitor.
	 */
	private SparseArray<HashMap<Long , NetEpgRequestProxy>> netEpgRequestProxys = new SparseArray<HashMap<Long , NetEpgRequestProxy>>() ;

	/**
	 * Shared state for one kind and key: waiting handles, the event cache, the current download,
	 * and retrieveFlag, which is true while a delivery is pending. Callers lock this object around
	 * every change.
	 */
	private class NetEpgRequestProxy{
		long id ;
		int requestType ;
		RetrieveEpgRunnable runnable ;
		AtomicBoolean retrieveFlag = new AtomicBoolean() ;
		Set<NetEpgRequestImpl> requestImpls = new HashSet<NetEpgRequestImpl>() ;
		/**
		 * Sorted by start time, so first() is the earliest and last() the latest event, and events
		 * with the same start collapse into one.
		 */
		TreeSet<NetEvent> events = new TreeSet<NetEvent>(new NetEventComparator()) ;
		
		/**
		 * When the last waiting handle leaves, the flag is cleared and the download cancelled, so
		 * its final post is skipped and the next request decides afresh.
		 */
		public synchronized void cancelRequestImpl(NetEpgRequestImpl requestImpl){
			if(requestImpls.contains(requestImpl)){
				requestImpls.remove(requestImpl) ;

				if(requestImpls.size() == 0){
					retrieveFlag.set(false) ;
					if(runnable != null)
						runnable.cancel() ;
				}
			}
		}
		/**
		 * Used by cancelAllRequest; cached events are kept.
		 */
		public synchronized void removeAllRequestImpl(){
			requestImpls.clear() ;
			retrieveFlag.set(false) ;
			if(runnable != null)
				runnable.cancel() ;
		}
		public synchronized void addRequestImpl(NetEpgRequestImpl requestImpl){
			requestImpls.add(requestImpl) ;

		}
		/**
		 * Delivers only while retrieveFlag is set, which is why callers set it first. Each handle
		 * gets its own copy of the cache, so filtering in one cannot touch the cache or another
		 * handle, and the set is then emptied so each handle is served once.
		 */
		public synchronized void postEvent(){
			if(retrieveFlag.get()){
				Iterator<NetEpgRequestImpl> iterator = requestImpls.iterator() ;
				while(iterator.hasNext()){
					NetEpgRequestImpl netEpgRequestImpl = iterator.next() ;
					ArrayList<NetEvent> eventsTemp = new ArrayList<NetEvent>() ;
					eventsTemp.addAll(events) ;
					netEpgRequestImpl.postEvent(eventsTemp) ;
				}
				requestImpls.clear() ;
			}

			// Cleared even when nothing was delivered, so the next retrieveEvents decides again
			// whether to fetch.
			retrieveFlag.set(false) ;
		}

	}
	
	
	/**
	 * One caller's handle: its listener, the appData passed back untouched, and for day schedules
	 * the target date.
	 */
	private class NetEpgRequestImpl implements SIRequest{
		NetEpgRequestProxy netEpgRequestProxy ;
		NetEpgListener listener ;
		Object appData ;
		Date targetDate ;//只有第二个方法会使用这个值
		
		@Override
		public void cancelRequest() {
			netEpgRequestProxy.cancelRequestImpl(this) ;
		}
		/**
		 * Keeps events starting within targetDate's day in the default time zone. Milliseconds are
		 * reset, so a target of 10:15:30.250 gives a window of 00:00:00.000 to 23:59:59.000.
		 */
		public synchronized void postEvent(ArrayList<NetEvent> events){
			if(targetDate != null){
				Calendar cal = Calendar.getInstance() ;
				cal.setTime(targetDate) ;
				cal.set(Calendar.HOUR_OF_DAY, 0) ;
				cal.set(Calendar.MINUTE, 0) ;
				cal.set(Calendar.SECOND, 0) ;
				cal.set(Calendar.MILLISECOND, 0) ;
				Date startDate = cal.getTime() ;
				cal.set(Calendar.HOUR_OF_DAY, 23) ;
				cal.set(Calendar.MINUTE, 59) ;
				cal.set(Calendar.SECOND, 59) ;
				Date endDate = cal.getTime() ;
				
				ArrayList<NetEvent> targetEvents = new ArrayList<NetEvent>() ;
				Iterator<NetEvent> iterator = events.iterator() ;
				while(iterator.hasNext()){
					NetEvent ne = iterator.next() ;
					Date eventEndDate = new Date(ne.getEndTime());
					Date eventStartDate = new Date(ne.getStartTime());
					// The list is in start order, so the first event starting after the day's end
					// stops the scan.
					if(eventStartDate.after(endDate)){
						break ;
					}
					// An event that began before midnight is left out even if it runs into the
					// target day.
					if(!eventStartDate.before(startDate)){
						targetEvents.add(ne) ;
					}
				}
				// With a null listener nothing is called, but the handle is still consumed.
				if(listener != null)
					listener.postEvent(targetEvents, appData);
			}else{
				if(listener != null)
					listener.postEvent(events, appData);
			}
		}
		
	}
	
	
	public static NetEpgManager getInstance(){
		if(netEpgManager == null){
			netEpgManager = new NetEpgManager() ;
		}
		return netEpgManager;
	}
	private NetEpgManager(){
		// Every kind gets an empty map here, so the lookup in retrieveEvents never gets a null
		// map.
		for(int i=0 ; i<epgRequestTypes.length ; i++){
			HashMap<Long , NetEpgRequestProxy> requestProxys = netEpgRequestProxys.get(epgRequestTypes[i]) ;
			if(requestProxys == null){
				HashMap<Long , NetEpgRequestProxy> newRequestProxys = new HashMap<Long , NetEpgRequestProxy>() ;
				netEpgRequestProxys.put(epgRequestTypes[i], newRequestProxys) ;
			}
		}
		
		IPURL = relAddr ;
	}
	
	/**
	 * Proxies are copied under the manager lock and cancelled after it is released, so the manager
	 * and proxy locks are never held together.
	 */
	public void cancelAllRequest(){
		ArrayList<NetEpgRequestProxy> proxys = new ArrayList<NetEpgRequestProxy>() ;

		synchronized (this) {
			for(int i=0 ; i<epgRequestTypes.length ; i++){
				HashMap<Long , NetEpgRequestProxy> requestProxys = netEpgRequestProxys.get(epgRequestTypes[i]) ;
				if(requestProxys != null){
					proxys.addAll(requestProxys.values()) ;
				}
			}
		}
		Iterator<NetEpgRequestProxy> iterator = proxys.iterator() ;
		while(iterator.hasNext()){
			NetEpgRequestProxy proxy = iterator.next() ;
			proxy.removeAllRequestImpl() ;
		}
	}
	/**
	 * Removes events whose end time is before now; run before serving the cache and before posting
	 * a finished download.
	 */
	private void deleteAllStaleEvents(NetEpgRequestProxy request){
		synchronized(request){
			if(request != null && request.events != null && request.events.size() != 0){
				Date date = new Date() ;
				long currentTime = date.getTime() ;
				Iterator<NetEvent> iterator = request.events.iterator() ;
				while(iterator.hasNext()){
					NetEvent event = iterator.next() ;
					if(event.getEndTime() < currentTime){
						iterator.remove() ;
					}
				}
			}
		}
	}
	
	/**
	 * Treats the cache as covering the target day when the latest event starts no earlier than
	 * that day's midnight and the earliest starts no later than 23:59:59. Example: a cache from
	 * 06:00 yesterday to 22:00 today passes for today but fails for tomorrow, as its last start is
	 * before tomorrow's midnight.
	 */
	private boolean isDayScheEventValidSync(Date targetDate , NetEpgRequestProxy request){
		NetEvent lastEvent = request.events.last() ;
		NetEvent firstEvent = request.events.first() ;
		
		Calendar cal = Calendar.getInstance() ;
		cal.setTime(targetDate) ;
		cal.set(Calendar.HOUR_OF_DAY, 0) ;
		cal.set(Calendar.MINUTE, 0) ;
		cal.set(Calendar.SECOND, 0) ;
		cal.set(Calendar.MILLISECOND, 0) ;
		Date targetStartDate = cal.getTime() ;
		cal.set(Calendar.HOUR_OF_DAY, 23) ;
		cal.set(Calendar.MINUTE, 59) ;
		cal.set(Calendar.SECOND, 59) ;
		Date targetEndDate = cal.getTime() ;
		
		Date lastEventEndDate = new Date(lastEvent.getEndTime());
		Date lastEventStartDate = new Date(lastEvent.getStartTime());
		Date firstEventStartDate = new Date(firstEvent.getStartTime());

		if(lastEventStartDate.before(targetStartDate))
			return false ;
		
		if(firstEventStartDate.after(targetEndDate))
			return false ;
		
		
		return true ;
	}
	/**
	 * Valid only when the last cached event ends no earlier than now plus SCHE_THRESHOLD_DAY days;
	 * with 2, a cache whose last event ends in 30 hours is refetched.
	 */
	private boolean isScheEventValidSync(NetEpgRequestProxy request){
		NetEvent lastEvent = request.events.last() ;
		
		Calendar cal = Calendar.getInstance() ;
		cal.add(Calendar.DATE ,SCHE_THRESHOLD_DAY );
		Date lastEventEndDate = new Date(lastEvent.getEndTime()) ;

		if(lastEventEndDate.before(cal.getTime()))
			return false ;
		else
			return true ;
	}
	/**
	 * Registers the new handle before any delivery, then serves the cache, waits on a pending
	 * download, or starts one. On a cache hit the listener runs on the calling thread before this
	 * returns; otherwise it runs on the download thread.
	 */
	private SIRequest retrieveEvents(int type , int tsID , int serviceID , String epgUrl , NetEpgListener netEpgListener , Object appData , Date targetDate){
		// tsID goes from bit 32 and serviceID in the low 32 bits. For example, tsID 1 and
		// serviceID 5 give 0x100000005. A day schedule also puts its local day from bit 48 up, so
		// a request for another day does not join this day's download.
		long index = (long)tsID << 32 | serviceID ;
		if(type == DAY_SCHE_EPG)
			index |= (targetDate.getTime() + TimeZone.getDefault().getOffset(targetDate.getTime())) / (24 * 3600 * 1000L) << 48 ;
		NetEpgRequestImpl requestImpl = new NetEpgRequestImpl() ;
		requestImpl.listener = netEpgListener ;
		requestImpl.appData = appData ;
		requestImpl.targetDate = targetDate ;
		NetEpgRequestProxy requestProxy ;
		// The manager lock covers only the lookup; the proxy lock is taken after it is released.
		synchronized(this){
			HashMap<Long , NetEpgRequestProxy> requests = netEpgRequestProxys.get(type) ;
			NetEpgRequestProxy request = requests.get(index) ;
			if(request == null){
				requestProxy = new NetEpgRequestProxy() ;
				requestProxy.requestType = type ;
				requestProxy.id = index ;
				requests.put(index, requestProxy) ;
			}else
				requestProxy = request ;
		}
		synchronized(requestProxy){
			requestProxy.addRequestImpl(requestImpl) ;
			requestImpl.netEpgRequestProxy = requestProxy ;
			// A download is already pending, so this handle is served when it posts.
			if(requestProxy.retrieveFlag.get()){
				return requestImpl ;
			}
			
			deleteAllStaleEvents(requestProxy) ;
			if(requestProxy.events.size() > 0){
				// cached events are served directly when still usable
				if(requestProxy.requestType == SCHE_EPG && !isScheEventValidSync(requestProxy)){
					requestProxy.events.clear() ;
				}else if(requestProxy.requestType != DAY_SCHE_EPG || isDayScheEventValidSync(targetDate , requestProxy)){
					// Present/following needs at least two events; fewer are discarded and
					// refetched.
					if(requestProxy.requestType != FP_EPG || requestProxy.events.size() >= 2){
						// Set before posting because postEvent delivers only while the flag is
						// true.
						requestProxy.retrieveFlag.set(true) ;
						requestProxy.postEvent() ;
						return requestImpl ;
					}
					requestProxy.events.clear() ;
				}
			}

			RetrieveEpgRunnable runnable = new RetrieveEpgRunnable(epgUrl , requestProxy) ;

			requestProxy.runnable = runnable ;
			
			// Set before the thread starts, so requests arriving meanwhile join this download
			// instead of starting another.
			requestProxy.retrieveFlag.set(true) ;
			new Thread(runnable).start() ;

		}
		return requestImpl ;	
	}
	/**
	 * Full schedule; no date, so the key is tsID and serviceID alone.
	 */
	public SIRequest retrieveScheEvents(int tsID , int serviceID , String areaCode , NetEpgListener netEpgListener , Object appData){
		String epgUrl = IPURL + "egpManageAction.do?method=queryChannel"+
				"&tsID="+tsID+"&serviceID="+serviceID+"&version="+1+"&areaCode="+areaCode;
		return retrieveEvents(SCHE_EPG , tsID , serviceID , epgUrl , netEpgListener , appData , null );
	}
	/**
	 * The date is sent as yyyy-MM-dd in the default time zone; it also picks the cache key and
	 * filters what the listener gets.
	 */
	public SIRequest retrieveScheEventsByDate(int tsID , int serviceID , String areaCode , Date date , NetEpgListener netEpgListener , Object appData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd") ;
		String day = sdf.format(date) ;
		String epgUrl = IPURL + "egpManageAction.do?method=queryDayChannel"+
				"&tsID="+tsID+"&serviceID="+serviceID+"&version="+1+"&areaCode="+areaCode+
				"&date="+day;
		return retrieveEvents(DAY_SCHE_EPG , tsID , serviceID , epgUrl , netEpgListener , appData , date);
	}
	/**
	 * FP, present and following send the same minute-precision query but use different kinds, so
	 * each keeps its own cache and download.
	 */
	public SIRequest retrieveFPEvents(int tsID , int serviceID , String areaCode , Date date , NetEpgListener netEpgListener , Object appData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm") ;
		String now = sdf.format(date) ;
		String epgUrl = IPURL + "egpManageAction.do?method=queryTimeChannel"+
				"&tsID="+tsID+"&serviceID="+serviceID+"&version="+1+"&areaCode="+areaCode+
				"&time="+now;
		return retrieveEvents(FP_EPG , tsID , serviceID , epgUrl , netEpgListener , appData , null);
	}
	public SIRequest retrievePresentEvents(int tsID , int serviceID , String areaCode , Date date , NetEpgListener netEpgListener , Object appData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm") ;
		String now = sdf.format(date) ;
		String epgUrl = IPURL + "egpManageAction.do?method=queryTimeChannel"+
				"&tsID="+tsID+"&serviceID="+serviceID+"&version="+1+"&areaCode="+areaCode+
				"&time="+now;
		return retrieveEvents(PRESENT_EPG , tsID , serviceID , epgUrl , netEpgListener , appData , null);
	}
	public SIRequest retrieveFollowingEvents(int tsID , int serviceID , String areaCode , Date date , NetEpgListener netEpgListener , Object appData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm") ;
		String now = sdf.format(date) ;
		String epgUrl = IPURL + "egpManageAction.do?method=queryTimeChannel"+
				"&tsID="+tsID+"&serviceID="+serviceID+"&version="+1+"&areaCode="+areaCode+
				"&time="+now;
		return retrieveEvents(FOLLOWING_EPG , tsID , serviceID , epgUrl , netEpgListener , appData , null);
	}
	
	private class RetrieveEpgRunnable implements Runnable{
		String requestUrl = "" ;
		NetEpgRequestProxy netEpgRequestProxy ;
		/**
		 * Volatile because cancel() is called from other threads while run() reads it.
		 */
		volatile boolean isCancel = false ;
		
		RetrieveEpgRunnable(String requestUrl , NetEpgRequestProxy netEpgRequestProxy){
			this.requestUrl = requestUrl ;
			this.netEpgRequestProxy = netEpgRequestProxy ;
		}
		
		public void cancel(){
			isCancel = true ;
		}
		@Override
		public void run() {
			HttpConnectTemplate hct = new HttpConnectTemplate(requestUrl) ;
			hct.setTimeOut(4000);
			hct.setConnectTimeOut(1000);
			hct.execute(new ResponseCallback(){
				@Override
				public void execute(HttpResponse response) {
					if(netEpgRequestProxy != null){
						BufferedReader mBufferedReader = null;
						try {
							mBufferedReader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent()));
							StringBuffer sb = new StringBuffer("");
							String line = "";
							// Cancellation is checked on each line; a cancelled read returns
							// without parsing.
							while((line = mBufferedReader.readLine()) != null){
								if(isCancel){
									return ;
								}
								sb.append(line);
							}
							String result = sb.toString();
							if(result != null && !"".equals(result.trim())){
								if(isCancel){
									return ;
								}
								parseEpgJson(netEpgRequestProxy ,result) ;

							}
						} catch (IllegalStateException e) {
							e.printStackTrace() ;
						} catch (IOException e) {
							e.printStackTrace() ;
						}finally{
							if(mBufferedReader != null)
								try {
									mBufferedReader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					}
				}

			});
			// Runs after execute returns, whether or not a body was parsed, so waiting handles
			// still get the current cache, possibly empty.
			if(netEpgRequestProxy != null){
				synchronized(netEpgRequestProxy){
					// A cancelled download posts nothing; the cancel has already cleared the
					// proxy's flag.
					if(!isCancel){
						deleteAllStaleEvents(netEpgRequestProxy) ;
						netEpgRequestProxy.postEvent();
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Expects an object with a rows array. A missing or mistyped field throws JSONException and
	 * drops the whole reply, since rows are added to the cache only after all are read.
	 */
	private void parseEpgJson(NetEpgRequestProxy requestProxy , String json){
		ArrayList<NetEvent> events = new ArrayList<NetEvent>() ;
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.getJSONArray("rows");
			int length = jsonArray.length();
			for(int i=0 ;i<length ; i++){
				JSONObject jsonObj2 = jsonArray.getJSONObject(i);
				NetEvent event = new NetEvent();
				int tsID = jsonObj2.getInt("tsID");
				int serviceID = jsonObj2.getInt("serviceID");
				int eventID = jsonObj2.getInt("eventID");
				int duration = jsonObj2.getInt("duration");
				int age = jsonObj2.getInt("age");
				int referenceServiceID = jsonObj2.getInt("referenceServiceID");
				String eventName_zh = jsonObj2.getString("eventName_zh");
				String eventName_en = jsonObj2.getString("eventName_en");
				String description = jsonObj2.getString("description");
				String beginTime = jsonObj2.getString("beginTime");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				// Rows without a beginTime are skipped.
				if (beginTime == null
						|| beginTime.trim().equals("")) {
					continue;
				} else {
					try {
						date = sdf.parse(beginTime);
					} catch (Exception e) {
						// An unparseable time leaves start and end at 0, so the row is cached but
						// removed by deleteAllStaleEvents before posting.
						Log.i(Tag, "parse date error ::" + beginTime);
					}
					Date curDate = new Date();
					if (date != null) {
						event.setStartTime(date.getTime());
						// Duration is in seconds: a begin of 20:00:00 with duration 1800 gives an
						// end of 20:30:00 in milliseconds.
						event.setEndTime(date.getTime() + duration * 1000);
						// events that have already ended are skipped
						if (event.getEndTime() < curDate.getTime()) {
							continue;
						}
					}

					event.setDuration(duration);
					event.setEventId(eventID);
					event.setServiceId(serviceID);
					event.setTsId(tsID);
					event.setName_zh(eventName_zh);
					event.setName_en(eventName_en);
					event.setAge(age);
					event.setReferenceServiceID(referenceServiceID);
					event.setShortDescriptor(description);
					events.add(event);
				}
			}
			// Added under the proxy lock because request threads read and prune the same set.
			synchronized(requestProxy){
				requestProxy.events.addAll(events) ;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
