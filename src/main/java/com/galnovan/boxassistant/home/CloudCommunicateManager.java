/*
 * Talks to the cloud account server for sign-in, registration, members, houses, devices and device
 * data. Account calls (login, register, resetPassword, SMS requests, take-over) block the caller
 * and turn a non-1 status into an exception from error(). Other calls wrap a Call in run(), which
 * posts it on the single worker thread. Its done() then parses the reply and updates the Account
 * before the listener is told. Every request goes through post(), which builds the query from
 * name/value pairs with uname and token added by auth().
 */
package com.galnovan.boxassistant.home;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.House;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the cloud account server, in the style of the device managers (TempSyncBGDeviceInfoManager):
 * POST to http://cloud.example:9999/<action>.do?method=..&uname=..&stampf=..&token=<password>&..,
 * the result in the response headers "status" and "auth", a JSON (or portrait) body.
 * Listener calls get (type, auth, status, result); a network error is (-1, 0, -1, text), an
 * unreadable answer (-2, 0, -2, text). Listener methods run on one worker thread, in call order.
 */
public class CloudCommunicateManager {

	/**
	 * Both methods run on whichever thread calls login, logout or netUnavaible.
	 */
	public interface LoginListener {
		void onLoggedIn(String account);

		void onLoggedOut(String account);
	}

	/**
	 * Base address that the action paths below are appended to.
	 */
	private static final String CLOUD = "http://cloud.example:9999/";
	private static final String MEMBER = "memberAction.do";
	private static final String HOUSE = "houseAction.do";
	private static final String DATA = "mobile/dataServiceAction.do";

	/**
	 * These replace the request type in the listener call: -1 for an IOException, -2 for any other
	 * exception.
	 */
	private static final int TYPE_NET_ERROR = -1;
	private static final int TYPE_PARSE_ERROR = -2;
	/**
	 * Passed to the listener as its first argument so one listener can tell requests apart. Both
	 * device-data downloads share 1031.
	 */
	private static final int TYPE_GET_USER_INFO = 1001;
	public static final int TYPE_SET_USER_INFO = 1002;
	private static final int TYPE_UPLOAD_PORTRAIT = 1003;
	private static final int TYPE_DOWNLOAD_PORTRAIT = 1004;
	private static final int TYPE_ADD_MEMBER = 1005;
	private static final int TYPE_MODIFY_MEMBER = 1006;
	private static final int TYPE_DELETE_MEMBER = 1007;
	private static final int TYPE_GET_MEMBERS = 1008;
	private static final int TYPE_GET_HOUSES = 1009;
	private static final int TYPE_BIND_MEMBER = 1010;
	private static final int TYPE_UNBIND_MEMBER = 1011;
	private static final int TYPE_TAKE_OVER_SMS = 1012;
	private static final int TYPE_TAKE_OVER_ADMIN = 1013;
	private static final int TYPE_INPUT_PHONE = 1014;
	private static final int TYPE_MODIFY_PHONE = 1015;
	private static final int TYPE_GET_USER_INFO_AND_PORTRAIT = 1016;
	private static final int TYPE_QUERY_DEVICE = 1020;
	private static final int TYPE_ADD_DEVICE = 1021;
	private static final int TYPE_MODIFY_DEVICE = 1022;
	private static final int TYPE_DELETE_DEVICE = 1023;
	private static final int TYPE_UPLOAD_DEVICE_DATA = 1030;
	private static final int TYPE_DOWNLOAD_DEVICE_DATA = 1031;
	private static final int TYPE_DELETE_DEVICE_DATA = 1032;

	/**
	 * volatile makes the double-checked lock in getInstance publish a fully built object.
	 */
	private static volatile CloudCommunicateManager instance;
	/**
	 * null when signed out. Set by login and cleared by netUnavaible.
	 */
	private volatile String loginAccount;
	private volatile LoginListener loginListener;
	/**
	 * A single thread runs requests one at a time in submission order. It is a daemon so it never
	 * keeps the process alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CloudCommunicateManager");
			t.setDaemon(true);
			return t;
		}
	});

	public static CloudCommunicateManager getInstance() {
		if (instance == null) {
			synchronized (CloudCommunicateManager.class) {
				if (instance == null) {
					instance = new CloudCommunicateManager();
				}
			}
		}
		return instance;
	}

	public void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	/** The signed-in account name, null when signed out. */
	public String currentLoginAccount() {
		return loginAccount;
	}

