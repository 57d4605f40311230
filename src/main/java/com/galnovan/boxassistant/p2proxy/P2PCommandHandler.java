/*
 * Dispatches p2p protocol messages by their leading word and runs the box binding handshake. A pub
 * message stores the box public key and answers with a check carrying a fresh random. The box's
 * checked reply must be the md5 of the box number, that random and a fixed suffix; after that, the
 * logged-in account's credentials are encrypted with the key and sent as 2bind. Bind success adds
 * the current box to the saved list under the account, and unbind success clears the connection
 * and box records on a new thread. pubkey and checkRandom are shared between the pub and checked
 * steps, so pub must arrive first.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.SecurityUtil;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.utils.CRunnable;

/**
 * P2P系列命令处理
 */
public class P2PCommandHandler implements ProtocolHandler {
	private static final String TAG = "P2PCommandHandler";
	private String unbindingStbId; // 保存正在解绑的box的stbId
	/**
	 * pubkey是当前box对应的公钥
	 */
	private String pubkey; 

	/**
	 * Random challenge sent in the check message; handleCheckedCmd hashes it with the box number,
	 * so it only has meaning after a pub message has been handled.
	 */
	private String checkRandom; 

	private static volatile P2PCommandHandler cmdHandler;

	/**
	 * Double-checked lazy singleton; the volatile field lets the unlocked first check see a fully
	 * built instance.
	 */
	public static P2PCommandHandler getInstance() {
		if (cmdHandler == null) {
			synchronized (P2PCommandHandler.class) {
				if (cmdHandler == null) {
					cmdHandler = new P2PCommandHandler();
				}
			}
		}
		return cmdHandler;
	}
	
	
	@Override
	public void OnProtocolCome(String cmdAndData) {
		// Prefixes are tested in this order; unbind does not start with bind, so the two never
		// collide, and a message matching none is ignored.
		if (cmdAndData.startsWith("bind")) {   // 绑定结果的消息处理
			handleBindCmd(cmdAndData);
	    } else if (cmdAndData.startsWith("unbind")) {       // 解绑盒子的结果处理
	    	BoxInfo cbox = ProtocolHub.getInstance().getBoxInfo();
	    	// Records which box is being unbound before parsing, because the cleanup thread
	    	// started by handleUnbindCmd reads this field later and resets it to null.
	    	unbindingStbId = cbox.stbId;
	    	handleUnbindCmd(cmdAndData);
	    } else if (cmdAndData.startsWith("pub")) {   // 当前绑定盒子的公钥
			handlePubCmd(cmdAndData);
		} else if (cmdAndData.startsWith("checked")) { 
			handleCheckedCmd(cmdAndData);
		}
	}

	/**
	 * 处理checked消息
	 * @param cmdAndData
	 */
	private void handleCheckedCmd(String cmdAndData) {
		// A checked reply before any pub message has no key to encrypt with, so it is dropped.
		if (pubkey == null) {
			return;
		}
		BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
	    if (box == null) {
	    	return;
	    }
		String tmp = null;

		try {
			// For a message "checked X", X is compared with the md5 of box number, challenge and a
			// fixed suffix; a mismatch means the peer did not answer the challenge issued by
			// handlePubCmd.
			String peermd5 = cmdAndData.substring("checked ".length());
			tmp = box.boxNum + checkRandom + "ndy2b";
			String mymd5 = null;
			mymd5 = SecurityUtil.md5(tmp.getBytes());
			if (!mymd5.equals(peermd5)) {
				ALog.i(TAG, "box maybe a impostor");
				return;
			}
			
				String name = CloudCommunicateManager.getInstance()
						.currentLoginAccount();
				if (name == null) {
					ALog.i(TAG,"handleCheckedCmd, no account logged in currently");
					return;
				}
				String xpass = UserAccountManager.getInstance().xmppPassword(name);
				String rpass = UserAccountManager.getInstance().password(name);
				if (xpass == null || rpass == null) {
					ALog.i(TAG,"handleCheckedCmd, local pass failed");
					return;
				}
				// The plaintext is xmpp password, account password and account name joined by
				// single spaces, encrypted with the box public key before going out as 2bind.
				String str = xpass + " " + rpass + " " + name;
				String tmp1 = SecurityUtil.encrypt(pubkey, str.getBytes());
				if (tmp1 != null) {
					ProtocolHub.getInstance().send("p2p", "2bind " + tmp1);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理pub消息
	 * @param cmdAndData
	 */
	private void handlePubCmd(String cmdAndData) {
		try {
			// Everything after the pub prefix and its space is taken as the key; a message shorter
			// than that throws, is logged, and leaves pubkey as it was.
			pubkey = cmdAndData.substring("pub ".length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pubkey == null) {
			ALog.i(TAG,"handlePubCmd failed");
		} else {
			// A fresh challenge replaces the previous one each time a key arrives.
			checkRandom = SecurityUtil.rand();
			ProtocolHub.getInstance().send("p2p", "check " + checkRandom);
		}
	}

	/**
	 * 处理bind消息
	 * @param cmdAndData
	 */
	private void handleBindCmd(String cmdAndData) {
		// Any bind message containing success anywhere in its text stores the current box under
		// the logged-in account.
		if (cmdAndData.contains("success")) {
		    BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
		    box.account = CloudCommunicateManager.getInstance().currentLoginAccount();
		    MyBoxManager.getInstance().addBox(box);
		}
	}

	/**
	 * 处理解绑
	 */
	private void handleUnbindCmd(String cmdAndData) {
		String splits[] = null;
		try {
			splits = cmdAndData.split(" ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Expects exactly three tokens, for example "unbind success user1": token 1 must contain
		// success and token 2 must equal the logged-in account, otherwise nothing happens.
		if (splits == null || splits.length != 3) {
			return;
		}
		if (splits[1].contains("success")) {
			String logedAccount = CloudCommunicateManager.getInstance()
					.currentLoginAccount();
			if (logedAccount == null || !logedAccount.equals(splits[2])) {
				return;
			}
			if (unbindingStbId == null) {
				return;
			}
			// Cleanup runs off the caller's thread: the last connected record is cleared before
			// disconnecting, then the box is removed from the saved list and marked unbound in the
			// discovered list, both matched by stbId.
			new Thread(new CRunnable(splits[2], null) {
				@Override
				public void runStr1Str2(String u, String o) {
					ConnectionManager.getInstance().clearLastConnected();
					ConnectionManager.getInstance().disconnect();
					/* remove it from my box table so that it won't be shown in UI */
					MyBoxManager.getInstance().removeBoxByStbId(unbindingStbId);
					for (BoxInfo box : ConnectionManager.getInstance().getDiscoveredBox()) {
						if (unbindingStbId.equals(box.stbId))
							box.account = null; // the list's copy is no longer bound either
					}
					unbindingStbId = null;
				}
			}).start();
		}
	}

}
