/*
 * Keeps a single process-wide connection to a set-top box through ProtocolHub, plus one shared
 * list of boxes found by local discovery and by MyBoxManager's P2P list. Discovery callbacks merge
 * boxes into discoveredBoxes under its lock, then hand a copy to the current DiscoverListener
 * outside the lock. When nothing is connected, DiscoveredBox and mTryConnectByP2P start a connect
 * to the box whose stbId was last saved. mConnectListener sets mTarget, saves its id and notifies
 * OnConnectionListeners. A session shutdown clears mTarget and queues autoReconnect on the
 * main-thread handler, which retries the lost box a bounded number of times.
 */
package com.galnovan.boxassistant.home;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.RemotePeerDevice;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.discover.Discover;
import com.galnovan.boxassistant.discover.DiscoverFinishListener;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.p2proxy.MyBoxListener;
import com.galnovan.boxassistant.p2proxy.MyBoxManager;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.utils.NetSourceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理盒子的连接与断开
 * 盒子连接的控制及发现机顶盒的回调
 */
public class ConnectionManager implements DiscoverListener, DiscoverFinishListener, MyBoxListener {

    /**
     * Handler message that runs autoReconnect; it is queued 2 s after a shutdown or a failed
     * retry, and 3 s while the network check fails.
     */
    private static final int MSG_AUTO_RECONNECT = 10002;
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile ConnectionManager mConnectionManager = null;
    /**
     * Copy-on-write lets listeners be added or removed while the connect callbacks iterate the
     * list, without a ConcurrentModificationException.
     */
    private List<OnConnectionListener> mOnConnectionListeners = new CopyOnWriteArrayList<>();
    private OnSessionShutdownListener mOnSessionShutdownListener;
    /**
     * Box of the live session, or null when not connected. It is set only on CONNECT_SUCCESS and
     * cleared by disconnect and by session shutdown.
     */
    private BoxInfo mTarget = null;
    /**
     * Box lost in the last session shutdown; autoReconnect connects to its rpd.
     */
    private BoxInfo mBoxJustNow = null;
    /**
     * Retry counter for autoReconnect. It is reset to 0 on success or once it passes 5. A failed
     * connect reschedules a retry only while it is above 0, so a failure from connect() starting
     * at 0 is not retried.
     */
    private int reConnectCount = 0;
    /**
     * True from the start of any connect until OnConnectFinish or disconnect.
     */
    private boolean isConnecting = false;

    private ConnectionManager() {
        // Field initializers run before this body, so mSessionShutdownListener is already built
        // even though it is declared below.
        ProtocolHub.getInstance().setSessionShutdownListener(mSessionShutdownListener);
    }

    public static ConnectionManager getInstance() {
        if (mConnectionManager != null) {
            return mConnectionManager;
        }
        synchronized (ConnectionManager.class) {
            if (mConnectionManager != null) {
                return mConnectionManager;
            }
            mConnectionManager = new ConnectionManager();
            return mConnectionManager;
        }
    }