	/** Signs in again with the last account and its stored password. */
	public boolean login() throws Exception {
		// Returns false without any network call when there is no last account or no stored
		// password for it.
		UserAccountManager um = UserAccountManager.getInstance();
		String name = um.lastAccount();
		String pass = name == null ? null : um.password(name);
		return pass != null && login(name, pass);
	}

	public boolean login(String name, String pass) throws NotActivateException, ServerUnknownException,
			UsernameOrPasswordInvalidException, UnknownHostException, Exception {
		// No account is passed, so auth() adds nothing and the name and password go in as explicit
		// params.
		Reply r = post(MEMBER, "login", null, null, "uname", name, "token", pass);
		// Success needs both auth and status to be 1. Otherwise error() picks the exception by
		// status, for example 13 gives UsernameOrPasswordInvalidException.
		if (r.auth != 1 || r.status != 1) {
			throw error(r.status);
		}
		// logicPassword is optional and becomes null when missing. It is stored with the account
		// as its third value.
		String xmppPass = new JSONObject(r.text()).optString("logicPassword", null);
		UserAccountManager um = UserAccountManager.getInstance();
		um.addAccount(name, pass, xmppPass);
		// The account store is updated before loginAccount is set and the listener runs, so the
		// listener sees the saved account.
		Account account = um.getAccount();
		account.token = pass;
		account.mBOnLine = true;
		loginAccount = name;
		// Read into a local so a concurrent setLoginListener(null) cannot empty it between the
		// check and the call.
		LoginListener l = loginListener;
		if (l != null) {
			l.onLoggedIn(name);
		}
		return true;
	}

	public void logout() {
		String name = loginAccount;
		if (name == null) {
			return;
		}
		// A failed logout request is only logged. The local signed-in state is dropped either way.
		try {
			post(MEMBER, "logout", null, null, "uname", name, "token", UserAccountManager.getInstance().password(name));
		} catch (IOException e) {
			ALog.i("CloudCommunicateManager", "logout: " + e);
		}
		netUnavaible();
	}

	/** Drops the signed-in state (network gone or signed out); the stored accounts stay. */
	public void netUnavaible() {
		// Reads and clears in one step. onLoggedOut fires only if an account was actually signed
		// in.
		String name = loginAccount;
		loginAccount = null;
		UserAccountManager.getInstance().getAccount().mBOnLine = false;
		LoginListener l = loginListener;
		if (name != null && l != null) {
			l.onLoggedOut(name);
		}
	}

	public boolean requestCheckCodeByAccount(String account) throws UserNotExistException, PhonenoEmptyException,
			PhonenoInvalidException, RequestCheckCodeTooOftenException, Exception {
		// check() returns true on status 1 and otherwise throws the exception for the status.
		return check(post(MEMBER, "sendAccountSms", null, null, "uname", account));
	}

	public boolean requestCheckCodeByPhoneNo(String phone) throws PhonenoDuplicateException, PhonenoInvalidException,
			RequestCheckCodeTooOftenException, Exception {
		return check(post(MEMBER, "sendRegisterSms", null, null, "phone", phone));
	}

	public boolean registerAccount(String account, String passwd, String email, String phone, String checkCode)
			throws CheckCodeErrorException, CheckCodeInvalidException, AccountDuplicateException,
			WeakPasswdException, EMailDuplicateException, Exception {
		// post() leaves out null values, so an empty email or phone passed as null is simply not
		// sent.
		return check(post(MEMBER, "register", null, null, "uname", account, "token", passwd, "email", email,
				"phone", phone, "checkCode", checkCode));
	}

	public boolean resetPassword(String account, String newPasswd, String checkCode) throws CheckCodeErrorException,
			CheckCodeInvalidException, WeakPasswdException, PasswordModifyForbiddenException, Exception {
		return check(post(MEMBER, "resetPassword", null, null, "uname", account, "token", newPasswd,
				"checkCode", checkCode));
	}

	public void getUserInfo(final Account account, RemoteProcessListener l) {
		// memberID is the account's own role. The profile is read only on status 1 and the
		// listener's result is null.
		run(TYPE_GET_USER_INFO, l, new Call(MEMBER, "queryUserInfo", account, "memberID", "" + account.role) {
			Object done(Reply r) throws Exception {
				if (r.status == 1) {
					readInfo(account, new JSONObject(r.text()));
				}
				return null;
			}
		});
	}

