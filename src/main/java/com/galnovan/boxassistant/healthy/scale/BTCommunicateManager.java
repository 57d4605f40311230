/*
 * Bridges body-fat scale measurements between the app, the cloud service and XMPP friends. Uploads
 * and downloads go through CloudCommunicateManager for the logged-in account taken from
 * UserAccountManager. Outgoing results are sent to friends as a prefixed JSON string on the
 * "fatscale" XMPP module. Incoming friend messages are parsed into ScaleResult objects, placed at
 * the front of the matching account's weight list and passed to the registered listener.
 * findAccountByWeight stores the logged-in account in mOriginAccount before ifHaveHistoryData
 * reads it, so that field is only meaningful after such a call.
 */
package com.galnovan.boxassistant.healthy.scale;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.OnNewDatalistener;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.xmpp.XmppProtocolHandler;
import com.galnovan.boxassistant.xmpp.XmppProtocolHub;
import com.galnovan.boxassistant.xmpp.XmppSessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BTCommunicateManager implements XmppProtocolHandler{
	private Account mCurAccount;
	/**
	 * Written only by findAccountByWeight and read by ifHaveHistoryData; it stays null until the
	 * first lookup.
	 */
	private Account mOriginAccount;
	private OnNewDatalistener mListener;
	public void setAccount(Account acout){
		mCurAccount = acout;
	}
	public Account getAccount(){
		return mCurAccount;
	}
	public void setOnNewDataListener(OnNewDatalistener listener){
		mListener = listener;
	}
	public OnNewDatalistener getOnNewDataListener(){
		return mListener;
	}
	private static volatile BTCommunicateManager sSingleton;
	/**
	 * Double-checked locking: the volatile field lets other threads see the finished instance, and
	 * the second null check inside the lock stops two threads from both constructing one.
	 */
	public static BTCommunicateManager getInstance() {
		if (sSingleton == null) {
			synchronized (BTCommunicateManager.class) {
				if (sSingleton == null) {
					sSingleton = new BTCommunicateManager();
					return sSingleton;
				}
			}
		}
		return sSingleton;
	}
	/**
	 * The constructor is public, so each new instance, not just the singleton, registers itself
	 * with the hub under "fatscale".
	 */
	public BTCommunicateManager(){
		// Registering here is what routes incoming "fatscale" messages to OnProtocolCome.
		XmppProtocolHub.getInstance().addModuleHandler("fatscale", this);
	}
	/**
	 * Requests a cloud download only for accounts whose weight list is empty: the current account,
	 * then each family member not flagged bSameAsCurUser. The callbacks only log, so the data
	 * arrives through CloudCommunicateManager rather than through this method. When mCurAccount is
	 * null, nothing happens.
	 */
	public void loadEveryAccountLastWeight(BTScaleDevice device){
		if(mCurAccount != null ){
			int size = mCurAccount.weightDataList.size();
			if(size == 0){
				
				CloudCommunicateManager.getInstance().downLoadDeviceDataByMessageNum(mCurAccount, device, new RemoteProcessListener() {
					
					public void onProcessStatus(int id, int sub, int state, Object data) {
						ALog.i("load account "+mCurAccount.roleName+"auth :"+sub+" status:"+state);
						
					}
				});
			}
			for(final Account member:mCurAccount.famillyList){
				if(member.bSameAsCurUser){
					continue;
				}
				size = member.weightDataList.size();
				if(size == 0){
					
					CloudCommunicateManager.getInstance().downLoadDeviceDataByMessageNum(member, device, new RemoteProcessListener() {
						
						public void onProcessStatus(int id, int sub, int state, Object data) {
							ALog.i("load account "+member.roleName+"auth :"+sub+" status:"+state);
							
						}
					});
				}
			}
		}
		
	}
	/**
	 * Unlike loadData, this returns without calling the listener when no account is logged in or
	 * it is offline.
	 */
	public void saveData(BTScaleDevice device,RemoteProcessListener  listrnr ){
		Account account = UserAccountManager.getInstance().getAccount();
		if( account == null || !account.mBOnLine)
			return ;
		JSONObject root = new JSONObject();
		try {
			root.put("eqptType", device.eqptType);
			root.put("eqptStamp", device.stamp);
			root.put("genId", device.id);
			root.put("genTime", device.getScaleResult().getScaleTime());
			root.put("infos", device.getSelfInfo());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The cloud upload receives a JSON array holding this single record.
		String uploadstr = "["+root.toString()+"]";
		CloudCommunicateManager.getInstance().upLoadDeviceData( account, uploadstr,listrnr);
	}
	public void loadData(BTScaleDevice device,RemoteProcessListener  listrnr ){
		Account account = UserAccountManager.getInstance().getAccount();
		if( account == null || !account.mBOnLine){
			if( listrnr != null )
				listrnr.onProcessStatus(1031, 0, 0, "你没还没有登录？");
			return ;
		}
		// A positive messageNum takes precedence over a date range. If neither is set, no request
		// is made and the listener is never called.
		if(device.messageNum >0){
			CloudCommunicateManager.getInstance().downLoadDeviceDataByMessageNum(account, device, listrnr); 
		}else if(device.beginTime != null && device.endTime != null){
			CloudCommunicateManager.getInstance().downLoadDeviceDataByDate(account, device, listrnr); 
		}
	}
	private final String XMPP_CMD_SEND_DATA = "send_result_to_friends:";
	public void SendDataToFriends(BTScaleDevice device){
		JSONObject root = new JSONObject();
		try {
			root.put("eqptType", device.eqptType);
			root.put("eqptStamp", device.stamp);
			root.put("genId", device.id);
			root.put("genTime", device.getScaleResult().getScaleTime());
			root.put("infos", device.getSelfInfo());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The message is the command prefix followed directly by the JSON. OnProtocolCome strips
		// the same prefix on the receiving side.
		final String st = XMPP_CMD_SEND_DATA+root.toString();
		ALog.i("send data to friends :"+st);
		(new Thread(){
			public void run(){
				XmppProtocolHub.getInstance().sendData("fatscale", st);
			}
		}).start();
	}
	/**
	 * "infos" is read as a string and parsed a second time, so the sender must embed it as JSON
	 * text. Each metric is an integer in tenths; for example, weight 625 becomes 62.5. Any missing
	 * key ends parsing through JSONException, and nothing is stored or reported.
	 */
	private void parseFriendsData(String datastr){
		JSONObject root;
		try {
			root = new JSONObject(datastr);
			ScaleResult scaleResult = new ScaleResult();
			scaleResult.setScaleTime(root.getString("genTime"));
			scaleResult.setGenId(root.getInt("genId"));
			JSONObject info = new JSONObject(root.getString("infos"));
			int temInt = info.getInt("height");
			scaleResult.setHeight((float)temInt/10);
			scaleResult.setWeight((float)info.getInt("weight")/10);
			scaleResult.setBmi((float)info.getInt("bmi")/10);
			scaleResult.setWater((float)info.getInt("water")/10);
			scaleResult.setBone((float)info.getInt("bone")/10);
			scaleResult.setMuscle((float)info.getInt("muscle")/10);
			scaleResult.setVisceralFat((float)info.getInt("visceralFat")/10);
			scaleResult.setFat((float)info.getInt("fat")/10);
			scaleResult.setCalorie((float)info.getInt("calorie")/10);
			scaleResult.setBodyAge((float)info.getInt("bodyAge")/10);
			ALog.i("the result is :"+scaleResult.toString());
			scaleResult.badgeContent = "1";
			Account account = UserAccountManager.getInstance().getAccount();
			// The sender's genId selects the local account by role. When no account matches, the
			// result is not stored, but the listener is still notified.
			Account acnt = account.getAccountByRole(scaleResult.getGenId());
			if(acnt!=null){
				// Inserting at index 0 keeps the newest result first, which getLastWeightData
				// depends on.
				acnt.weightDataList.add(0, scaleResult);
			}
			if(mListener != null){
				mListener.onNewDataCome("fatscale", scaleResult);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void OnProtocolCome(XmppSessionInfo session, String cmdAndData) {
		// Commands without this prefix are ignored.
		if(cmdAndData.startsWith(XMPP_CMD_SEND_DATA)){
			parseFriendsData(cmdAndData.substring(XMPP_CMD_SEND_DATA.length(),cmdAndData.length()));
		}
	}
	public void saveAccountInfo(Account acount, RemoteProcessListener listrnr) {
		CloudCommunicateManager.getInstance().setUserInfo(acount, listrnr);
		
	}
	public void saveAccountPortraitInfo(Account acount, RemoteProcessListener listrnr) {
		CloudCommunicateManager.getInstance().uploadPortrait(acount, listrnr);
	}
	/**
	 * Returns true as soon as mOriginAccount, or any family member not flagged bSameAsCurUser, has
	 * at least one weight entry. The checks stop at the first hit.
	 */
	private boolean ifHaveHistoryData(){
		boolean haveData = false;
		if( mOriginAccount == null ){
			ALog.e("the mCurAccont is :null");
		}else{
			int size = mOriginAccount.weightDataList.size();
			if(size > 0 ){
				ALog.e("the curAccout weigh size is >0"+mOriginAccount.roleName);
				haveData = true;
			}else{
				size = mOriginAccount.famillyList.size();
				if( size > 0){
					for(Account member:mOriginAccount.famillyList){
						if(member.bSameAsCurUser)
							continue;
						size = member.weightDataList.size();
						if(size > 0){
							ALog.e("the cnt weigh size is >0"+member.roleName);
							haveData = true;
							break;
						}
					}
				}
			}
		}
		return haveData;
	}
	/**
	 * Reads the newest (first) list element, and returns 0.0 for a null account or an empty list; callers
	 * treat 0.0 as "no data" and skip that account.
	 */
	private float getLastWeightData(Account account){
		float weight = 0.0f;
		if( account != null ){
			int size = account.weightDataList.size();
			if( size >0 ){
				weight = account.weightDataList.get(0).getWeight();
			}
		}
		return weight;
		
	}
	/**
	 * Picks the family member whose last stored weight is closest to weight, and only if the gap is
	 * under 10.0; for example, with weight = 62.0 and last weights 60.5 and 64.0 the gaps are 1.5 and
	 * 2.0, so the first wins. Ties keep the earlier candidate, so the current account wins over
	 * family members.
	 */
	public Account findAccountByWeight(float weight){
		// The starting threshold of 10.0 means a candidate is chosen only when its gap is strictly
		// below 10.0. For example, a gap of exactly 10.0 gives null.
		float nearestd = 10.0f;
		float curWeight;
		float curd;
		Account nearestAcnt = null;
		mOriginAccount = UserAccountManager.getInstance().getAccount();
		if(!ifHaveHistoryData()){
			ALog.i("没有历史记录");
			return null;
		}
		curWeight = getLastWeightData(mOriginAccount);
		// Because 0.0 is the no-data value, an account whose stored weight is exactly 0.0 is also
		// skipped.
		if( curWeight != 0.0f){
			curd = Math.abs(weight-curWeight);
			if(curd<nearestd){
				nearestd = curd;
				nearestAcnt = mOriginAccount;
			}
		}
		for(Account member:mOriginAccount.famillyList){
			if(member.bSameAsCurUser)
				continue;
			curWeight = getLastWeightData(member);
			if( curWeight == 0.0f)
				continue;
			curd = Math.abs(weight-curWeight);
			if(curd<nearestd){
				nearestd = curd;
				nearestAcnt = member;
			}
		}
		if(nearestAcnt!= null){
			ALog.i("the right account name is :"+nearestAcnt.roleName);
		}
		return nearestAcnt;
	}
}
