/*
 * Works as a single shared bridge between a UI callback and a command channel, used to schedule,
 * cancel, list and delete recordings and to query storage. Requests are built as "command" or
 * "command:{json}" strings and handed to the RecordHandler. Replies come back through
 * processMessage as a command name plus payload, and each one is routed to a parser. The parser
 * fills a cached EpgService list or field and reports it through RecordControllCallback. init must
 * run first, because send drops data while no handler is set. The list parsers clear and refill
 * the same list instance they pass to the callback, so a receiver that keeps that list sees it
 * change on the next reply.
 */
package com.galnovan.boxassistant.tv.record;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.tv.live.bean.EpgService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordController implements OnRecordListener{
	/**
	 * In init, MODE_NATIVE wires in the RecordCommandHandler singleton; any other mode leaves the
	 * handler as it was.
	 */
	public static final int MODE_NATIVE = 0;
	public static final int MODE_REMOTE = 1;
	
	private int mAllRecordedVersion;
	/**
	 * Cached by parseOrderedVersion each time an ordered_file_version reply parses.
	 */
	private int mAllOrderedVersion;
	private int mCurrentMode;
	/**
	 * Refilled by parseCurrentOrderedResult for one channel and day.
	 */
	private ArrayList<EpgService> mCurrentChannelOrderedList = new ArrayList<EpgService>();
	private ArrayList<EpgService> mCurrentChannelRecordedList = new ArrayList<EpgService>();
	/**
	 * Refilled by parseAllRecorded; each entry carries file paths, length and pvr_duration.
	 */
	private ArrayList<EpgService> mAllRecordedList = new ArrayList<EpgService>();
	private ArrayList<EpgService> mAllOrderedList = new ArrayList<EpgService>();
	/**
	 * Holds at most one entry, the event reported by a recording_event reply.
	 */
	private ArrayList<EpgService> mCurrentRecordingEventlist = new ArrayList<EpgService>();
	
	/**
	 * Lazily created by getInstance under the class lock.
	 */
	private static RecordController mRecordController;
	private RecordHandler mRecordHandler;
	private RecordControllCallback mControllCallback;
	/**
	 * Both storage values are taken unchanged from the check_free_space reply and keep their
	 * previous values if a reply fails to parse.
	 */
	private long mTotalStorage;
	private long mFreeStorage;
	/**
	 * Last conflicting event reported in a record_result reply; it is replaced only when the whole
	 * conflict object parses.
	 */
	private EpgService mConflictItem;
	
	/**
	 * Receives parsed replies on whatever thread calls processMessage; SUCCESS and FAILED are the
	 * codes passed to getOrderedResult and getCancelOrderedResult.
	 */
	public interface RecordControllCallback{
		public static final int SUCCESS = 1;
		public static final int FAILED  = 0;
		void getCurrentOrderedListByChannelAndDay(ArrayList<EpgService> list);
		void getCurrentRecordedListByChannelAndDay(ArrayList<EpgService> list);
		void getAllOrderedList(ArrayList<EpgService> list);
		void getAllRecordedList(ArrayList<EpgService> list);
		
		void getAllOrderdedVertion(int version);
		void getAllRecordedVersion(int version);
		void getCurrentRecording(ArrayList<EpgService> list);
		/**
		 * A non-null conflict together with isNextStep true means the scheduler reported a clash;
		 * the caller answers with handleConflict, and that reply arrives here again.
		 */
		void getOrderedResult(int result, EpgService conflict ,boolean isNextStep);
		void getStorage(long totalStorage,long freeStorage);
		void getCancelOrderedResult(int result);
		void getDeletedResult(boolean result);
		/**
		 * Gets the original command name and the raw payload when a reply fails to parse or
		 * contains neither "success" nor "failed".
		 */
		void OnError(String type,String message);
	}
	private RecordController(){
		
	}
	/**
	 * The null check sits inside the lock, so concurrent first calls still share one instance.
	 */
	public static RecordController getInstance(){
		synchronized (RecordController.class) {
			if (mRecordController != null) {
				return mRecordController;
			}
			mRecordController = new RecordController();
			return mRecordController;
		}
		
	}
	
	/**
	 * Must be called before any request method, otherwise send has no handler and silently
	 * discards the command.
	 */
	public void init(int mode){
		mCurrentMode = mode;
		if(mode == MODE_NATIVE){
			mRecordHandler = RecordCommandHandler.getInstance();
			// The cast is needed because the RecordHandler interface only offers send, while
			// listener registration lives on RecordCommandHandler.
			RecordCommandHandler mCommandHandler = (RecordCommandHandler) mRecordHandler;
			mCommandHandler.setOnRecordListener(this);
		}
	}
	
	public void setRecordControllCallback(RecordControllCallback callback){
		mControllCallback = callback;
	}
	
	@Override
	public void processMessage(String command, String info) {
		if(mControllCallback == null){
			ALog.i("mControllCallback == null");
		}
		if(command.equals("record_result")){
			parseOrderedResult(command, info);
		}else if(command.equals("pvr_undo_result")){
			parseCancelRecorded(command, info);
		}else if(command.equals("order_conflict_dispose_result")){
			parseConflictEvent(command, info);
		}else if(command.equals("current_service_ordered_event_list")){
			parseCurrentOrderedResult(command, info);
		}else if(command.equals("ordered_file_version")){
			parseOrderedVersion(command, info);
		}else if(command.equals("recorded_file_version")){
			parseRecordedVersion(command, info);
		}else if(command.equals("recording_event")){
			parseRecordingEvent(command, info);
		}else if(command.equals("all_service_ordered_event_list")){
			parseAllOrdered(command, info);
		}else if(command.equals("all_recorded_event_list")){
			parseAllRecorded(command, info);
		}else if(command.equals("delete_recorded_file_result")){
			parseDelectedFile(command, info);
		}else if(command.equals("start_result")){
			parseStartPlayback(command, info);
		}else if(command.equals("stop_result")){
			parseStopPlayback(command, info);
		}else if(command.equals("play_result")){
			parsePlayPlayback(command, info);
		}else if(command.equals("seek_playback")){
			parseSeekTo(command, info);
		}else if(command.equals("pause_result")){
			parsePausePlayback(command, info);
		}else if(command.equals("check_free_space")){
			parseStorage(command, info);
		}else{
			// Unknown command names are logged and otherwise ignored.
			ALog.i("info= "+info);
		}
	}

	private void send(String data){
		if(mRecordHandler != null){
			mRecordHandler.send(data);
		}
	}
	
	/**
	 * "success" is tested before "failed", so a payload containing both counts as success. Any
	 * other payload is treated as a conflict object shaped as {"event":{...}}.
	 */
	private void parseOrderedResult(String command,String info) {
		if(info.contains("success")){
			if(mControllCallback != null){
				mControllCallback.getOrderedResult(RecordControllCallback.SUCCESS, null, false);
			}

		}else if(info.contains("failed")){
			if(mControllCallback != null){
				mControllCallback.getOrderedResult(RecordControllCallback.FAILED, null, false);
			}
		}else{
			//遇到冲突
			try {
				
				EpgService event = new EpgService();
				JSONObject tvJObject = new JSONObject(info).getJSONObject("event");
				String name = tvJObject.getString("service_name");
				int tsID = tvJObject.getInt("ts_id");
				int serviceID = tvJObject.getInt("service_id");
				String event_name = tvJObject.getString("event_name");
				String start_time = tvJObject.getString("start_time");
				// start_time must hold a date and a time separated by one space; the part before
				// the space becomes date and the part after it becomes time.
				String date = start_time.split(" ")[0];
				String time = start_time.split(" ")[1];
				int duration = tvJObject.getInt("duration");
				event.serviceName= name;
				event.tsID = tsID;
				event.serviceID = serviceID;
				event.eventName_zh = event_name;
				event.date = date;
				event.time = time;
				event.duration = duration;
				mConflictItem = event;
			} catch (JSONException e) {
				e.printStackTrace();
				ALog.i("",""+e.getMessage());
				if(mControllCallback != null){
					mControllCallback.OnError(command, info);
				}
				return;
			}
			if(mControllCallback != null){
				// FAILED with a conflict item and isNextStep true tells the UI to ask whether to
				// replace the clashing recording.
				mControllCallback.getOrderedResult(RecordControllCallback.FAILED, mConflictItem, true);
			}
		}
	}
	/**
	 * Handles the reply to handleConflict and reports it through the same getOrderedResult, with
	 * no conflict item.
	 */
	private void parseConflictEvent(String command,String info) {
		if(info.contains("success")){
			if(mControllCallback != null){
				mControllCallback.getOrderedResult(RecordControllCallback.SUCCESS, null, false);
			}
		}else if(info.contains("failed")){
			if(mControllCallback != null){
				mControllCallback.getOrderedResult(RecordControllCallback.FAILED, null, false);
			}
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	}
	private void parseCurrentOrderedResult(String command,String info) {
		ALog.i("info length = "+info.length());
		// The list is cleared before parsing, so after a JSON error it holds only the items read
		// before the error, and the callback receives OnError instead of the list.
		mCurrentChannelOrderedList.clear();
		try {
			JSONObject tvJObject = new JSONObject(info);
			ALog.i("new json");
			JSONArray tvJArray = tvJObject.getJSONArray("event_list");
			ALog.i("arraylength = "+tvJArray.length());
			for(int i=0; i<tvJArray.length(); i++){
				EpgService item = new EpgService();
				JSONObject tObject = tvJArray.getJSONObject(i);
				
				String start_time = tObject.getString("start_time");
				int duration = tObject.getInt("duration");
				int tsID = tObject.getInt("ts_id");
				int serviceID = tObject.getInt("service_id");
				int eventID = tObject.getInt("event_id");
				String event_name = tObject.getString("event_name");
				item.eventName_zh = event_name;
				String time = start_time.split(" ")[1];
				String date = start_time.split(" ")[0];
				// Drops the seconds for display: a time of "20:30:00" gives a show_time of
				// "20:30".
				item.show_time = time.split(":")[0]+":"+time.split(":")[1];
				item.time = time;
				item.date = date;
				item.duration = duration;
				item.tsID = tsID;
				item.serviceID = serviceID;
				item.eventID = eventID;
				// Every ordered entry gets status 3, while the entry built from a recording_event
				// reply gets status 2.
				item.recordStatus = 3;
				mCurrentChannelOrderedList.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();

			ALog.i("error = "+e.getMessage());
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			return;
		}
		if(mControllCallback != null){
			mControllCallback.getCurrentOrderedListByChannelAndDay(mCurrentChannelOrderedList);
		}
	}
	
	private void parseRecordingEvent(String command,String info) {
		try {
			JSONObject tvJObject1 = new JSONObject(info);
			ALog.i("new json");
			
			// Here event_list is a single object, not an array as in the list replies.
			JSONObject tvJObject = tvJObject1.getJSONObject("event_list");
			
			ALog.i("new current_recording_event json");
			
				EpgService item = new EpgService();
				mCurrentRecordingEventlist.clear();

				int ts_id = 0;
				int service_id = 0;
				int event_id = 0;
				String event_name = "";
				String start_time = "";
				// The event fields are read only when the raw text contains "ts_id"; otherwise the
				// item keeps the default values of EpgService.
				if(info.contains("ts_id")){
					ts_id = tvJObject.getInt("ts_id");
					service_id = tvJObject.getInt("service_id");
					event_id = tvJObject.getInt("event_id");
					event_name = tvJObject.getString("event_name");
					start_time = tvJObject.getString("start_time");
					item.tsID = ts_id;
					item.serviceID = service_id;
					item.eventID = event_id;
					item.eventName_zh = event_name;
					String time = start_time.split(" ")[1];
					String date = start_time.split(" ")[0];
					item.time = time;
					item.date = date;
					item.show_time = time.split(":")[0]+":"+time.split(":")[1];
				}
				
				// fails the parse when "status" is missing
				tvJObject1.getInt("status");
				item.recordStatus = 2;

				if(mControllCallback != null){
					mCurrentRecordingEventlist.add(item);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			return;
		}
		if(mControllCallback != null){
			mControllCallback.getCurrentRecording(mCurrentRecordingEventlist);
		}
	}
	/**
	 * Handles the reply to cancelOrdered (pvr_undo).
	 */
	private void parseCancelRecorded(String command,String info) {
		if(info.contains("success")){
			if(mControllCallback != null){
				mControllCallback.getCancelOrderedResult(RecordControllCallback.SUCCESS);
			}
		}else if(info.contains("failed")){
			if(mControllCallback != null){
				mControllCallback.getCancelOrderedResult(RecordControllCallback.FAILED);
			}
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	}

	/**
	 * Handles the reply to deleteRecordedItem.
	 */
	private void parseDelectedFile(String command,String info) {
		if(info.contains("success")){
			if(mControllCallback != null){
				mControllCallback.getDeletedResult(true);
			}
		}else if(info.contains("failed")){
			if(mControllCallback != null){
				mControllCallback.getDeletedResult(false);
			}
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	}

	/**
	 * Unlike parseOrderedVersion, the version is forwarded but not cached.
	 */
	private void parseRecordedVersion(String command,String info) {
		try {
			JSONObject tvJObject = new JSONObject(info);
			int version = tvJObject.getInt("version");
			if(mControllCallback != null){
				mControllCallback.getAllRecordedVersion(version);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
		
	}

	private void parseAllRecorded(String command,String info) {
		try {
			JSONObject tvJObject = new JSONObject(info);
			ALog.i("new json");
			JSONArray tvJArray = tvJObject.getJSONArray("event_list");
			// Cleared only after event_list is found, so a payload without that key leaves the
			// previous contents in place.
			mAllRecordedList.clear();
			for(int i=0; i<tvJArray.length(); i++){
				EpgService item = new EpgService();
				JSONObject tObject = tvJArray.getJSONObject(i);
				String local_path = tObject.getString("local_path");
				String http_path = tObject.getString("http_path");
				String event_name = tObject.getString("event_name");
				long file_length = tObject.getLong("file_length");
				int pvr_duration = tObject.getInt("duration");
				int tsID = tObject.getInt("ts_id");
				int serviceID = tObject.getInt("service_id");
				int eventID = tObject.getInt("event_id");
				String service_name = tObject.getString("service_name");
				String start_time = tObject.getString("start_time");
				
				// Recorded start times use an underscore between date and time and hyphens inside
				// the time part.
				String date = start_time.split("_")[0];
				String time_temp = start_time.split("_")[1];
				String time = "00:00:00";
				String[] hh = time_temp.split("-");
				// A time part of "20-30-00" becomes "20:30:00"; any other number of
				// hyphen-separated parts leaves the time at "00:00:00".
				if(hh.length==3){
					time = hh[0]+":"+hh[1]+":"+hh[2];
				}
				
				item.date = date;
				item.time = time;
				item.setHttpPath(http_path);
				item.setLocalPath(local_path);
				item.pvr_duration = pvr_duration;
				item.tsID = tsID;
				item.serviceID = serviceID;
				item.eventID = eventID;
				item.fileLength = file_length;
				item.eventName_zh = event_name;
				item.serviceName = service_name;
				item.httpPath = http_path;
				item.localPath = local_path;
				mAllRecordedList.add(item);
			}

		} catch (JSONException e) {
			
			e.printStackTrace();
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			return;
		}
		if(mControllCallback != null){
			mControllCallback.getAllRecordedList(mAllRecordedList);
		}

		
	}
	
	private void parseOrderedVersion(String command,String info) {
		try {
			JSONObject tvJObject = new JSONObject(info);
			int version = tvJObject.getInt("version");
			mAllOrderedVersion = version;
			if(mControllCallback != null){
				mControllCallback.getAllOrderdedVertion(version);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			
		}
	}	
	
	private void parseAllOrdered(String command,String info) {
		try {
			JSONObject tvJObject = new JSONObject(info);
			ALog.i("new json");
			JSONArray tvJArray = tvJObject.getJSONArray("event_list");
			mAllOrderedList.clear();
			ALog.i("arraylength = "+tvJArray.length());
			for(int i=0; i<tvJArray.length(); i++){
				EpgService item = new EpgService();
				JSONObject tObject = tvJArray.getJSONObject(i);
				
				String start_time = tObject.getString("start_time");
				int duration = tObject.getInt("duration");
				int tsID = tObject.getInt("ts_id");
				int serviceID = tObject.getInt("service_id");
				int eventID = tObject.getInt("event_id");
				String event_name = tObject.getString("event_name");
				item.eventName_zh = event_name;
				// optString returns an empty string when service_name is absent, so that key is
				// optional here while every other key is required.
				item.serviceName = tObject.optString("service_name");
				String time = start_time.split(" ")[1];
				String date = start_time.split(" ")[0];
				item.show_time = time.split(":")[0]+":"+time.split(":")[1];
				item.time = time;
				item.date = date;
				item.duration = duration;
				item.tsID = tsID;
				item.serviceID = serviceID;
				item.eventID = eventID;
				item.recordStatus = 3;
				mAllOrderedList.add(item);
			}

		} catch (JSONException e) {
			ALog.i("error = "+e.getMessage());
			e.printStackTrace();
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			return;
		}
		if(mControllCallback != null){
			mControllCallback.getAllOrderedList(mAllOrderedList);
		}
	}

	/**
	 * For the five playback replies, "success" and "failed" produce no callback; only any other
	 * payload reaches OnError.
	 */
	private void parsePlayPlayback(String command,String info) {
		if(info.contains("success")){

		}else if(info.contains("failed")){

		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	
	}

	private void parsePausePlayback(String command,String info) {
		if(info.contains("success")){

		}else if(info.contains("failed")){

		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	
	}
	
	private void parseStartPlayback(String command,String info) {
		if(info.contains("success")){

		}else if(info.contains("failed")){
			
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	
		
	}

	private void parseStopPlayback(String command,String info) {
		if(info.contains("success")){
			
		}else if(info.contains("failed")){
			
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
		
	}

	private void parseSeekTo(String command,String info) {
		if(info.contains("success")){

		}else if(info.contains("failed")){
			
		}else{
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
		}
	
		
	}
	
	private void parseStorage(String command,String info) {
		try {
			JSONObject jObject = new JSONObject(info);
			// Free space is assigned before total space, so a payload without all_space updates
			// only mFreeStorage before OnError fires.
			mFreeStorage = jObject.getLong("left_space");
			mTotalStorage = jObject.getLong("all_space");
		} catch (Exception e) {
			if(mControllCallback != null){
				mControllCallback.OnError(command, info);
			}
			return;
		}
		if(mControllCallback != null){
			// Arguments go in the order total, then free, which is the reverse of the read order
			// above.
			mControllCallback.getStorage(mTotalStorage, mFreeStorage);
		}	
	}
	
	/**
	 * The reply arrives as recorded_file_version and is handled by parseRecordedVersion.
	 */
	public void checkAllRecordedVersion(){
		String data = "get_recorded_file_version";
		send(data);
	}

	/**
	 * The reply arrives as ordered_file_version.
	 */
	public void checkAllOrderedVersion(){
		String data = "get_ordered_file_version";
		send(data);
	}
	/**
	 * The reply arrives as all_service_ordered_event_list.
	 */
	public void requestAllOrdered(){
		String data = "get_all_ordered_event_list";
		send(data);
	}
	/**
	 * The reply arrives as all_recorded_event_list.
	 */
	public void requestAllRecorded(){
		String data = "get_all_recorded_event_list";
		send(data);
	}
	/**
	 * The reply uses the same name, check_free_space, and is routed to parseStorage.
	 */
	public void checkStorage(){
		String data = "check_free_space";
		send(data);
	}
	
	public void requestChannelOrdered(int serviceId,int tsId){
		String data = "";
		send(data);
	}
	
	/**
	 * With tsId 1 and serviceId 101 this sends
	 * get_current_ordered_event_list:{"ts_id":1,"service_id":101,"date":"<dateFormat>"}.
	 * dateFormat is inserted unescaped, so it must not contain quotes. The reply is
	 * current_service_ordered_event_list.
	 */
	public void requestChannelOrderdByDay(int serviceId,int tsId,String dateFormat){
		String sendStr = "get_current_ordered_event_list";
		sendStr += ":{\"ts_id\":"+tsId+",\"service_id\":"+serviceId+",\"date\":\""+dateFormat+"\"}";
		send(sendStr);
	}

	/**
	 * The reply is recording_event and is handled by parseRecordingEvent.
	 */
	public void requestCurrentRecording(){
		String data = "get_recording_event";
		send(data);
	}

	/**
	 * Builds the same JSON shape as requestChannelOrderdByDay under the
	 * get_current_recorded_event_list command.
	 */
	public void requestChannelRecordedByDay(int serviceId,int tsId,String dateFormat){
		String sendStr = "get_current_recorded_event_list";
		sendStr += ":{\"ts_id\":"+tsId+",\"service_id\":"+serviceId+",\"date\":\""+dateFormat+"\"}";
		send(sendStr);
	}	
	
	/**
	 * Building the payload through JSONObject escapes the local path. If put fails, the command
	 * still goes out with an empty object. The reply is delete_recorded_file_result.
	 */
	public void deleteRecordedItem(EpgService item){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("local_path", item.getLocalPath());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String sendStr = "delete_recorded_file";
		sendStr+=":"+jsonObject.toString();
		send(sendStr);
	}
	
	public void cancelOrdered(EpgService item){
		String sendStr ="pvr_undo"+":{}";
		// Items with a tsID of zero or below send an empty object. Otherwise the fields match
		// handleOrdering, with start_time rebuilt as date, space, time, which is the form the
		// ordered-list parsers split.
		if(item.tsID > 0 ){
			String time = item.getDate()+" "+item.getTime();
			sendStr ="pvr_undo"+":{\"ts_id\":"+item.getTSID()+",\"service_id\":"+item.getServiceID()+",\"event_name\":"+JSONObject.quote(item.getZHEventName())+",\"event_id\":"+item.getEventID()
	                 +",\"start_time\":\""+time+"\",\"duration\":"+item.getDuration()+",\"service_name\":"+JSONObject.quote(item.getServiceName())+"}";
		}
		send(sendStr);
	}
	
	/**
	 * The names pass through JSONObject.quote, so quotes in them are escaped. The reply comes back
	 * as record_result and may carry a conflict.
	 */
	public void handleOrdering(EpgService item){
		String time = item.getDate()+" "+item.getTime();
		String sendStr = "pvr_record"+":{"+"\"ts_id\":"+item.getTSID()+",\"service_id\":"+item.getServiceID()+",\"event_name\":"+JSONObject.quote(item.getZHEventName())+",\"event_id\":"+item.getEventID()
                        +",\"start_time\":\""+time+"\",\"duration\":"+item.getDuration()+",\"service_name\":"+JSONObject.quote(item.getServiceName())+"}";
		send(sendStr);
	}
	
	/**
	 * The choice is sent as "ok" to replace or "cancel" to keep the existing order. The reply is
	 * order_conflict_dispose_result.
	 */
	public void handleConflict(boolean isReplacing){
		String returnInfo = "";
		if(isReplacing){
			returnInfo = "ok";
		}else{
			returnInfo = "cancel";
		}
		String sendStr = "order_conflict_dispose"+":{\"conflict_result\":\""+returnInfo+"\"}";
		send(sendStr);
	}
}
