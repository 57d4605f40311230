/*
 * Connects the app to the "MEDIASHARE" module of ProtocolHub through a lazily created singleton
 * that registers itself as that module's handler. Outgoing calls send playback commands (next URL,
 * start, pause, stop, seek, position queries) as plain strings or JSON. Incoming JSON replies go
 * to OnProtocolCome, which turns each recognised key into an Android Message for the one Handler
 * registered with setHandler. Both URL-setting methods need a web server from setWebService and do
 * nothing without it; the other commands are sent either way.
 */
package com.galnovan.boxassistant.tv.mediashare;

import android.os.Handler;
import android.os.Message;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.httpserver.MongooseWebServer;
import com.galnovan.boxassistant.utils.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaShareServer implements ProtocolHandler{
	private ProtocolHub protocolHub;
	private static MediaShareServer server = null;
	private MongooseWebServer webServer;
	private Handler mHand;
	/**
	 * Reply keys and result values as they appear in incoming JSON, compared by exact string match
	 * in OnProtocolCome.
	 */
	private static String AV_PLAY = "av_start_result";
	private static String AV_STOP = "av_stop_result";
	private static String AV_PAUSE = "av_pause_result";
	private static String AV_SEEK = "seek_result";
	private static String SUCCESS = "success";
	private static String STOP_BY_EDGED_OUT = "edge_out";
	private static String FINISHED = "finished";
	
	public static MediaShareServer getInstance(){
		if(server == null){
			server = new MediaShareServer();
		}
		return server;
	}
	
	private MediaShareServer(){
			protocolHub = ProtocolHub.getInstance();
			// Registering in the constructor means replies reach this instance as soon as
			// getInstance first creates it.
			protocolHub.setModuleHandler("MEDIASHARE", this);
	}
	
	public void setWebService(MongooseWebServer webServer){
				this.webServer = webServer;
	}
	
	public void setAvPlayUrlAndData( String url , String type , String fileName ){
		if(webServer != null){
			String mUrl = webServer.convertLocalUrlToHttpUrl(url);
			String urlData = String.format("{\"set_next_avtransport_url\":%s,\"type\":%s,\"file_name\":%s,\"file_len\":%d}",JSONObject.quote(mUrl),JSONObject.quote(type),JSONObject.quote(fileName),Long.valueOf(Utils.getFileLength(url)));
			ALog.i("the length is :"+Utils.getFileLength(url));
			protocolHub.send("MEDIASHARE", urlData);
		}
	}
	
	
	public void setAvPlayBackUrlAndData( String url , String eventName ){
		setAvPlayUrlAndData(url, "video/*", eventName);
	}
	
	
	public void setAvPlayUrlAndData( String url ){
		if(webServer != null){
			String mUrl = webServer.convertLocalUrlToHttpUrl(url);
			// Unlike the three-argument overload, this form sends only the URL, inserted between
			// quotes without escaping, with no type, name or length.
			String urlData = "{\"set_next_avtransport_url\":\""+mUrl+"\"}";
			protocolHub.send("MEDIASHARE", urlData);
		}
	}
	
	public void avPlay(){
			String urlData = "av_start";
			protocolHub.send("MEDIASHARE", urlData);
	}
	
	public void avPause(){
		String date = "av_pause";
		protocolHub.send("MEDIASHARE", date);
	}
	
	public void avStop(){
		String date = "av_stop";
		protocolHub.send("MEDIASHARE", date);
	}
	
    public void setHandler( Handler handler ) {
        mHand = handler;
    }

    public void unSetHandler( Handler handler ) {
        // Clears only when the caller owns the current handler, so a closing screen cannot remove
        // a handler that a newer screen has already registered.
        if( mHand == handler ) {
            mHand = null;
        }
    }
	
	// msg.what: 0x10000002 stop, 0x10000003 start, 0x10000004 pause, 0x10000005 position, 0x1000000A seek
	// msg.arg1: 0x4444444 success, 0x5555555 finished, 0x6666666 failed, 0x7777777 edged out
	@Override
	public void OnProtocolCome(String cmdAndData) {
		// One Message is filled by whichever key matches; what holds the reply type and arg1 the
		// result, and nothing is sent when no handler is set.
		Message msg = new Message();
    	try {
			JSONObject jso = new JSONObject(cmdAndData);
			Iterator<String> iterator =  jso.keys();
			String key = null;
			while( iterator.hasNext() ) {
	            key = iterator.next();
	            if( key.equals( AV_PLAY ) ) {
	            	msg.what = MediaShareConstants.AV_PLAY;
	            	ALog.i("the result is :"+jso.getString(key));
	            	// A start reply has three outcomes: "success", "finished", or any other value,
	            	// which counts as failed.
	            	if(jso.getString(key).equals(SUCCESS)){
	            		msg.arg1 = MediaShareConstants.SUCCESS;
	            	}else if(jso.getString(key).equals(FINISHED)){
	            		msg.arg1 = MediaShareConstants.FINISHED;
	            	}else{
	            		msg.arg1 = MediaShareConstants.FAILED;
	            	}
	            	
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }else if( key.equals( AV_PAUSE ) ) {
	            	msg.what = MediaShareConstants.AV_PAUSE;
	            	if(jso.getString(key).equals(SUCCESS)){
	            		msg.arg1 = MediaShareConstants.SUCCESS;
	            	}else{
	            		msg.arg1 = MediaShareConstants.FAILED;
	            	}
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }else if( key.equals( AV_STOP ) ) {
	            	msg.what = MediaShareConstants.AV_STOP;
	            	if(jso.getString(key).equals(SUCCESS)){
	            		msg.arg1 = MediaShareConstants.SUCCESS;
	            	}else if(jso.getString(key).equals(STOP_BY_EDGED_OUT)){
	            		msg.arg1 = MediaShareConstants.EDGE_OUT;
	            	}else{
	            		msg.arg1 = MediaShareConstants.FAILED;
	            	}
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }else if( key.equals( AV_SEEK ) ) {
	            	msg.what = MediaShareConstants.AV_SEEK;
	            	if(jso.getString(key).equals(SUCCESS)){
	            		msg.arg1 = MediaShareConstants.SUCCESS;
	            	}else{
	            		msg.arg1 = MediaShareConstants.FAILED;
	            	}
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }else if(key.equals("position_info")){
	            	// The position_info value is read as text and parsed again; for example
	            	// {"position_info":{"total_position":300,"current_position":42}} yields arg1
	            	// 300 and arg2 42.
	            	JSONObject jso2 = new JSONObject(jso.getString(key));
	            	msg.what = 268435461;
	            	msg.arg1 = jso2.getInt("total_position");
	            	msg.arg2 = jso2.getInt("current_position");
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }else if(key.equals("current_position")){
	            	// Uses the same what code as position_info but sets only arg2, so arg1 stays 0
	            	// and receivers must not read it as a total.
	            	msg.what = 268435461;
	            	msg.arg2 = jso.getInt("current_position");
	            	if(mHand != null){
	            		mHand.sendMessage(msg);
	            	}
	            }
        }   
		} catch (JSONException e) {
			// Malformed JSON is reported as a failed start: what AV_PLAY, arg1 FAILED.
			msg.what = MediaShareConstants.AV_PLAY;
			msg.arg1 = MediaShareConstants.FAILED;
			if(mHand != null){
          	  mHand.sendMessage(msg);
            }
			e.printStackTrace();
		}
	}
	 
	 public void seek(int sec){
		 	ALog.i("seek sec is:"+sec);
		 	// Sends the offset as a JSON number; seek(90) sends {"seek":90}.
		 	String data = "{\"seek\":"+sec+"}";
			protocolHub.send("MEDIASHARE", data);
	 }
	 
	 public void getPositionInfo(){
		 // Position queries, like avPlay, avPause and avStop, are sent as bare command strings
		 // rather than JSON.
		 String data = "get_position_info";
		 protocolHub.send("MEDIASHARE", data);
	 }
	 
	 public void getCurrentPositionInfo(){
		 String data = "get_current_position";
		 protocolHub.send("MEDIASHARE", data);
	 }
}
