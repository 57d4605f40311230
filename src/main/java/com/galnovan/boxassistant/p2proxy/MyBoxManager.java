/*
 * Keeps one process-wide list of set-top box records for all accounts, stores it as one Gson JSON
 * object per line in an app-private file, and hands listeners only the boxes of the logged-in
 * account, or of the last account when no one is logged in. Boxes enter through addBox or through
 * buddyOnline events for "stbproxy" resources, whose extend string refreshes model, name, Wi-Fi
 * and address details and may drop the active connection. buddyOffline marks boxes disconnected.
 * Changes happen under the myboxes lock, and listeners are notified after that lock is released.
 */
package com.galnovan.boxassistant.p2proxy;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.utils.SimpleJson;
import com.galnovan.p2p.DeviceNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final public class MyBoxManager implements RemoteBuddyStatusListener.RemoteBuddyListener {

    /**
     * Name of the box file inside the app's files directory, read by recoveryBoxes and rewritten
     * by saveBoxes.
     */
    private final static String MYBOXFILE = "myboxes";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile MyBoxManager myboxManager = null;
    /**
     * Boxes of every account, in insertion order, guarded by synchronizing on the list itself.
     */
    private ArrayList<BoxInfo> myboxes = new ArrayList<BoxInfo>();
    /**
     * Guarded by its own monitor; notifyBoxStateChanged iterates it under the same lock.
     */
    private ArrayList<MyBoxListener> boxListeners = new ArrayList<MyBoxListener>();

    private MyBoxManager() {
        recoveryBoxes();
    }

    /**
     * The first call builds the manager, which loads the saved boxes from disk before any listener
     * can register.
     */
    public static MyBoxManager getInstance() {
        if (myboxManager == null) {
            synchronized (MyBoxManager.class) {
                if (myboxManager == null) {
                    myboxManager = new MyBoxManager();
                }
            }
        }
        return myboxManager;
    }

    /**
     * After registering, this sends the current account's boxes with withAll true, so a new
     * listener starts from a full snapshot. Every registered listener gets this call, not only the
     * new one. When no account is known, no initial call is made.
     */
    public void addBoxListener(MyBoxListener listener) {
        synchronized (boxListeners) {
            boxListeners.add(listener);
        }
        // Account resolution used throughout: the current cloud login, otherwise the last account
        // remembered by UserAccountManager.
        String curaccount = CloudCommunicateManager.getInstance()
                .currentLoginAccount();
        if (curaccount == null) {
            curaccount = UserAccountManager.getInstance().lastAccount();
        }
        if (curaccount != null) {
            ArrayList<BoxInfo> boxes = new ArrayList<BoxInfo>();
            synchronized (myboxes) {
                for (BoxInfo tmp : myboxes) {
                    if (curaccount.equalsIgnoreCase(tmp.account)) {
                        boxes.add(tmp);
                    }
                }
            }
            notifyBoxStateChanged(boxes, null, true);
        }
    }

    public void removeBoxListener(MyBoxListener listener) {
        synchronized (boxListeners) {
            boxListeners.remove(listener);
        }
    }

    /**
     * Demotes every box that was reached over the local network to not connected. Listeners are
     * told only when a box of the current account was among them.
     */
    public void disableLocalBoxes() {
        ArrayList<BoxInfo> retboxes = null;
        boolean changed = false;

        String curaccount = CloudCommunicateManager.getInstance()
                .currentLoginAccount();
        if (curaccount == null) {
            curaccount = UserAccountManager.getInstance().lastAccount();
        }
        synchronized (myboxes) {
            for (BoxInfo tmp : myboxes) {
                // Boxes of other accounts are demoted too, but they never set changed.
                if (tmp.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    tmp.stbFrom = BoxInfo.STB_NOT_CONNECTED;
                    if (curaccount != null
                            && curaccount.equalsIgnoreCase(tmp.account)) {
                        changed = true;
                    }
                }
            }
            // changed can only be true when curaccount is non-null, so the comparison in the loop
            // below always has an account.
            if (changed) {
                retboxes = new ArrayList<BoxInfo>();
                for (BoxInfo tmp : myboxes) {
                    if (curaccount.equalsIgnoreCase(tmp.account)) {
                        retboxes.add(tmp);
                    }
                }
            }
        }
        if (retboxes != null) {
            notifyBoxStateChanged(retboxes, null, false);
        }
    }

    /**
     * Inserts a box or replaces the entry with the same stbId. A replaced box moves to the end of
     * the list. Example: with [A, B], adding B2 (B's stbId) gives [A, B2] and notifies (list,
     * null, true); adding a new C then gives [A, B2, C] and notifies (list, C, false).
     */
    public void addBox(BoxInfo box) {
        ArrayList<BoxInfo> retboxes = new ArrayList<BoxInfo>();
        BoxInfo addedBox = null;
        synchronized (myboxes) {
            BoxInfo old = null;
            for (BoxInfo tmp : myboxes) {
                if (tmp.stbId.equals(box.stbId)) {
                    old = tmp;
                    break;
                }
            }
            if (old == null) {
                addedBox = box;
                myboxes.add(box);
            } else {
                addedBox = null;
                myboxes.remove(old);
                myboxes.add(box);
            }
            // Saved while the lock is still held, so the file is written from a list that no other
            // thread is changing.
            saveBoxes();

            String curaccount = CloudCommunicateManager.getInstance()
                    .currentLoginAccount();
            if (curaccount == null) {
                curaccount = UserAccountManager.getInstance().lastAccount();
            }
            if (curaccount != null) {
                for (BoxInfo tmp : myboxes) {
                    if (curaccount.equalsIgnoreCase(tmp.account)) {
                        retboxes.add(tmp);
                    }
                }
            }
        }
        // The current account's filtered list is sent; it is empty when no account is known.
        notifyBoxStateChanged(retboxes, addedBox, addedBox == null);
    }

    /**
     * Only asks the box to unbind, and only when the connected target belongs to the current
     * account. The local list is not changed here.
     */
    public void removeCurrentBox() {
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        String curaccount = CloudCommunicateManager.getInstance()
                .currentLoginAccount();
        if (curaccount == null) {
            curaccount = UserAccountManager.getInstance().lastAccount();
        }
        if (cbox.account != null && curaccount != null
                && cbox.account.equalsIgnoreCase(curaccount)) {
            ProtocolHub.getInstance().send("p2p", "unbind");
        }
    }

    /**
     * One pass drops every entry with this stbId, duplicates included, and collects the remaining
     * boxes of the current account. The file is saved and listeners are notified with withAll true
     * even when nothing matched.
     */
    protected void removeBoxByStbId(String stbId) {
        ArrayList<BoxInfo> retboxes = new ArrayList<BoxInfo>();
        String curaccount = CloudCommunicateManager.getInstance()
                .currentLoginAccount();
        if (curaccount == null) {
            curaccount = UserAccountManager.getInstance().lastAccount();
        }
        synchronized (myboxes) {
            for (Iterator<BoxInfo> iter = myboxes.iterator(); iter.hasNext();) {
                BoxInfo tmp = iter.next();
                if (tmp.stbId.equals(stbId)) {
                    iter.remove();
                } else if (curaccount != null
                        && curaccount.equalsIgnoreCase(tmp.account)) {
                    retboxes.add(tmp);
                }
            }
            saveBoxes();
        }
        notifyBoxStateChanged(retboxes, null, true);
    }

    /**
     * Returns a new list, empty when no account is known. Its entries are the same BoxInfo objects
     * held in myboxes, so changing them changes the manager's state.
     */
    public ArrayList<BoxInfo> getBoxes() {
        String curaccount = CloudCommunicateManager.getInstance()
                .currentLoginAccount();
        if (curaccount == null) {
            curaccount = UserAccountManager.getInstance().lastAccount();
        }
        ArrayList<BoxInfo> boxes = new ArrayList<BoxInfo>();
        if (curaccount != null) {
            synchronized (myboxes) {
                for (BoxInfo tmp : myboxes) {
                    if (curaccount.equalsIgnoreCase(tmp.account)) {
                        boxes.add(tmp);
                    }
                }
            }
        }
        return boxes;
    }

    /**
     * Runs only from the constructor, before the instance is published, so it does not take the
     * list lock. A missing file leaves the list empty. A line that fails to parse ends the load,
     * but the boxes read before it are kept.
     */
    private void recoveryBoxes() {
        String path = AssistantApplication.appContext.getFilesDir()
                .getAbsolutePath();
        path = path + "/" + MYBOXFILE;
        FileReader reader = null;
        try {
            reader = new FileReader(path);
        } catch (Exception e) {
            return;
        }
        BufferedReader br = null;
        try {
            Gson gson = new Gson();
            br = new BufferedReader(reader);
            String line;
            while ((line = br.readLine()) != null) {
                BoxInfo box = gson.fromJson(line, BoxInfo.class);
                boolean exist = false;
                // When two saved lines share an stbId, the first one is kept.
                for (BoxInfo tmp : myboxes) {
                    if (tmp.stbId.equals(box.stbId)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // Connection fields are reset because a restored box is not connected yet.
                    // Presence events and local discovery fill them in again.
                    box.stbFrom = BoxInfo.STB_NOT_CONNECTED;
                    box.rpd.jid = "";
                    box.boxAddr = null;
                    box.maciplist = null;
                    box.ssid = null;
                    myboxes.add(box);
                }
                ALog.i("box=" + box + ", stbId=" + box.stbId + ", boxNum="
                        + box.boxNum + "##");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Overwrites the whole file (append is false) with the current list. Both callers hold the
     * myboxes lock. If the file cannot be opened, the error is logged and nothing is written.
     */
    private void saveBoxes() {
        String path = AssistantApplication.appContext.getFilesDir()
                .getAbsolutePath();
        path = path + "/" + MYBOXFILE;
        FileWriter writer = null;
        try {
            writer = new FileWriter(path, false);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        BufferedWriter bw = new BufferedWriter(writer);
        try {
            Gson gson = new Gson();
            for (BoxInfo box : myboxes) {
                String str = gson.toJson(box);
                bw.write(str, 0, str.length());
                bw.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Subscription events are ignored; false tells the caller that nothing was handled.
     */
    @Override
    public boolean buddySub(DeviceNode remoter, RemoteBuddyStatusListener.JID rbuddy) {
        return false;
    }

    @Override
    public boolean buddyUnsub(DeviceNode remoter, RemoteBuddyStatusListener.JID rbuddy) {
        return false;
    }

    /**
     * Handles a box coming online. The resource must start with "stbproxy" and extend must be at
     * least 12 characters long. The box number is the second dash-separated part of the resource,
     * so "stbproxy-1234" gives boxNum "1234" and stbId "box1234". Returns true only when a new box
     * is created.
     */
    @Override
    public boolean buddyOnline(DeviceNode remoter, RemoteBuddyStatusListener.JID rbuddy, String extend) {
        boolean ret = false;
        if (rbuddy.resource() != null
                && rbuddy.resource().startsWith("stbproxy") && extend != null
                && extend.length() >= 12) {
            String[] splits = rbuddy.resource.split("-");
            if (splits.length < 2) {
                return ret;
            }
            String boxNum = splits[1];
            // Looks up the box by boxNum. It returns null both for an unknown box and when the
            // resource cannot be split.
            BoxInfo box = updateBoxState(rbuddy, true);
            if (box != null) {
                updateOnlineBox(box, extend);
                // A known box is updated in place, so listeners get the refreshed list with
                // withAll false.
                notifyBoxStateChanged(getBoxes(), box, false);
            } else {
                BoxInfo newbox = new BoxInfo();
                newbox.stbId = "box" + boxNum;
                newbox.stbFrom = BoxInfo.STB_FROM_P2P;
                newbox.boxNum = boxNum;
                newbox.account = rbuddy.account();
                newbox.rpd.jid = rbuddy.jid;
                // These descriptive fields start as empty strings. updateOnlineBox then overwrites
                // those that the extend string carries.
                newbox.stbName = "";
                newbox.platform = "";
                newbox.boxShortNum = "";
                newbox.boxModel = "";
                newbox.areaName = "";
                newbox.areaCode = "";
                newbox.programVersion = "";
                updateOnlineBox(newbox, extend);
                // addBox saves the new box and notifies listeners with it, so nothing more is sent
                // here.
                addBox(newbox);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean buddyOffline(DeviceNode remoter, RemoteBuddyStatusListener.JID rbuddy) {
        boolean ret = false;
        if (rbuddy.resource() != null
                && rbuddy.resource().startsWith("stbproxy")) {
            BoxInfo box = updateBoxState(rbuddy, false);
            if (box != null) {
                BoxInfo cbox = ProtocolHub.getInstance().getBoxInfo();
                if (box == cbox
                        || (cbox != null && cbox.stbId.equals(box.stbId) && cbox.stbFrom != BoxInfo.STB_FROM_LOCAL)) {
                    ALog.i("buddyOffline disconnect cbox=" + cbox);
                    ConnectionManager.getInstance().disconnect();
                }
                notifyBoxStateChanged(getBoxes(), box, false);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Callbacks run on the caller's thread while the listener lock is held.
     */
    private void notifyBoxStateChanged(ArrayList<BoxInfo> boxes, BoxInfo box,
            boolean withAll) {
        synchronized (boxListeners) {
            for (int i = 0; i < boxListeners.size(); i++) {
                MyBoxListener listener = boxListeners.get(i);
                listener.boxesChanged(boxes, box, withAll);
            }
        }
    }

    /**
     * Matches on boxNum, not stbId, and takes the first match. A box reached over the local
     * network keeps its stbFrom. The jid is set or cleared in every case. If the resource has no
     * dash, the array access throws, the exception is caught, and null is returned.
     */
    private BoxInfo updateBoxState(RemoteBuddyStatusListener.JID rbuddy, boolean online) {
        try {
            String[] splits = rbuddy.resource.split("-");
            String num = splits[1];
            BoxInfo box = null;
            synchronized (myboxes) {
                for (BoxInfo info : myboxes) {
                    if (info.boxNum.equals(num)) {
                        box = info;
                        break;
                    }
                }
                if (box != null) {
                    if (box.stbFrom != BoxInfo.STB_FROM_LOCAL) {
                        box.stbFrom = online ? BoxInfo.STB_FROM_P2P : BoxInfo.STB_NOT_CONNECTED;
                    }
                    box.rpd.jid = online ? rbuddy.stringJid() : "";
                    return box;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads key/value pairs from extend. A boxId that differs from the box's stbId stops parsing,
     * so the pairs after it are not applied. Unknown keys are skipped. The maciplist is then
     * compared with the one seen on the previous call.
     */
    private void updateOnlineBox(BoxInfo box, String extend) {
        SimpleJson sj = new SimpleJson(extend);
        while (true) {
            SimpleJson.JsonKeyValue kv = sj.getNextKeyValue();
            if (kv == null) {
                break;
            }
            if (kv.key.equals("model")) {
                box.platform = kv.val;
                box.boxModel = kv.val;
            } else if (kv.key.equals("boxId")) {
                if (!box.stbId.equals(kv.val)) {
                    break;
                }
            } else if (kv.key.equals("name")) {
                box.stbName = kv.val;
            } else if (kv.key.equals("pvr")) {
                // Any value other than "yes" turns pvrSupported off.
                box.pvrSupported = kv.val.equals("yes");
            } else if (kv.key.equals("maciplist")) {
                box.maciplist = kv.val;
            } else if (kv.key.equals("ssid")) {
                box.ssid = kv.val;
            }
        }

        ALog.i("aaa", "box=" + box + ", box.stbId=" + box.stbId);
        ALog.i("aaa", "oldmaciplist=" + box.oldmaciplist);
        // A comparison happens only after two non-null lists have been seen. The first one is just
        // recorded at the end. Each list is "#"-separated: the last part is "gateway-bssid" and
        // the earlier parts are "mac-ip".
        if (box.oldmaciplist != null && box.maciplist != null) {

            String[] ss = new String[2];
            ss[0] = box.oldmaciplist;
            ss[1] = box.maciplist;
            String[] gw = new String[2];
            String[] boxbssid = new String[2];
            gw[0] = "";
            gw[1] = "";
            boxbssid[0] = "";
            boxbssid[1] = "";
            HashMap<String, String> macips = new HashMap<String, String>();
            boolean ipchanged = false;
            String bssid = "";

            for (int i = 0; i < ss.length; i++) {
                String[] sp = ss[i].split("#");
                // A list without "#" contributes no gateway, bssid or mac pairs, so its gateway
                // stays "".
                if (sp.length > 1) {
                    String[] gw_bssid = sp[sp.length - 1].split("-");
                    if (gw_bssid.length > 0) {
                        gw[i] = gw_bssid[0];
                    }
                    bssid = "";
                    if (gw_bssid.length > 1) {
                        boxbssid[i] = gw_bssid[1];
                    }
                }
                if (!ipchanged) {
                    for (int j = 0; j < sp.length - 1; j++) {
                        String[] macip = sp[j].split("-");
                        if (macip.length == 2) {
                            String ip = macips.get(macip[0]);
                            if (ip == null) {
                                macips.put(macip[0], macip[1]);
                            } else if (!ip.equals(macip[1])) {
                                ipchanged = true;
                                break;
                            }
                        }
                    }
                }
            }
            BoxInfo cbox = ProtocolHub.getInstance().getBoxInfo();
            Log.i("aaa", "cbox=" + cbox + ", cbox.stbId="
                    + (cbox == null ? "null" : cbox.stbId) + ", gw[0]=" + gw[0]
                    + ", gw[1]=" + gw[1] + "END");
            // Both the gateway and the box's bssid must match for the box to count as still on the
            // same network.
            if (gw[0].equals(gw[1]) && boxbssid[0].equals(boxbssid[1])) { // box的网关没换
                if (ipchanged) { // 网关没换，在同一网络，IP变了，断开连接的机顶盒
                    if (cbox != null && box.stbId.equals(cbox.stbId)) {
                        ConnectionManager.getInstance().disconnect();
                    }
                }
            } else { // box的网关换了
                // The phone's BSSID, with colons removed, is compared with the box's new bssid.
                // This also overrides a local stbFrom.
                String mybssid = getWifiBssid();
                if (mybssid == null || !mybssid.equals(boxbssid[1])) {
                    box.stbFrom = BoxInfo.STB_FROM_P2P; // 不在同一无线网下面，清空ip
                    box.boxAddr = null;
                }
                if (cbox != null && box.stbId.equals(cbox.stbId)) {
                    ConnectionManager.getInstance().disconnect(); // 与这个box处于连接状态
                                                                  // 并且网关换了就要断开
                }
            }
        }
        // Stored on every call, even when no comparison ran, so the next event compares against
        // this list.
        box.oldmaciplist = box.maciplist;
    }

    /**
     * Returns the connected access point's BSSID without colons, e.g. "11:22:33:44:55:66" becomes
     * "112233445566". Returns null when there is no connection info or when any step throws, such
     * as replace on a null BSSID.
     */
    private String getWifiBssid() {
        try {
            WifiManager wifi = (WifiManager) AssistantApplication.appContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                return info.getBSSID().replace(":", "");
            }
        } catch (Exception e) {
        }
        return null;
    }
}
