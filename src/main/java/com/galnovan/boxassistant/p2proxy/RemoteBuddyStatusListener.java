/*
 * Turns the P2P layer's buddy callbacks, which carry a raw JID string, into parsed JID objects and
 * hands them to a chain of registered RemoteBuddyListener objects. It is a lazily built singleton
 * whose constructor registers three managers. Each callback walks the listeners in the order they
 * were added and stops at the first one that returns true. A null JID on an offline event restarts
 * P2P instead of dispatching, and a JID that fails to parse is dropped.
 */
package com.galnovan.boxassistant.p2proxy;

import android.util.Log;

import com.galnovan.boxassistant.security.mobcam.MobCamManager;
import com.galnovan.boxassistant.xmpp.XmppProtocolHub;
import com.galnovan.p2p.DeviceNode;

import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteBuddyStatusListener implements DeviceNode.BuddyListener{
    private static RemoteBuddyStatusListener mRemoteBuddyStatusListener;
    /**
     * CopyOnWriteArraySet keeps insertion order, ignores a listener added twice, and lets a
     * listener add or remove listeners during dispatch without breaking the loop.
     */
    private CopyOnWriteArraySet<RemoteBuddyListener> listeners = new CopyOnWriteArraySet<RemoteBuddyStatusListener.RemoteBuddyListener>();
    
    /**
     * An inner class, so it is built only through an instance of the outer singleton, as getJID
     * does.
     */
    public class JID{
        
        /**
         * A null string throws NullPointerException from trim(), which getJID catches and turns
         * into a null result.
         */
        public JID(String jid) throws Exception {
            this.jid = jid.trim();
            parse();
        }
        String jid;
        String account;
        String domain;
        String resource;
        
        public String stringJid(){
            return jid;
        }
        
        public String account(){
            return account;
        }
        
        public String domain(){
            return domain;
        }
        
        public String resource(){
            return resource;
        }
        
        public String getMainInfo(){
            return account+"@"+domain;
        }
        
        public String getWholeInfo(){
            return account+"@"+domain+"/"+resource;
        }
        
        private void parse() throws Exception{
            StringBuilder sb = new StringBuilder();
            int l = jid.length();
            for(int i=0;i<l;i++){
                char c =jid.charAt(i);
                if(c == '@' && account == null){
                    account = sb.toString();
                    sb = new StringBuilder();
                }else if(c == '/' && domain == null){
                    domain = sb.toString();
                    sb = new StringBuilder();
                }else{
                    sb.append(c);
                }
            }
            // The text after the last split point becomes the resource, trimmed, so it is never
            // null after parsing.
            resource = sb.toString().trim();
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((account == null) ? 0 : account.hashCode());
            result = prime * result + ((domain == null) ? 0 : domain.hashCode());
            result = prime * result + ((jid == null) ? 0 : jid.hashCode());
            result = prime * result + ((resource == null) ? 0 : resource.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JID other = (JID) obj;
            if (account == null) {
                if (other.account != null)
                    return false;
            } else if (!account.equals(other.account))
                return false;
            if (domain == null) {
                if (other.domain != null)
                    return false;
            } else if (!domain.equals(other.domain))
                return false;
            if (jid == null) {
                if (other.jid != null)
                    return false;
            } else if (!jid.trim().equals(other.jid.trim()))
                return false;
            if (resource == null) {
                if (other.resource != null)
                    return false;
            } else if (!resource.equals(other.resource))
                return false;
            return true;
        }
    }
    
    // Each method returns true when the event is consumed and no further listener should get it.
    public interface RemoteBuddyListener{
        public boolean buddySub(DeviceNode deviceNode,JID buddyUj);
        public boolean buddyUnsub(DeviceNode deviceNode,JID buddyUj);
        public boolean buddyOnline(DeviceNode deviceNode,JID buddyUj,String ip);
        public boolean buddyOffline(DeviceNode deviceNode,JID buddyUj);
    }
    
    /**
     * Registration order sets dispatch priority: MyBoxManager sees each event first, then
     * MobCamManager, then XmppProtocolHub.
     */
    private RemoteBuddyStatusListener(){
        this.addRemoteBuddyListener(MyBoxManager.getInstance());
        this.addRemoteBuddyListener(MobCamManager.getInstance());
        this.addRemoteBuddyListener(XmppProtocolHub.getInstance());
    }
    
    /**
     * Synchronized, so concurrent first calls build only one instance and register the default
     * listeners only once.
     */
    public static synchronized RemoteBuddyStatusListener getInstance(){
        if(mRemoteBuddyStatusListener == null){
            mRemoteBuddyStatusListener = new RemoteBuddyStatusListener();
        }
        return mRemoteBuddyStatusListener;
    }
    
    public void addRemoteBuddyListener(RemoteBuddyListener buddyListener){
        listeners.add(buddyListener);
    }
    public void removeRemoteBuddyListener(RemoteBuddyListener buddyListener){
        listeners.remove(buddyListener);
    }
    
    /**
     * Returns null instead of throwing, and every callback below skips dispatch when it gets null.
     */
    private JID getJID(String jid){
        JID j = null;
        try {
            j = new JID(jid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return j;
    }
    
    @Override
    public int buddyOffline(DeviceNode deviceNode, String jid) {
        // A null JID on an offline event is treated as the P2P link itself going down, so the
        // connection is restarted and no listener is told.
        if(jid == null){
            Log.i("MyBoxManager", "restartP2P");
            P2PConnection.getInstance().restartP2P();
            return 0;
        }
            
        JID j = getJID(jid);
        if(j != null){
            for (RemoteBuddyListener listener : listeners) {
                // Stops at the first listener that consumes the event, so listeners later in the
                // order never see it.
                if(listener.buddyOffline(deviceNode, j))
                    break;
            }
        }
        // Returns 0 to DeviceNode whether or not any listener handled the event; the other
        // callbacks do the same.
        return 0;
    }

    @Override
    public int buddyOnline(DeviceNode deviceNode, String jid, String ip) {
        // Unlike buddyOffline, a null JID here is not special-cased: parsing fails and the event
        // is dropped.
        JID j = getJID(jid);
        if(j != null){
            for (RemoteBuddyListener listener : listeners) {
                if(listener.buddyOnline(deviceNode, j, ip))
                    break;
            }
        }
        return 0;
    }

    @Override
    public int buddySub(DeviceNode deviceNode, String jid) {
        JID j = getJID(jid);
        if(j != null){
            for (RemoteBuddyListener listener : listeners) {
                if(listener.buddySub(deviceNode, j))
                    break;
            }
        }
        return 0;
    }

    @Override
    public int buddyUnsub(DeviceNode deviceNode, String jid) {
        JID j = getJID(jid);
        if(j != null){
            for (RemoteBuddyListener listener : listeners) {
                if(listener.buddyUnsub(deviceNode, j))
                    break;
            }
        }
        return 0;
    }
}