	public void downloadPortrait(final Account account, RemoteProcessListener l) {
		run(TYPE_DOWNLOAD_PORTRAIT, l, new Call(MEMBER, "downloadPortrait", account, "memberID", "" + account.role) {
			Object done(Reply r) throws Exception {
				// savePortrait checks auth and status itself, so a failed answer writes no file.
				savePortrait(account, r);
				return null;
			}
		});
	}

	public void getUserInfoAndPortrait(final Account account, RemoteProcessListener l) {
		run(TYPE_GET_USER_INFO_AND_PORTRAIT, l, new Call(MEMBER, "queryUserInfo", account, "memberID", "" + account.role) {
			Object done(Reply r) throws Exception {
				if (r.status == 1) {
					readInfo(account, new JSONObject(r.text()));
					if (account.portraitName != null && account.portraitName.length() > 0) {
						// The second request runs on the worker inside done(), after readInfo has
						// filled portraitName. The listener receives only the first reply's auth
						// and status.
						savePortrait(account, post(MEMBER, "downloadPortrait", null, null, auth(account, "memberID", "" + account.role)));
					}
				}
				return null;
			}
		});
	}

	public void setUserInfo(final Account account, RemoteProcessListener l) {
		run(TYPE_SET_USER_INFO, l, new Call(MEMBER, "updateUserInfo", account, "memberID", "" + account.role) {
			// The profile goes as a UTF-8 JSON body. The content type stays text/plain because
			// contentType() is not overridden.
			byte[] body() throws Exception {
				JSONObject o = new JSONObject();
				o.put("nickName", account.nickName).put("portraitName", account.portraitName)
						.put("birthday", account.birthday).put("height", account.height)
						.put("weight", account.weight).put("gender", account.gender)
						.put("mail", account.mail).put("phone", account.phoneNum);
				return o.toString().getBytes("UTF-8");
			}
		});
	}

	public void uploadPortrait(final Account account, RemoteProcessListener l) {
		run(TYPE_UPLOAD_PORTRAIT, l, new Call(MEMBER, "uploadPortrait", account, "memberID", "" + account.role,
				"portraitName", account.portraitName) {
			byte[] body() throws Exception {
				// Reads the whole image into memory. A missing file throws an IOException inside
				// run() and is reported as type -1.
				return readAll(new FileInputStream(new File(account.getPortraitDirectory(), account.portraitName)));
			}

			String contentType() {
				return "image/jpeg";
			}
		});
	}

