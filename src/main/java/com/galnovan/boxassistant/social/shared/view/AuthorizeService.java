/*
 * Sends user registration and lookup requests through the inherited form-post helper. Each call
 * blocks on the request and then returns a fixed value, so the real outcome reaches the listener
 * set through the inherited setListener.
 */
package com.galnovan.boxassistant.social.shared.view;

import com.galnovan.boxassistant.ALog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorize user regist and login system information
 * 
 */
public class AuthorizeService  extends BasicDao  implements IAuthorizeService {
	public AuthorizeService() {

	}

	@Override
	public boolean regist(int type,TUser user) {
		// Packs the user's fields into one JSON object, which is posted as the data value. If any
		// put throws, nothing is sent, but true is still returned.
		JSONObject object = new JSONObject();
		try {
			object.put("vcode", user.getUserID());
			object.put("phone", user.getUserPhone());
			object.put("email", user.getUserMail());
			object.put("alipaynum", user.getUserZFBID());
			object.put("acceptEmail", user.getReceiveMail());
			object.put("userName",user.getUserName());
			ALog.i(object.toString());
			HttpPostData(type,object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean verify(String code) {
		return false;
	}

	public boolean login(String stbNO, String password) {
		if(!stbNO.equals("")&&password.equals("")){
			
		}
		return false;
	}

	@Override
	public TUser findUserByName(String userNmae) {
	
		return null;
	}

	@Override
	public boolean login(int type ,String userID) {
		// With type LOGIN, the raw userID is sent as the vcode field.
		ALog.i("userID is" + userID);
		HttpPostData(type,userID);// 提交到服务器查询用户是否存在
		return true;
	}

}
