/*
 * Sends box-lock commands through ProtocolHub under the "boxmanager" module and parses the replies
 * that arrive in OnProtocolCome. Each reply is routed by its prefix to a notify method, which
 * takes the second space-separated token and maps it to a LockListener callback. If a reply has no
 * second token, the resulting exception is caught and printed, and no callback fires, except for
 * lockpass. Every callback is skipped while no listener is set.
 */
package com.galnovan.boxassistant.boxmanager;

import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

/**
 * 盒子锁管理协议：发送查询/设置命令，并把盒子的回复分发给 LockListener
 */
public class ManagerProtocol implements ProtocolHandler {

	/**
	 * May be null; every notify method checks it before calling.
	 */
	private LockListener mListener;

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// The prefixes are tested in order and the first match wins; a reply with no known prefix
		// is ignored. For example, "lockstatus locked" reaches notifyLockStatusChanged, which
		// calls onLockStatusChanged(true).
		if (cmdAndData.startsWith("updatepasswd")) {
			notifyUpdatePasswdResult(cmdAndData);
		} else if (cmdAndData.startsWith("lockstatus")) {
			notifyLockStatusChanged(cmdAndData);
		} else if (cmdAndData.startsWith("lockpass")) {
			notifyLockPassResult(cmdAndData);
		} else if (cmdAndData.startsWith("bootlock")) {
			notifyBootLockResult(cmdAndData);
		} else if (cmdAndData.startsWith("disablelock")) {
			notifyDisableBootLockResult(cmdAndData);
		} else if (cmdAndData.startsWith("enablelock")) {
			notifyEnableBootLockResult(cmdAndData);
		}
	}

	/**
	 * 查询盒子前端锁的状态 - 是否被锁（locked / unlock）
	 */
	public void queryLockStatus() {
		ProtocolHub.getInstance().send("boxmanager", "lockstatus");
	}

	/**
	 * 查询盒子的解锁密码
	 */
	public void queryLockPass() {
		ProtocolHub.getInstance().send("boxmanager", "getpass");
	}

	/**
	 * 查询盒子开关机是否有锁定
	 */
	public void queryBootLockStatus() {
		ProtocolHub.getInstance().send("boxmanager", "bootlock");
	}

	/**
	 * 修改盒子锁的密码，结果为 success 或 failed
	 */
	public void updateBoxPassword(String pass) {
		// The password follows the command after one space, so it arrives as the second token.
		ProtocolHub.getInstance().send("boxmanager", "updatepasswd " + pass);
	}

	/**
	 * 解除开关机锁
	 */
	public void disableBoxLock() {
		ProtocolHub.getInstance().send("boxmanager", "disablelock");
	}

	/**
	 * 加开关机锁
	 */
	public void enableBoxLock() {
		ProtocolHub.getInstance().send("boxmanager", "enablelock");
	}

	/**
	 * 通知盒子加锁
	 */
	public void showBoxLock() {
		ProtocolHub.getInstance().send("boxmanager", "showlock");
	}

	/**
	 * 通知盒子解锁
	 */
	public void hideBoxLock() {
		ProtocolHub.getInstance().send("boxmanager", "hidelock");
	}

	/**
	 * 更新密码结果
	 */
	public void notifyUpdatePasswdResult(String cmdAndData) {
		try {
			// "updatepasswd success" splits into ["updatepasswd", "success"] and reports true. A
			// bare "updatepasswd" throws on index 1, which is caught, so no callback fires; any
			// other value is ignored.
			String ret = cmdAndData.split(" ")[1].trim();
			if (ret.equals("success")) {
				if (mListener != null) {
					mListener.onUpdatePasswdResult(true);
				}
			} else if (ret.equals("failed")) {
				if (mListener != null) {
					mListener.onUpdatePasswdResult(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加锁状态回调
	 */
	public void notifyLockStatusChanged(String cmdAndData) {
		try {
			String status = cmdAndData.split(" ")[1].trim();
			if (status.equals("locked")) {
				if (mListener != null) {
					mListener.onLockStatusChanged(true);
				}
			} else if (status.equals("unlock")) {
				if (mListener != null) {
					mListener.onLockStatusChanged(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解锁密码查询结果，未设置时回调空字符串
	 */
	private void notifyLockPassResult(String cmdAndData) {
		try {
			String[] sp = cmdAndData.split(" ");
			// Checking the length first turns a reply with no value into "" instead of an
			// exception, so "lockpass 123456" reports "123456" and "lockpass" reports "".
			if (sp.length < 2) {
				if (mListener != null) {
					mListener.onPassQueryResult("");
				}
			} else {
				if (mListener != null) {
					mListener.onPassQueryResult(sp[1].trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyBootLockResult(String cmdAndData) {
		try {
			String ret = cmdAndData.split(" ")[1].trim();
			// Values other than "on" and "off" produce no callback.
			if (ret.equals("on")) {
				if (mListener != null) {
					mListener.onBootLocked(true);
				}
			} else if (ret.equals("off")) {
				if (mListener != null) {
					mListener.onBootLocked(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyDisableBootLockResult(String cmdAndData) {
		try {
			String ret = cmdAndData.split(" ")[1].trim();
			// "success" is forwarded as true; any other reply is forwarded as false.
			if (ret.equals("success")) {
				if (mListener != null) {
					mListener.onDisableBootLockResult(true);
				}
			} else if (mListener != null) {
				mListener.onDisableBootLockResult(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyEnableBootLockResult(String cmdAndData) {
		try {
			String ret = cmdAndData.split(" ")[1].trim();
			// As with disable, "success" is forwarded as true and any other reply as false.
			if (ret.equals("success")) {
				if (mListener != null) {
					mListener.onEnableBootLockResult(true);
				}
			} else if (mListener != null) {
				mListener.onEnableBootLockResult(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing null detaches the listener, as BoxManagerActivity does in onDestroy.
	 */
	public void setLockListener(LockListener lockListener) {
		mListener = lockListener;
	}
}