	public void gethouseList(final Account account, int kind, RemoteProcessListener l) {
		run(TYPE_GET_HOUSES, l, new Call(HOUSE, "queryHouse", account, "kind", "" + kind) {
			Object done(Reply r) throws Exception {
				// A non-1 status gives an empty array. The old house list is cleared only when at
				// least one house arrives, so an empty answer keeps it.
				JSONArray a = r.status == 1 ? new JSONArray(r.text()) : new JSONArray();
				if (a.length() > 0) {
					account.clearHouseList();
				}
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					House h = new House();
					h.id = o.getInt("id");
					h.name = o.optString("name");
					h.addr = o.optString("addr");
					account.addHouse(h);
				}
				return account.houseList;
			}
		});
	}

	public void getMembers(final Account account, int kind, RemoteProcessListener l) {
		run(TYPE_GET_MEMBERS, l, new Call(HOUSE, "queryMember", account, "kind", "" + kind) {
			Object done(Reply r) throws Exception {
				if (r.status != 1) {
					return null;
				}
				JSONArray a = new JSONArray(r.text());
				// This phone's stamp. A member whose stamp equals it is the role bound to this
				// phone.
				String stampf = AssistantApplication.getStampf();
				ArrayList<Account> members = new ArrayList<Account>();
				boolean mine = false;
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					String stamp = o.optString("stamp");
					account.addAccount(o.optBoolean("isAdmin"), o.optString("roleName"), stamp, o.getInt("role"),
							account.token, o.optString("stampName"));
					// Looked up by role after addAccount, so later fields are set on the entry the
					// account list actually holds.
					Account m = account.getAccountByRole(o.getInt("role"));
					m.bSameAsCurUser = stamp.equals(stampf);
					mine |= m.bSameAsCurUser;
					members.add(m);
				}
				// Local members equal to none of the returned ones are dropped.
				account.famillyList.retainAll(members);
				// If no returned member is bound to this phone, the account loses its role,
				// binding and admin flag.
				if (!mine) {
					account.role = -1;
					account.bBinded = false;
					account.isAdministrator = false;
				}
				account.bLoadMemberShipFromCloud = true;
				return account.famillyList;
			}
		});
	}

	public void addMember(final Account account, ArrayList<String> names, RemoteProcessListener l) {
		// The names are sent as JSON array text in one query value.
		run(TYPE_ADD_MEMBER, l, new Call(HOUSE, "addMember", account, "names", new JSONArray(names).toString()) {
			Object done(Reply r) throws Exception {
				JSONArray a = r.status == 1 ? new JSONArray(r.text()) : new JSONArray();
				for (int i = 0; i < a.length(); i++) {
					String name = a.getJSONObject(i).getString("roleName");
					int role = a.getJSONObject(i).getInt("role");
					Account m = null;
					// Matches a pending local entry with role -1 and the same name. The loop does
					// not stop, so the last such entry wins.
					for (Account cnt : account.famillyList) {
						if (cnt.role == -1 && name.equals(cnt.roleName)) {
							m = cnt;
						}
					}
					// A name with no pending entry is added as a new non-admin member with an
					// empty stamp.
					if (m == null) {
						account.addAccount(false, name, "", role, account.token, "");
					} else {
						m.role = role;
						m.deviceStamp = "";
					}
				}
				return null;
			}
		});
	}

	public void modifyMember(Account account, String name, int role, RemoteProcessListener l) {
		// No done() override, so the listener's result is message(status).
		run(TYPE_MODIFY_MEMBER, l, new Call(HOUSE, "renameMember", account, "memberID", "" + role, "name", name));
	}

	public void deleteMember(Account account, int role, RemoteProcessListener l) {
		run(TYPE_DELETE_MEMBER, l, new Call(HOUSE, "deleteMember", account, "memberID", "" + role));
	}

	/** Binds this phone to the role; status 3 and 4 name the other phone/account in the account. */
	public void memberBindDevice(final Account account, int role, RemoteProcessListener l) {
		// This phone's flag is sent as stampName so the server can record which phone holds the
		// role.
		run(TYPE_BIND_MEMBER, l, new Call(HOUSE, "bindMember", account, "memberID", "" + role, "stampName", account.mPhoneFlag) {
			Object done(Reply r) throws Exception {
				// json() yields an empty object on an unreadable body, so these fields become ""
				// instead of failing.
				if (r.status == 3 || r.status == 4) {
					JSONObject o = json(r);
					account.mOtherBindStampName = o.optString("stampName");
					account.mOtherBindAccount = o.optString("uname");
				}
				return null;
			}
		});
	}

	public void memberUnBindDevice(final Account account, final int role, RemoteProcessListener l) {
		run(TYPE_UNBIND_MEMBER, l, new Call(HOUSE, "unbindMember", account, "memberID", "" + role) {
			Object done(Reply r) {
				// The local binding is reset only when the unbound role is the account's own.
				if (r.status == 1 && role == account.role) {
					account.role = -1;
					account.bBinded = false;
				}
				return null;
			}
		});
	}

	/** Blocking. Status 1 sent (the account's phone is set), 0 failed, -1 no phone, -2 too often. */
	public void sendTakeOverAdminSms(Account account, RemoteProcessListener l) throws IOException {
		// Runs on the caller's thread and throws IOException to it. The listener is called without
		// a null check and gets a null result.
		Reply r = post(HOUSE, "takeOverSms", null, null, auth(account));
		if (r.status == 1) {
			// The old number is kept when the answer has no phone field.
			account.mRegisterPhoneNum = json(r).optString("phone", account.mRegisterPhoneNum);
		}
		l.onProcessStatus(TYPE_TAKE_OVER_SMS, r.auth, r.status, null);
	}

	/** Blocking. */
	public void takeOverAdministrator(Account account, String sms, RemoteProcessListener l) throws IOException {
		Reply r = post(HOUSE, "takeOverAdmin", null, null, auth(account, "checkCode", sms));
		l.onProcessStatus(TYPE_TAKE_OVER_ADMIN, r.auth, r.status, null);
	}

	/** Sets account.mRegisterPhoneNum as the account's phone, checked by the code sent to it. */
	public void inputAccountPhoneNum(Account account, String checkCode, RemoteProcessListener l) {
		// A null mRegisterPhoneNum is dropped by post(), so no phone is sent.
		run(TYPE_INPUT_PHONE, l, new Call(MEMBER, "bindPhone", account, "phone", account.mRegisterPhoneNum,
				"checkCode", checkCode));
	}

	/** Changes the account's phone to account.mRegisterPhoneNum, checked by the code sent to the old one. */
	public void modifyAccountPhoneNum(Account account, String checkCode, RemoteProcessListener l) {
		run(TYPE_MODIFY_PHONE, l, new Call(MEMBER, "modifyPhone", account, "phone", account.mRegisterPhoneNum,
				"checkCode", checkCode));
	}

	/** Result: ArrayList of Device (eqptType, name, stamp). */
	public void queryDevice(Account account, Device device, String masterStamp, RemoteProcessListener l) {
		// A null masterStamp is left out of the query.
		run(TYPE_QUERY_DEVICE, l, new Call(MEMBER, "queryEqpt", account, "kind", "" + device.kind, "toID", "" + device.id,
				"eqptType", device.eqptType, "selfMemberID", "" + account.role, "masterStamp", masterStamp) {
			Object done(Reply r) throws Exception {
				ArrayList<Device> list = new ArrayList<Device>();
				// A non-1 status gives an empty list.
				JSONArray a = new JSONArray(r.status == 1 ? r.text() : "[]");
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					Device d = new Device();
					d.eqptType = o.optString("eqptType");
					d.name = o.optString("name");
					d.stamp = o.optString("stamp");
					list.add(d);
				}
				return list;
			}
		});
	}

	/** Result: the answer's JSON text (it names the holder on statuses 10-14). */
	public void addDevice(Account account, Device device, String masterStamp, RemoteProcessListener l) {
		run(TYPE_ADD_DEVICE, l, new Call(MEMBER, "addEqpt", account, "kind", "" + device.kind, "toID", "" + device.id,
				"eqptType", device.eqptType, "stamp", device.stamp, "name", device.name, "masterStamp", masterStamp) {
			Object done(Reply r) throws Exception {
				// The body text is returned for any status once auth is 1.
				return r.text();
			}
		});
	}

	public void modifyDevice(Account account, Device device, RemoteProcessListener l) {
		run(TYPE_MODIFY_DEVICE, l, new Call(MEMBER, "renameEqpt", account, "kind", "" + device.kind, "toID", "" + device.id,
				"eqptType", device.eqptType, "stamp", device.stamp, "name", device.name));
	}

	public void deleteDevice(Account account, Device device, RemoteProcessListener l) {
		run(TYPE_DELETE_DEVICE, l, new Call(MEMBER, "removeEqpt", account, "kind", "" + device.kind, "toID", "" + device.id,
				"eqptType", device.eqptType, "stamp", device.stamp));
	}

	/** jsonArray: [{eqptType, eqptStamp, genId, genTime, infos}] */
	public void upLoadDeviceData(Account account, final String jsonArray, RemoteProcessListener l) {
		run(TYPE_UPLOAD_DEVICE_DATA, l, new Call(DATA, "uploadEqptData", account) {
			byte[] body() throws Exception {
				return jsonArray.getBytes("UTF-8");
			}
		});
	}

	/** The newest device.messageNum records; the device parses them, the result is the JSON text. */
	public void downLoadDeviceDataByMessageNum(Account account, Device device, RemoteProcessListener l) {
		// Both downloads report type 1031, so the listener tells them apart only by its own
		// context.
		run(TYPE_DOWNLOAD_DEVICE_DATA, l, new DataQuery(account, device, "messageNum", "" + device.messageNum));
	}

	/** The records from device.beginTime to device.endTime (yyyy-MM-dd). */
	public void downLoadDeviceDataByDate(Account account, Device device, RemoteProcessListener l) {
		run(TYPE_DOWNLOAD_DEVICE_DATA, l, new DataQuery(account, device, "beginTime", device.beginTime, "endTime", device.endTime));
	}

	public void deleteDeviceUploadData(Account account, Device device, RemoteProcessListener l) {
		run(TYPE_DELETE_DEVICE_DATA, l, new Call(DATA, "deleteEqptData", account, "eqptType", device.eqptType,
				"eqptStamp", device.stamp));
	}

	private class DataQuery extends Call {
		private final Account account;
		private final Device device;

		DataQuery(Account account, Device device, String... params) {
			// The request signs in as the current account, while genId carries the queried
			// account's role. join places eqptType, eqptStamp and genId before the caller's
			// params.
			super(DATA, "queryEqptData", UserAccountManager.getInstance().getAccount(), join(params, "eqptType",
					device.eqptType, "eqptStamp", device.stamp, "genId", "" + account.role));
			this.account = account;
			this.device = device;
		}

		Object done(Reply r) throws Exception {
			String text = r.text();
			if (r.status == 1) {
				// For the signed-in account the given device parses the records. For another
				// member a fresh BTScaleDevice parses them and its results replace that member's
				// weightDataList.
				Device d = account == UserAccountManager.getInstance().getAccount() ? device : new BTScaleDevice();
				d.parseInfo(text);
				if (d instanceof BTScaleDevice) {
					account.weightDataList.clear();
					account.weightDataList.addAll(((BTScaleDevice) d).getmScaleResultList());
				}
			}
			return text;
		}
	}

	/** One asynchronous request; done() reads the answer when auth is 1 and gives the listener's result. */
	private class Call {
		final String action;
		final String method;
		/**
		 * Already holds uname and token, fixed when the Call is built rather than when it is sent.
		 */
		final String[] params;

		Call(String action, String method, Account account, String... params) {
			this.action = action;
			this.method = method;
			this.params = auth(account, params);
		}

		/**
		 * null means post() opens and closes the body without writing anything.
		 */
		byte[] body() throws Exception {
			return null;
		}

		String contentType() {
			return null;
		}

		/**
		 * The default result is the status text, for example "验证码错误" for status 7.
		 */
		Object done(Reply r) throws Exception {
			return message(r.status);
		}
	}

	private void run(final int type, final RemoteProcessListener l, final Call call) {
		worker.execute(new Runnable() {
			public void run() {
				int rtype = type;
				int auth;
				int status;
				Object result;
				try {
					Reply r = post(call.action, call.method, call.body(), call.contentType(), call.params);
					auth = r.auth;
					status = r.status;
					// done() runs only when auth is 1. A missing auth header counts as 1.
					result = auth == 1 ? call.done(r) : "用户鉴权失败";
				} catch (IOException e) {
					ALog.i("CloudCommunicateManager", call.method + ": " + e);
					rtype = status = TYPE_NET_ERROR;
					auth = 0;
					result = "网络访问出现错误";
				} catch (Exception e) {
					ALog.i("CloudCommunicateManager", call.method + ": " + e);
					rtype = status = TYPE_PARSE_ERROR;
					auth = 0;
					result = "解析数据发生错误";
				}
				// The listener is optional; without one the request still runs and updates the
				// Account.
				if (l != null) {
					l.onProcessStatus(rtype, auth, status, result);
				}
			}
		});
	}

	private static class Reply {
		/**
		 * Defaults to 1, matching post()'s default when the auth header is missing.
		 */
		int auth = 1;
		int status;
		byte[] body;
		/**
		 * The portraitName response header, read by savePortrait.
		 */
		String name;

		String text() throws IOException {
			return new String(body, "UTF-8");
		}
	}

	/** params: name, value pairs; null values are left out. */
	private Reply post(String action, String method, byte[] body, String contentType, String... params) throws IOException {
		// method and stampf always come first. Values are URL-encoded but names are not.
		StringBuilder url = new StringBuilder(CLOUD).append(action).append("?method=").append(method)
				.append("&stampf=").append(URLEncoder.encode(AssistantApplication.getStampf(), "UTF-8"));
		// Reads pairs; a trailing name with no value is ignored. For example,
		// ("uname","bob","token",null) adds only "&uname=bob".
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			// The connection waits 6 s to connect and 10 s for data; a timeout surfaces as an
			// IOException.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", contentType == null ? "text/plain" : contentType);
			conn.setRequestProperty("Charset", "utf-8");
			// The output stream is always opened and closed, so a POST is sent even without a
			// body.
			OutputStream out = conn.getOutputStream();
			if (body != null) {
				out.write(body);
			}
			out.close();
			int code = conn.getResponseCode();
			// Any non-200 answer becomes an IOException and is reported as a network error.
			if (code != 200) {
				throw new IOException("HTTP " + code + " for " + method);
			}
			Reply r = new Reply();
			// A missing or non-numeric header gives status 0 and auth 1. The catch also absorbs
			// the null from an absent header.
			r.status = intHeader(conn, "status", 0);
			r.auth = intHeader(conn, "auth", 1);
			r.name = conn.getHeaderField("portraitName");
			r.body = readAll(conn.getInputStream());
			return r;
		} finally {
			conn.disconnect();
		}
	}

	private static int intHeader(HttpURLConnection conn, String name, int def) {
		try {
			return Integer.parseInt(conn.getHeaderField(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** uname and token (the stored password) of the account, then params. */
	private static String[] auth(Account account, String... params) {
		if (account == null) {
			return params;
		}
		// The password stored in UserAccountManager is preferred, and account.password is used
		// only when none is stored.
		String token = UserAccountManager.getInstance().password(account.userName);
		return join(params, "uname", account.userName, "token", token != null ? token : account.password);
	}

	/**
	 * b goes first. For example, join(["kind","1"], "uname","bob") gives
	 * ["uname","bob","kind","1"].
	 */
	private static String[] join(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(b, 0, all, 0, b.length);
		System.arraycopy(a, 0, all, b.length, a.length);
		return all;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed on success and on failure.
			in.close();
		}
	}

	private static JSONObject json(Reply r) {
		try {
			return new JSONObject(r.text());
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * opt* turns missing fields into "" or 0, overwriting what the account held.
	 */
	private static void readInfo(Account a, JSONObject o) {
		a.nickName = o.optString("nickName");
		a.portraitName = o.optString("portraitName");
		a.birthday = o.optString("birthday");
		a.height = o.optInt("height");
		a.weight = o.optInt("weight");
		a.gender = o.optInt("gender");
		a.mail = o.optString("mail");
		a.phoneNum = o.optString("phone");
		a.mRegisterPhoneNum = o.optString("registerPhone");
	}

	/** Writes the portrait answer to <filesDir>/Portrait/<portraitName>. */
	private static void savePortrait(Account a, Reply r) throws IOException {
		// A failed answer is ignored without touching the account or any file.
		if (r.auth != 1 || r.status != 1) {
			return;
		}
		// The server's name replaces the account's when the header is present.
		if (r.name != null && r.name.length() > 0) {
			a.portraitName = r.name;
		}
		// getName() keeps only the last path part, for example "a/b.jpg" becomes "b.jpg", so the
		// file lands directly in the portrait directory.
		FileOutputStream out = new FileOutputStream(new File(a.getPortraitDirectory(), new File(a.portraitName).getName()));
		try {
			out.write(r.body);
		} finally {
			out.close();
		}
	}

	private static boolean check(Reply r) throws Exception {
		if (r.status != 1) {
			throw error(r.status);
		}
		return true;
	}

	/**
	 * Statuses 2–14 map to their own exceptions; any other status gives ServerUnknownException.
	 */
	private static Exception error(int status) {
		String m = message(status);
		switch (status) {
		case 2: return new UserNotExistException(m);
		case 3: return new PhonenoEmptyException(m);
		case 4: return new PhonenoInvalidException(m);
		case 5: return new PhonenoDuplicateException(m);
		case 6: return new RequestCheckCodeTooOftenException(m);
		case 7: return new CheckCodeErrorException(m);
		case 8: return new CheckCodeInvalidException(m);
		case 9: return new AccountDuplicateException(m);
		case 10: return new WeakPasswdException(m);
		case 11: return new EMailDuplicateException(m);
		case 12: return new NotActivateException(m);
		case 13: return new UsernameOrPasswordInvalidException(m);
		case 14: return new PasswordModifyForbiddenException(m);
		default: return new ServerUnknownException(m);
		}
	}

	/** The cloud's account status codes (memberAction.do account methods). */
	private static String message(int status) {
		// Unknown statuses keep their number in the text, for example "服务器返回状态99".
		switch (status) {
		case 1: return "成功";
		case 2: return "用户不存在";
		case 3: return "没有绑定手机号";
		case 4: return "手机号码无效";
		case 5: return "手机号码已被使用";
		case 6: return "获取验证码太频繁";
		case 7: return "验证码错误";
		case 8: return "验证码失效";
		case 9: return "帐号已存在";
		case 10: return "密码太简单";
		case 11: return "邮箱已被注册";
		case 12: return "账号没有激活";
		case 13: return "用户名或密码错误";
		case 14: return "不允许修改密码";
		default: return "服务器返回状态" + status;
		}
	}
}