    /**
     * Only timeout, breakdown and protocol-error codes are handled; other codes are ignored.
     * mTarget moves to mBoxJustNow so autoReconnect has a box to dial. A retry is queued only if a
     * box was actually connected.
     */
    private ProtocolHub.SessionShutdownListener mSessionShutdownListener = new ProtocolHub.SessionShutdownListener() {
        @Override
        public void sessionShutdown(int code) {
            switch (code) {
                case SessionInfo.SESSION_TIMEOUT:
                case SessionInfo.SESSION_BREAKDOWN:
                case SessionInfo.SESSION_PROTOCOL_ERROR:
                    mBoxJustNow = mTarget;
                    mTarget = null;
                    if (mOnSessionShutdownListener != null) {
                        mOnSessionShutdownListener.sessionShutdown(code);
                    }
                    if (mBoxJustNow != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_AUTO_RECONNECT, 2000);
                    }
                    break;
            }
        }
    };

    private ProtocolHub.ConnectListener mConnectListener = new ProtocolHub.ConnectListener() {
        @Override
        public void OnConnectFinish(int code) {
            isConnecting = false;
            BoxInfo connected = ProtocolHub.getInstance().getBoxInfo();
            if (code == SessionInfo.CONNECT_SUCCESS && connected == null) {
                // The session ended (disconnect, box gone) before this report: it failed.
                code = SessionInfo.CONNECT_UNKNOWN_REASON;
            }
            if (code == SessionInfo.CONNECT_SUCCESS) {
                // Stops discovery and drops the discover listener, since a box is now connected.
                searchStop();
                reConnectCount = 0;
                mTarget = connected;
                savedTarget();
                lastConnectedStbId = mTarget.stbId;
                String curAccount = CloudCommunicateManager.getInstance().currentLoginAccount();
                // A box that already carries an account joins MyBoxManager's list. An unbound box
                // on protocol VERSION_2000000 is sent a p2p bind command with the logged-in
                // account and its xmpp password.
                if (mTarget.account != null) {
                    MyBoxManager.getInstance().addBox(mTarget);
                } else if (curAccount != null && mTarget.protocolVersion == ProtocolHub.VERSION_2000000) {
                    ProtocolHub.getInstance().send("p2p", "bind " + curAccount + " " + UserAccountManager.getInstance().xmppPassword(curAccount));
                }
                // The account update starts only for a locally found box that is either unbound or
                // bound to the current account.
                if ((curAccount != null) && (mTarget.stbFrom == BoxInfo.STB_FROM_LOCAL) && (mTarget.account == null || curAccount.equals(mTarget.account))) {
                    UserAccountManager.getInstance().startUpdateBoxAccount(curAccount);
                }
                LiveCommandHandler.getInstance().requestConnectionInfo();
                for (OnConnectionListener l : mOnConnectionListeners) {
                    l.connectedSuccess(mTarget);
                }
            } else {
                if (reConnectCount > 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_AUTO_RECONNECT, 2000);
                }
                for (OnConnectionListener l : mOnConnectionListeners) {
                    // The box passed here is mTarget as it stands now, not the box that was tried,
                    // so it can be null.
                    l.connectedFailed(mTarget, code);
                }
            }
        }

        @Override
        public void OnProgress(RemotePeerDevice remotePeerDevice, int progressCode) {
            // Progress is forwarded only when the peer's userObj is a BoxInfo.
            if (remotePeerDevice.userObj instanceof BoxInfo) {
                for (OnConnectionListener l : mOnConnectionListeners) {
                    BoxInfo box = (BoxInfo) remotePeerDevice.userObj;
                    l.connectProgress(box, progressCode);
                }
            }
        }
    };

    /**
     * Bound to the main looper, so autoReconnect always runs on the UI thread regardless of which
     * thread scheduled it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_RECONNECT:
                    autoReconnect();
                    break;
            }
        }
    };

    /**
     * 程序启动后如果上次连接到同一个机顶盒，则自动登陆
     */
    private String lastConnectedStbId = SaveInstance.getInstance().getString("stb_id", "");

    public String getLastConnectedBoxId() {
        return lastConnectedStbId;
    }

    /**
     * Clears both the saved value and the in-memory copy; mTryConnectByP2P treats the empty value
     * as no target.
     */
    public void clearLastConnected() {
        SaveInstance.getInstance().putString("stb_id", "");
        lastConnectedStbId = "";
    }

    /**
     * One-shot P2P fallback. It connects to the first P2P box whose stbId equals the last
     * connected one, then unregisters itself. If no box matches, it stays registered for later
     * updates.
     */
    private MyBoxListener mTryConnectByP2P = new MyBoxListener() {
        @Override
        public void boxesChanged(ArrayList<BoxInfo> p2pBoxes, BoxInfo box, boolean withAll) {
            if ((mTarget == null) && (lastConnectedStbId != null) && (!lastConnectedStbId.equals(""))) {
                for (BoxInfo tmp : p2pBoxes) {
                    if ((tmp.stbFrom == BoxInfo.STB_FROM_P2P) && (lastConnectedStbId.equals(tmp.stbId))) {
                        isConnecting = true;
                        ProtocolHub.getInstance().connect(tmp.rpd, mConnectListener);
                        MyBoxManager.getInstance().removeBoxListener(mTryConnectByP2P);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Does nothing while connected. Otherwise it starts local discovery with this object as both
     * result and finish listener, and adds mTryConnectByP2P 2 s later on the main thread.
     */
    public void tryConnect() {
        if (mTarget != null) {
            return;
        }
        discover.searchForBox(this, this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyBoxManager.getInstance().addBoxListener(ConnectionManager.this.mTryConnectByP2P);
            }
        }, 2 * 1000);
    }

    /**
     * 发现盒子
     */
    private Discover discover = new Discover();
    /**
     * Consumer of the current search; searchStop sets it to null. Callers read it into a local
     * before calling it.
     */
    private DiscoverListener discoverListener;
    /**
     * Local and P2P entries keyed by stbId. Every access locks on this list itself.
     */
    private ArrayList<BoxInfo> discoveredBoxes = new ArrayList<BoxInfo>();

    /**
     * Returns a copy made under the lock, so callers can iterate it without holding the lock.
     */
    public ArrayList<BoxInfo> getDiscoveredBox() {
        ArrayList<BoxInfo> retboxes = new ArrayList<BoxInfo>();
        synchronized (discoveredBoxes) {
            for (BoxInfo tmp : discoveredBoxes) {
                retboxes.add(tmp);
            }
        }
        return retboxes;
    }

    @Override
    public void DiscoveredBox(ArrayList<BoxInfo> newboxes) {
        BoxInfo connectbox = null;
        ArrayList<BoxInfo> retboxes = null;
        DiscoverListener listener = null;
        synchronized (discoveredBoxes) {
            for (BoxInfo mybox : newboxes) {
                boolean newDiscover = true;
                for (int x = 0; x < discoveredBoxes.size(); x++) {
                    BoxInfo box = discoveredBoxes.get(x);
                    if (box.stbId.equals(mybox.stbId)) {
                        discoveredBoxes.set(x, mybox);
                        newDiscover = false;
                        mybox.discoveredTime = System.currentTimeMillis();
                        break;
                    }
                }
                if (newDiscover) {
                    discoveredBoxes.add(mybox);
                    mybox.discoveredTime = System.currentTimeMillis();
                }
            }
            removeBoxLongAgo();
            /**
             * 程序启动后如果有上次连接到同一个机顶盒，则自动连接上
             */
            if ((mTarget == null)) {
                for (BoxInfo tmp : discoveredBoxes) {
                    // Only a locally found box with the saved id is auto-connected here; P2P
                    // matches go through mTryConnectByP2P.
                    if ((tmp.stbFrom == BoxInfo.STB_FROM_LOCAL) && (tmp.stbId.equals(lastConnectedStbId))) {
                        connectbox = tmp;
                        break;
                    }
                }
            }
            listener = discoverListener;
            if (listener != null) {
                retboxes = new ArrayList<BoxInfo>();
                for (BoxInfo tmp : discoveredBoxes) {
                    retboxes.add(tmp);
                }
            }
        }
        if ((connectbox != null) && (mTarget == null)) {
            isConnecting = true;
            ProtocolHub.getInstance().connect(connectbox.rpd, mConnectListener);
        }
        if (retboxes != null) {
            listener.DiscoveredBox(retboxes);
        }
    }

    @Override
    public void discoverFinish() {
        if (System.currentTimeMillis() - AssistantApplication.startTime <= 10 * 60 * 1000) {
            if (mTarget == null) {
                discover.searchForBox(this, this);
            }
        }
    }

    @Override
    public void boxesChanged(ArrayList<BoxInfo> p2pBoxes, BoxInfo box, boolean withAll) {
        boolean updateListener = false;
        DiscoverListener listener = null;
        ArrayList<BoxInfo> retboxes = null;
        synchronized (discoveredBoxes) {
            for (BoxInfo mybox : p2pBoxes) {
                BoxInfo dBox = null;

                for (BoxInfo tmp : discoveredBoxes) {
                    if (mybox.stbId.equals(tmp.stbId)) {
                        dBox = tmp;
                        break;
                    }
                }

                if (dBox == null) {
                    if (mybox.stbFrom == BoxInfo.STB_FROM_P2P) {
                        discoveredBoxes.add(mybox);
                        updateListener = true;
                        listener = discoverListener;
                    }
                } else {
                    if ((mybox.stbFrom != BoxInfo.STB_FROM_P2P) && (dBox.stbFrom == BoxInfo.STB_FROM_P2P)) {
                        discoveredBoxes.remove(dBox);
                        updateListener = true;
                        listener = discoverListener;
                    }
                }
            }

            Iterator<BoxInfo> iter = discoveredBoxes.iterator();
            while (iter.hasNext()) {
                BoxInfo tmp = iter.next();
                // Local entries are owned by discovery and its 3-minute expiry, so this loop never
                // removes them.
                if (tmp.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    continue;
                }
                boolean found = false;
                for (BoxInfo p2p : p2pBoxes) {
                    if (p2p.stbId.equals(tmp.stbId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    iter.remove();
                    updateListener = true;
                    listener = discoverListener;
                }
            }

            // The listener is set whenever an entry is added, dropped or removed above.
            if (updateListener && (listener != null)) {
                retboxes = new ArrayList<BoxInfo>();
                for (BoxInfo tmp : discoveredBoxes) {
                    retboxes.add(tmp);
                }
            }
        }
        if (retboxes != null) {
            listener.DiscoveredBox(retboxes);
        }
    }

    /**
     * Empties the list and then reports an empty list to the current listener, outside the lock.
     */
    public void removeBoxes() {
        // Local entries are marked STB_NOT_CONNECTED with no address before clearing. This changes
        // every other reference to the same objects.
        synchronized (discoveredBoxes) {
            for (BoxInfo tmp : discoveredBoxes) {
                if (tmp.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    tmp.stbFrom = BoxInfo.STB_NOT_CONNECTED;
                    tmp.boxAddr = null;
                }
            }
            discoveredBoxes.clear();
        }
        DiscoverListener listener = discoverListener;
        if (listener != null) {
            listener.DiscoveredBox(new ArrayList<BoxInfo>());
        }
    }

    /**
     * Removes P2P entries bound to the given account and reports what remains. The listener is
     * read once before locking, so a listener change during the call still gets this result. A
     * null account removes nothing.
     */
    public void removeBox(String account) {
        ArrayList<BoxInfo> retboxes = null;
        DiscoverListener listener = discoverListener;
        retboxes = new ArrayList<BoxInfo>();
        synchronized (discoveredBoxes) {
            Iterator<BoxInfo> iter = discoveredBoxes.iterator();
            while (iter.hasNext()) {
                BoxInfo tmp = iter.next();
                if ((tmp.stbFrom == BoxInfo.STB_FROM_P2P) && (tmp.account != null) && (tmp.account.equals(account))) {
                    iter.remove();
                    continue;
                }
                if (listener != null) {
                    retboxes.add(tmp);
                }
            }
        }
        if (listener != null) {
            listener.DiscoveredBox(retboxes);
        }
    }

    /**
     * 移除一段时间没有发现的盒子。
     */
    private void removeBoxLongAgo() {
        long now = System.currentTimeMillis();
        Iterator<BoxInfo> iter = discoveredBoxes.iterator();
        while (iter.hasNext()) {
            BoxInfo tmp = iter.next();
            if (tmp.stbFrom != BoxInfo.STB_FROM_LOCAL) {
                continue;
            }
            if (now - tmp.discoveredTime > 60 * 3 * 1000) {
                iter.remove();
            }
        }
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public boolean isConnected() {
        return (mTarget != null);
    }

    /**
     * True only while connected to a box reached through P2P rather than found locally.
     */
    public boolean isConnectedByP2P() {
        return (mTarget != null) && (mTarget.stbFrom == BoxInfo.STB_FROM_P2P);
    }

    /**
     * 连接盒子
     */
    public synchronized void connect(BoxInfo box) {
        isConnecting = true;
        ProtocolHub.getInstance().disconnect();
        if (!box.stbId.equals(lastConnectedStbId)) {
            ProgramManager.getInstance().clearAllGroups();
            ProgramManager.getInstance().setVersion("");
        }
        ProtocolHub.getInstance().connect(box.rpd, mConnectListener);
    }

    /**
     * 断开盒子连接
     */
    public synchronized void disconnect() {
        BoxInfo tmp = mTarget;
        isConnecting = false;
        searchStop();
        if (mTarget == null) {
            tmp = ProtocolHub.getInstance().getBoxInfo();
            if (tmp == null) {
                return;
            }
        }
        mTarget = null;

        if (ProtocolHub.getInstance().getBoxInfo() != null) {
            ProtocolHub.getInstance().disconnect();
            for (OnConnectionListener l : mOnConnectionListeners) {
                l.disconnected(tmp);
            }
        }
    }

    public boolean isBoxSearching() {
        return discover.isInProgress();
    }

    /**
     * Registers for P2P updates, starts discovery and immediately gives the new listener a pruned
     * snapshot. The listener is null during addBoxListener, so any boxesChanged arriving in that
     * window delivers nothing.
     */
    public synchronized void searchForBox(DiscoverListener l) {
        discoverListener = null;
        MyBoxManager.getInstance().addBoxListener(this);
        discoverListener = l;
        discover.searchForBox(this);
        if (l != null) {
            ArrayList<BoxInfo> retboxes = new ArrayList<BoxInfo>();
            synchronized (discoveredBoxes) {
                removeBoxLongAgo();
                for (BoxInfo tmp : discoveredBoxes) {
                    retboxes.add(tmp);
                }
            }
            l.DiscoveredBox(retboxes);
        }
    }

    /**
     * Undoes searchForBox: drops the listener, unregisters from MyBoxManager and stops discovery.
     * It is also called on connect success and on disconnect.
     */
    public void searchStop() {
        discoverListener = null;
        MyBoxManager.getInstance().removeBoxListener(this);
        discover.searchStop();
    }

    public void testBox(BoxInfo box) {
        discover.testBox(box);
    }

    public void renameBox(BoxInfo box, String newName) {
        discover.reNameBox(box, newName);
    }

    /**
     * Duplicates are detected by identity, so adding the same listener twice keeps a single entry.
     */
    public void addOnConnectionListener(OnConnectionListener l) {
        for (OnConnectionListener tmp : mOnConnectionListeners) {
            if (tmp == l) {
                return;
            }
        }
        mOnConnectionListeners.add(l);
    }

    public void removeOnConnectionListener(OnConnectionListener l) {
        mOnConnectionListeners.remove(l);
    }

    /**
     * Holds a single listener; a new one replaces the old, and null clears it.
     */
    public void setOnSessionShutdownListener(OnSessionShutdownListener l) {
        mOnSessionShutdownListener = l;
    }

    public BoxInfo getTarget() {
        return mTarget;
    }

    /**
     * Stops once connected. While the network check fails it polls every 3 s without counting.
     * Each real attempt increments the counter. Trace: the count goes 0→1, …, 5→6, which is six
     * attempts; on the next failure it sees 6 > 5, resets to 0 and stops.
     */
    private void autoReconnect() {
        if (mTarget != null) {
            return;
        }
        if (!NetSourceUtil.getInstance().isNetSourceValid()) {
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_RECONNECT, 3000);
            return;
        }
        if (reConnectCount > 5) {
            reConnectCount = 0;
            return;
        }
        isConnecting = true;
        // Counted before the connect, whose result may come back on the connection thread at once.
        reConnectCount++;
        ProtocolHub.getInstance().connect(mBoxJustNow.rpd, mConnectListener);
    }

    /**
     * Persists under the same "stb_id" key that lastConnectedStbId is loaded from at startup.
     */
    private void savedTarget() {
        if (mTarget != null) {
            SaveInstance.getInstance().putString("stb_id", mTarget.stbId);
        }
    }

    /**
     * Callbacks come from mConnectListener, on the connection thread, and from disconnect.
     */
    public interface OnConnectionListener {

        void connectProgress(BoxInfo box, int progress);

        void connectedSuccess(BoxInfo box);

        void connectedFailed(BoxInfo box, int errorCode);

        void disconnected(BoxInfo box);
    }

    /**
     * Called only for timeout, breakdown or protocol-error codes, after mTarget is cleared and
     * before the reconnect is queued.
     */
    public interface OnSessionShutdownListener {
        void sessionShutdown(int code);
    }
}
