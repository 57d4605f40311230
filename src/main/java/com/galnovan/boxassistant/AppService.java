/*
 * Long-running service that rebuilds box and cloud connections whenever network availability
 * changes. onCreate registers an observer with NetSourceUtil. Each change tears down box
 * connections, local boxes, P2P and login state on a new thread. When the network is valid, it
 * then reconnects and logs in with the last used account. The login listener set in that step
 * links a locally found box to the account on login and drops P2P boxes on logout.
 */
package com.galnovan.boxassistant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.p2proxy.MyBoxManager;
import com.galnovan.boxassistant.p2proxy.P2PCommandHandler;
import com.galnovan.boxassistant.p2proxy.P2PConnection;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.utils.CRunnable;
import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.boxassistant.xmpp.XmppProtocolHub;

public class AppService extends Service {
	
	private CloudCommunicateManager.LoginListener loginListener = new CloudCommunicateManager.LoginListener() {
		
		@Override
		public void onLoggedIn(String account) {
			BoxInfo target = ProtocolHub.getInstance().getBoxInfo();
			ProtocolHub.getInstance().setModuleHandler("p2p", P2PCommandHandler.getInstance());
			// Only a box found on the local network is handled here: an unbound box speaking
			// exactly VERSION_2000000 gets a p2p bind command with the account and its XMPP
			// password, and any other is added to MyBoxManager.
			if(target!=null && target.stbFrom==BoxInfo.STB_FROM_LOCAL){
				if (target.account == null && target.protocolVersion==ProtocolHub.VERSION_2000000) {
					ProtocolHub.getInstance().send("p2p","bind "+account+" "+ UserAccountManager.getInstance().xmppPassword(account));
				}else{
					MyBoxManager.getInstance().addBox(target);
				}
				// Newer protocol versions update the box account only if the box is unbound or
				// already bound to this account.
				if(target.protocolVersion>ProtocolHub.VERSION_2000000 && (target.account==null || target.account.equals(account)) ){
					UserAccountManager.getInstance().startUpdateBoxAccount(account);
				}
			}
			StatisticManager.getInstance().onAccountOnLine(account);
			P2PConnection.getInstance().restartP2P();
			UserAccountManager.getInstance().loadData();
			
			
			ALog.i("-----------------restart xmpp " );
		}
		
		@Override
		public void onLoggedOut(String account) {
			BoxInfo target = ConnectionManager.getInstance().getTarget();
			// Only a target reached over P2P is disconnected; a local connection survives logout,
			// though the boxes of that account are still removed.
			if ( target!=null && target.stbFrom==BoxInfo.STB_FROM_P2P) {
				ConnectionManager.getInstance().disconnect();
			}
			ConnectionManager.getInstance().removeBox(account);
			P2PConnection.getInstance().restartP2P();
		}
	};

	@Override
	public void onCreate() {
		NetSourceUtil.getInstance().init();
		netSourceObserver = new MyNetSourceObserver();
		NetSourceUtil.getInstance().addNetSourceObserver(netSourceObserver,3);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
	}
	
	public class MyNetSourceObserver implements NetSourceObserver{
		@Override
		public void netSourceValidChanged(final int netSource) {
			resetConnection(netSource);
		}
	}
	
	private NetSourceObserver netSourceObserver;
	
	
	private void resetConnection(final int netSource){
		// Each network change starts its own thread, and the teardown below runs for every change,
		// valid or not, so a reconnect starts from an empty state.
		new Thread(new CRunnable(netSource) {
			
			@Override
			public void runIntParam1(int param1) {
				ConnectionManager conmgr = ConnectionManager.getInstance();
				CloudCommunicateManager loginHelper = CloudCommunicateManager.getInstance();
				// disable all boxes and end the connection
				conmgr.removeBoxes();
				conmgr.disconnect();
				MyBoxManager.getInstance().disableLocalBoxes();
				
				// These two calls only create the singletons; the returned instances are
				// discarded.
				initXmppClientListener();
				XmppProtocolHub.getInstance();
				P2PConnection.getInstance().logoutP2P();
				// clean login status
				loginHelper.netUnavaible();
				
				if (param1==NetSourceUtil.NET_VALID) {
					conmgr.tryConnect();
					UserAccountManager um = UserAccountManager.getInstance();
					// The listener is registered before any login attempt starts.
					loginHelper.setLoginListener(loginListener);
					String account = um.lastAccount();
					if (account != null) {
						boolean result = false;
						try {
							// The argument-less login is tried first; if it returns false or
							// throws, login is retried with the account and its saved password.
							result = loginHelper.login();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(!result){
							try {
								loginHelper.login(account, um.password(account));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		}).start();
	}

	private void initXmppClientListener() {
		BTCommunicateManager.getInstance();
	}
	
}
