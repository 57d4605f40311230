/*
 * A lazily created singleton that owns the "match" module of ProtocolHub. send wraps text in a
 * live:{"data":...} message. Incoming messages lose the part before the first ":" and the rest
 * goes to the one registered callback.
 */
package com.galnovan.boxassistant.tv.tvremote.widget;

import android.widget.Toast;

import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

public class  TextHandler implements ProtocolHandler {
  
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    static volatile  TextHandler mTextHandler;
    private TextHandlerCallback mTextHandlerCallback;
	private Toast mToast;
    
	private  TextHandler() {
		// Runs once, on the first getInstance, so the hub registration happens exactly once.
		ProtocolHub.getInstance().setModuleHandler("match", this);
	}
	
	public static  TextHandler getInstance(){
		if(mTextHandler==null){
			synchronized( TextHandler.class){
				if(mTextHandler==null){
					mTextHandler=new  TextHandler();
				}
			}
		}
		return mTextHandler;
	}
	
	public void setTextHandlerCallback(TextHandlerCallback callback) {
		mTextHandlerCallback = callback;
	}
	
	public void send(String cmdAndData){
		// send("abc") produces live:{"data":"abc"}; the text is inserted as given.
		String data=String.format("live:{\"data\":\"%s\"}", cmdAndData);
		ProtocolHub.getInstance().send("match", data);
	}
	
	public interface TextHandlerCallback {
		public void matchResult(String result);
	}

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// 去掉第一个":"前的类型前缀，其余部分交给回调
		String type = "";
		String data = "";

		// For "live:{...}", type is "live" and data is "{...}". The message needs at least one
		// ':', otherwise substring throws.
		type = cmdAndData.split((":"))[0];
		data = cmdAndData.substring(type.length() + 1);
		
		if (mTextHandlerCallback != null) {
			mTextHandlerCallback.matchResult(data); 
		}
	}
}
