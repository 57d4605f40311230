/*
 * Lazily created singleton that keeps saved logins in the "useraccounts" preferences and mirrors
 * them in an in-memory map and one shared Account. The constructor decodes every "user-" entry and
 * fills the Account from the "last" user. addAccount writes the preferences, the map and the
 * Account together. The load methods ask CloudCommunicateManager for houses, user info and
 * members, only while the Account is online, and results arrive through listener callbacks.
 */
package com.galnovan.boxassistant.home;

import android.content.SharedPreferences;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.PhoneId;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class UserAccountManager
{
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile UserAccountManager	accountmgr;
	// 账号密码按 "user-用户名" 保存, "last" 保存最后登录的用户名
	private SharedPreferences accountPrefs = AssistantApplication.appContext.getSharedPreferences("useraccounts", 0);
	private Map<String, SerializablePassword> accounts = new HashMap<String, SerializablePassword>();
	private Account account = new Account();
	
	public static UserAccountManager getInstance()
	{
		if (null == accountmgr)
		{
			synchronized (UserAccountManager.class)
			{
				if (null == accountmgr)
				{
					accountmgr = new UserAccountManager();
				}
			}
		}
		return accountmgr;
	}
	
	public Account getAccount()
	{
		return account;
	}
	/**
	 * Name of the last user that logged in; null when none is stored or after clear().
	 */
	private String	last;
	
	private UserAccountManager()
	{
		Map<String, ?> prefsMap = accountPrefs.getAll();
		for (Map.Entry<String, ?> entry : prefsMap.entrySet())
		{
			// Entries with null values are skipped before the String cast below.
			if (null == entry.getValue()) continue;
			if (entry.getKey().startsWith("user-"))
			{
				String name = null;
				try
				{
					name = entry.getKey().substring("user-".length());
				}
				catch (Exception e)
				{
					ALog.i("UserAccountManager", "in ctor e=" + e);
				}
				if (null != name)
				{
					String encoded = (String) entry.getValue();
					// decodePassword returns null on unreadable data, so a name can map to null,
					// and password(name) then returns null.
					SerializablePassword sp = decodePassword(encoded);
					accounts.put(name, sp);
					
				}
			}
		}
		
		// On first run "last" is absent, so last is null and password(null) returns null.
		last = (String) prefsMap.get("last");
		
		// userName and password are assigned after loadData, so these values replace any that
		// loadData set.
		account.loadData();
		account.userName = last;
		account.password = password(last);

	}
	
	
	/**
	 * Saving the same name again replaces its entry. commit writes synchronously before the map
	 * and the Account are updated. This is the only method here that sets logicPassword.
	 */
	public void addAccount(String name, String passwd, String xmppPasswd)
	{
		SharedPreferences.Editor prefsWriter = accountPrefs.edit();
		prefsWriter.putString("user-" + name,
				encodePassword(new SerializablePassword(passwd, xmppPasswd)));
		prefsWriter.putString("last", name);
		prefsWriter.commit();
		accounts.put(name, new SerializablePassword(passwd, xmppPasswd));
		last = name;
		
		account.userName = name;
		account.password = passwd;
		account.logicPassword = xmppPasswd;
		
	}
	
	public String lastAccount()
	{
		return last;
	}
	
	/**
	 * Removes every preference, including "last", but leaves the fields of the shared Account
	 * unchanged.
	 */
	public void clear()
	{
		accounts.clear();
		SharedPreferences.Editor prefsWriter = accountPrefs.edit();
		prefsWriter.clear();
		prefsWriter.commit();
		last = null;
	}
	
	public String password(String name)
	{
		SerializablePassword sp = accounts.get(name);
		return null != sp ? sp.password() : null;
	}
	
	public String xmppPassword(String name)
	{
		SerializablePassword sp = accounts.get(name);
		return null != sp ? sp.xmppPassword() : null;
	}
	
	/**
	 * The resource id is "and-" followed by the phone id from PhoneId.
	 */
	public String xmppResourceId()
	{
		return "and-" + PhoneId.getInstance().getId();
	}
	
	// 序列化后转为十六进制字串保存
	private String encodePassword(SerializablePassword sp)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String s = null;
		
		try
		{
			ObjectOutputStream o = new ObjectOutputStream(os);
			o.writeObject(sp);
     	}
		catch(IOException e)
		{
			return s;
		}
		
		s = Utils.byteArrayToHexString(os.toByteArray());
		
		return s;
	}
	
	private SerializablePassword decodePassword(String encoded)
	{
		byte[] b = Utils.hexStringToByteArray(encoded);
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		SerializablePassword s = null;
		
		try
		{
			ObjectInputStream i = new ObjectInputStream(is);
			s = (SerializablePassword) i.readObject();
		}
		catch(IOException e)
		{
			return s;
		}
		catch(ClassNotFoundException e)
		{
			return s;
		}
		
		return s;
	}
	
	/**
	 * Both fields are transient and written by the custom writeObject, so the stored form holds
	 * two String objects in a fixed order. readObject must read them in that same order.
	 */
	class SerializablePassword implements Serializable
	{
		/**
		 * A fixed serialVersionUID keeps previously stored values readable as long as the class
		 * layout stays compatible.
		 */
		private static final long serialVersionUID = 6374383213430649843L;
		
		private transient String	passwd;
		private transient String	xmppPasswd;
		
		public SerializablePassword(String pass, String xmppPass)
		{
			passwd = pass;
			xmppPasswd = xmppPass;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeObject(passwd);
			out.writeObject(xmppPasswd);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			passwd = (String) in.readObject();
			xmppPasswd = (String) in.readObject();
		}
		
		public String password()
		{
			return passwd;
		}
		
		public String xmppPassword()
		{
			return xmppPasswd;
		}
	}
	/**
	 * Does nothing unless a password is saved for userName. Otherwise it updates the Account and
	 * sends "pass " followed by the hex MD5 of the password bytes, encoded with the platform
	 * default charset, on the "p2p" channel.
	 */
	public void startUpdateBoxAccount(String userName)
	{
		
		String password = password(userName);
		
		if ( null != password)
		{ 
			String md5pass = SecurityUtil.md5(password.getBytes());
			account.userName = userName;
			account.password = password;
			ProtocolHub.getInstance().send("p2p", "pass " + md5pass);
		
			
		}

	}
	
	/**
	 * Starts three independent requests in this order. Each one returns at once without a request
	 * when the Account is offline.
	 */
	public void loadData()
	{
		  loadHouseList();
		  loadUserInfo();
		  loadMemberList();
	}
	
	public void loadUserInfo()
	{
		if (!account.mBOnLine)
		{
			ALog.i("the account is no online !");
			return;
		}
			CloudCommunicateManager.getInstance().getUserInfo(account, new RemoteProcessListener()
			{
				@Override
				public void onProcessStatus(int rtype, int authState, int result, Object data)
				{
					ALog.i("load user info auth:" + authState + "status:" + result);
					// The portrait is requested only when both authState and result equal 1, and
					// its own callback ignores the outcome.
					if (1 == authState && 1 == result)
					{
						CloudCommunicateManager.getInstance().downloadPortrait(account, new RemoteProcessListener()
						{

							@Override
							public void onProcessStatus(int rtype, int authState, int result, Object data)
							{
							}
						});
					}
				
				}
			});
		
		
	}
	
	public void loadMemberList()
	{
		if(!account.mBOnLine )
		{
			ALog.i("the account is not on line ");
			return;
			
		}
		
		// 加载亲情号码列表
		CloudCommunicateManager.getInstance().getMembers(account, 0, new RemoteProcessListener()
		{
			
			@Override
			public void onProcessStatus(int ntype, int authState, int result, Object data)
			{
				if (1 == authState && 1 == result)
				{
					// famillyList is read only after a successful members reply. One detail
					// request is made per member, and each reply is only logged.
					if (null != account.famillyList && account.famillyList.size() > 0)
					{
						//load detail information
						for(final Account acnt : account.famillyList)
						{
							UserAccountManager.getInstance().loadMemberDetailInfo(acnt, new RemoteProcessListener()
							{
								
								@Override
								public void onProcessStatus(int ntype, int authState, int result, Object data)
								{
									ALog.i("load detail user info :" + acnt.roleName +" auth :" + authState + "status:" + result);
								}
							});
						}
					}
				}
				ALog.i("load members  = " + authState +"result "+ result);
			}
		});
	
	}
	
	public void loadHouseList()
	{
		// 加载房屋列表
		if ( !account.mBOnLine)
		{
			ALog.i("the acount is not on line ");
			return;
		}
		
		// getInstance().getAccount() returns this singleton's own account field.
		CloudCommunicateManager.getInstance().gethouseList(UserAccountManager.getInstance().getAccount(), 1, new RemoteProcessListener()
		{
			
			@Override
			public void onProcessStatus(int rtype, int authState, int result, Object data)
			{
				if (1 == authState && 1 == result)
				{
					ALog.i("load house succeed");
				}
			}
		});
	}
	
	/**
	 * The account parameter hides the field of the same name, so the passed member is what gets
	 * loaded.
	 */
	public void  loadMemberDetailInfo(Account account,final RemoteProcessListener listener )
	{
		CloudCommunicateManager.getInstance().getUserInfoAndPortrait(account,listener);	
	}
}
