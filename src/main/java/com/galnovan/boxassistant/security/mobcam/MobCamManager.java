/*
 * Keeps the set of remote phone cameras that peers announce and tells listeners about the cameras
 * of the current account. Buddy online and offline events are filtered by the "mobcam" resource
 * prefix, and each camera is keyed by the id after the first dash in the resource together with
 * the account. Each add or remove that changes the set rebuilds the per-account list and passes it
 * to every listener on the caller's thread. Registering a listener triggers an immediate report.
 */
package com.galnovan.boxassistant.security.mobcam;

import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.p2proxy.MyBoxManager;
import com.galnovan.boxassistant.p2proxy.RemoteBuddyStatusListener.JID;
import com.galnovan.boxassistant.p2proxy.RemoteBuddyStatusListener.RemoteBuddyListener;
import com.galnovan.p2p.DeviceNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class MobCamManager implements RemoteBuddyListener
{
	private static final String MOBCAM_RESOURCE_PRE = "mobcam";
	
	/**
	 * Volatile, so the double-checked creation in getInstance publishes a fully built manager.
	 */
	private static volatile MobCamManager mobCamManager;
	
	/**
	 * Copy-on-write sets iterate over a snapshot, so listeners can be added or removed during a
	 * notification and cameras can be removed mid-loop.
	 */
	private CopyOnWriteArraySet<MobCamListener> mobCamListeners;	// Listener List;
	private CopyOnWriteArraySet<MobCamInfo> mobCams;				// mobcam infos 
	private MobCamManager()
	{
		mobCams = new CopyOnWriteArraySet<MobCamInfo>();
		mobCamListeners = new CopyOnWriteArraySet<MobCamListener>();
	}
	
	public static MobCamManager getInstance()
	{
		if (mobCamManager == null)
		{
			synchronized (MyBoxManager.class)
			{
				if (mobCamManager == null)
					mobCamManager = new MobCamManager();
			}
		}
		return mobCamManager;
	}
	
	/**
	 * 添加摄像头状态改变监听器
	 * @param listener
	 */
	public void addMobCamListener(MobCamListener listener)
	{
		// The immediate report goes to every registered listener, not only the new one.
		mobCamListeners.add(listener);
		tryNoticeMobCamInfoChangedByCurrentAccount(); //初始化摄像头状态
	}
	
	/**
	 * 移除摄像头状态改变监听器
	 * @param listener 待移除的监听器
	 */
	public void removeMobCamListener(MobCamListener listener)
	{
		mobCamListeners.remove(listener);
	}
	
	private void addMobCamInfo(MobCamInfo mobcam)
	{
	    // Listeners are notified only when the set actually changed.
	    if(mobCams.add(mobcam))
	    {
	        tryNoticeMobCamInfoChangedByCurrentAccount();
	    }
	}
	
	private void removeMobCamInfo(MobCamInfo mobcam)
	{
	    if(mobCams.remove(mobcam))
	    {
	        tryNoticeMobCamInfoChangedByCurrentAccount();
	    }
	}
	
	private void tryNoticeMobCamInfoChangedByCurrentAccount()
	{
	    // A null list means there is no account, and then nobody is notified; an empty list is
	    // still reported.
	    ArrayList<MobCamInfo> infos = getMobCamInfosByCurrentAccount();
	    if(infos != null)
	        notifyMobCamStatusChanged(infos);
	}
	
	private ArrayList<MobCamInfo> getMobCamInfosByCurrentAccount()
	{
	    // Falls back to the last used account when nobody is logged in.
	    String curaccount = CloudCommunicateManager.getInstance().currentLoginAccount();
        if(curaccount == null)
            curaccount = UserAccountManager.getInstance().lastAccount();
        ArrayList<MobCamInfo> list = null;
        if(curaccount != null)
        {
            list = new ArrayList<MobCamInfo>();
    	    Iterator<MobCamInfo> iterator = mobCams.iterator();
    	    while(iterator.hasNext())
    	    {
    	        MobCamInfo tmp = iterator.next();
    	        if(curaccount.equals(tmp.remoteDevice.account))
    	            list.add(tmp);
    	    }
        }
        return list;
	}
	
	protected void removeMobCamByAccount(String account)
	{
	    // Removing inside the loop is allowed because the iterator walks a snapshot; listeners are
	    // notified even when nothing was removed.
	    Iterator<MobCamInfo> iterator = mobCams.iterator();
	    while(iterator.hasNext())
	    {
	        MobCamInfo cam = iterator.next();
	        if(cam.remoteDevice.account.equals(account))
	            mobCams.remove(cam);
	    }
	    tryNoticeMobCamInfoChangedByCurrentAccount();
	}
	
	public ArrayList<MobCamInfo> getCamInfos()
	{
	    String curaccount = CloudCommunicateManager.getInstance().currentLoginAccount();
        if(curaccount == null)
            curaccount = UserAccountManager.getInstance().lastAccount();
        // Unlike the helper above, this returns an empty list rather than null when there is no
        // account.
        ArrayList<MobCamInfo> camInfos = new ArrayList<MobCamInfo>();
        if(curaccount != null)
        {
    	    Iterator<MobCamInfo> iterator = mobCams.iterator();
    	    while(iterator.hasNext())
    	    {
    	        MobCamInfo cam = iterator.next();
    	        if(cam.remoteDevice.account.equals(curaccount))
    	        camInfos.add(cam);
    	    }
        }
        return camInfos;
	}

	@Override
	public boolean buddySub(DeviceNode node, JID jid)
	{
		return false;
	}	

	@Override
	public boolean buddyUnsub(DeviceNode node, JID jid)
	{
		return false;
	}

	@Override
	public boolean buddyOnline(DeviceNode node, JID jid,
            String status_blob_content)
	{
	    boolean handled = false;
	    // Buddies without the prefix return false, leaving the event unhandled.
	    if(jid.resource().startsWith(MOBCAM_RESOURCE_PRE))
	    {
	        // Cameras are matched by id and account.
	        MobCamInfo oldCam = getMobCamInfoWithJID(jid);
	        
	        MobCamInfo newcam = buildNewMobCamInfo(jid, status_blob_content);
	        if(newcam != null)
	        {
    	        // A known camera has its model and name refreshed in place and no notification is
    	        // sent.
    	        if(oldCam != null)
    	        {
    	            //之前有这条记录
    	            oldCam.mobModel = newcam.mobModel;
    	            oldCam.mobCamName = newcam.mobCamName;
    	            handled = true;
    	            //这里不触发事件
    	        }
    	        else
    	        {
    	            addMobCamInfo(newcam);
    	            handled = true;
    	        }
	        }
	    }
	    return handled;
	}

	@Override
	public boolean buddyOffline(DeviceNode node, JID jid)
	{
	    boolean handled = false;
	    // Only a matching prefix with a known camera removes the camera and reports true.
	    if(jid.resource().startsWith(MOBCAM_RESOURCE_PRE))
	    {
	        MobCamInfo mobcam = getMobCamInfoWithJID(jid);
	        if(mobcam != null)
	        {
	            removeMobCamInfo(mobcam);
	            handled = true;
	        }
	    }
	    return handled;
	}
	
	private void notifyMobCamStatusChanged(ArrayList<MobCamInfo> infos)
	{
		// The same list instance goes to every listener.
		Iterator<MobCamListener> iterator = mobCamListeners.iterator();
		while(iterator.hasNext())
		{
			MobCamListener listener = iterator.next();
			listener.noticeMobCamStatusChanged(infos);
		}
	}
	
    private MobCamInfo buildNewMobCamInfo(JID jid, String msg)
    {
        MobCamInfo newcam;
        // For example, resource "mobcam-42" yields camId "42"; a resource with no dash gives null
        // and no camera.
        if (jid.resource() == null || jid.resource().split("-").length < 2)
        {
            newcam = null;
        }
        else
        {
            String camId = jid.resource().split("-")[1];
            newcam = new MobCamInfo();
            newcam.remoteDevice.jid = jid.stringJid();
            newcam.remoteDevice.account = jid.account();
            newcam.mobCamId = camId;
            try
            {
                // A parse failure is only printed, and the camera is still returned without a
                // model; missing fields give "", so a model "Y1" with no manufacturer becomes "
                // Y1".
                JSONObject jsonObject = new JSONObject(msg);
                String manu = jsonObject.optString("manufacturer");
                String model = jsonObject.optString("model");
                newcam.mobModel = manu + " " + model;
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return newcam;
    }
	
	private MobCamInfo getMobCamInfoWithJID(JID jid)
	{
	    if(jid.resource() == null || jid.resource().split("-").length < 2)
		    return null;
        String camId = jid.resource().split("-")[1];
        
        Iterator<MobCamInfo> iterator = mobCams.iterator();
		while(iterator.hasNext())
		{
			MobCamInfo info = iterator.next();
			// Both the camera id and the account must match, so equal ids on different accounts
			// stay separate cameras.
			if(info.mobCamId.equals(camId) && info.remoteDevice.account.equals(jid.account()))
				return info;
		}
		return null;
	}
	
	public interface MobCamListener
	{
		public void noticeMobCamStatusChanged(ArrayList<MobCamInfo> infos);
	}
}
