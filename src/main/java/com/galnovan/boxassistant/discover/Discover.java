/*
 * Finds set-top boxes on the local network over UDP and sends them single commands. searchForBox
 * opens a broadcast socket and starts one thread that broadcasts probes in two protocol versions,
 * turns search responses into BoxInfo objects and hands the growing list to the DiscoverListener.
 * The thread ends after twenty receive timeouts or when searchStop closes the socket. It then
 * releases a semaphore that searchStop waits on and notifies the DiscoverFinishListener, unless
 * the caller stopped it. testBox and reNameBox each send on their own thread, using the version
 * prefix the box answered with.
 */
package com.galnovan.boxassistant.discover;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.PhoneId;
import com.galnovan.boxassistant.net.MyDatagramSocket;
import com.galnovan.boxassistant.utils.SimpleJson;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * 局域网搜索机顶盒，包括发送广播、接收信息、解析信息
 *
 */
public class Discover {
    DiscoverListener listener;
    MyDatagramSocket udp;
    /**
     * True while idle; it is read and written under this object's monitor by both the caller and
     * the search thread.
     */
    boolean stop;
    DiscoverFinishListener finishListener;
    /**
     * Maps stbId to the version prefix its response used; it is null before the first search and
     * after searchStop.
     */
    private HashMap<String, String> stbIdVers;
    /**
     * Lets searchStop wait until the search thread has finished, so the map is not cleared while
     * handlePacket may still write to it.
     */
    private Semaphore sem;

    final String version1 = "v001.000.000";
    final String version = "v002.000.000";

    /**
     * Target port for broadcast probes; the search loop never changes it.
     */
    final int startPort = 20010;


    public Discover() {
        stop = true;
    }

    /**
     * 开始搜索机顶盒
     */
    public synchronized void searchForBox(DiscoverListener listener) {
        searchForBox(listener, null);
    }

    /**
     * 开始搜索机顶盒
     */
    public synchronized void searchForBox(DiscoverListener listener, DiscoverFinishListener finishListener) {
        Thread th;
        // A search is already running, so this call is ignored and the earlier listeners stay in
        // place.
        if (!stop) {
            return;
        }

        try {
            udp = new MyDatagramSocket();
            udp.setBroadcast(true);
            // The 500 ms timeout makes receive throw when no reply comes, and that is how the
            // search loop counts rounds.
            udp.setSoTimeout(500);
        } catch (Exception e) {
            ALog.i("Discover", "" + e);
            return;
        }

        this.listener = listener;
        this.finishListener = finishListener;
        stbIdVers = new HashMap<String, String>();
        stop = false;
        sem = new Semaphore(0);
        th = new Thread(searchingRun);
        th.setName("DiscoverSearching");
        th.start();
    }

    /**
     * 停止搜索机顶盒
     */
    public void searchStop() {
        synchronized (Discover.this) {
            if (stop) {
                return;
            }
            finishListener = null;
            stop = true;
            // Closing the socket makes a blocked receive throw, so the thread wakes at once and
            // sees stop set.
            udp.close();
        }
        try {
            // Blocks until the search thread calls release. Calling this from that thread, for
            // example inside DiscoveredBox, would wait forever, because the release comes after
            // the listener returns.
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stbIdVers.clear();
        stbIdVers = null;
        sem = null;
    }


    /**
     * 判断是否正在搜索机顶盒
     */
    public boolean isInProgress() {
        return !stop;
    }

    /**
     * 发送机顶盒测试命令
     */
    public void testBox(BoxInfo box) {
        String str;
        String vver = version;
        // Without a recorded version (unknown stbId, or the map cleared by searchStop) the v002
        // prefix is used.
        if ((box.stbId != null) && (stbIdVers != null)) {
            String _ver = stbIdVers.get(box.stbId);
            if (_ver != null) {
                vver = _ver;
            }
        }
        str = vver + ":search:test_stb:{\"id\":"
                + PhoneId.getInstance().getId() + "}";
        // Each send gets its own SendRunnable, so its box and message stay with its thread.
        SendRunnable run = new SendRunnable();
        run.sendInfo = str;
        run.box = box;
        Thread th = new Thread(run);
        th.setName("testBox");
        th.start();
    }

    /**
     * 发送机顶盒重命名命令
     */
    public void reNameBox(BoxInfo box, String str) {
        String vver = version;
        if ((box.stbId != null) && (stbIdVers != null)) {
            String _ver = stbIdVers.get(box.stbId);
            if (_ver != null) {
                vver = _ver;
            }
        }
        str = vver + ":search:rename_stb:{\"id\":"
                + PhoneId.getInstance().getId() + ""
                + ",\"stb_name\":\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        SendRunnable run = new SendRunnable();
        run.sendInfo = str;
        run.box = box;
        Thread th = new Thread(run);
        th.setName("reNameBox");
        th.start();
    }

    /**
     * 发送探测问询信息包
     */
    void sendProbePacket(int startPort) {
        String str;
        DatagramPacket packet;
        byte[] address = new byte[]{-1, -1, -1, -1}; //255.255.255.255
        // When set, the property must be a dotted quad with four decimal parts, or split/parseInt
        // throws out of this method. The byte cast turns 255 into -1.
        String setting = System.getProperty("boxassistant.discoveryAddress"); // runs and tests: this machine
        if (setting != null) {
            String[] part = setting.split("\\.");
            for (int i = 0; i < 4; i++) address[i] = (byte) Integer.parseInt(part[i]);
        }

        //send a packet with version v002.000.000;
        str = version + ":search:search_stb:{\"id\":" + PhoneId.getInstance().getId() + "}";

        packet = new DatagramPacket(str.getBytes(), str.length());
        try {
            packet.setAddress(InetAddress.getByAddress(address));
            packet.setPort(startPort);
            udp.send(packet);
        } catch (Exception e) {
            ALog.i("Discover", "sendProbePacket: " + e);
        }
        try {
            // Sends the v002 probe first, then v001 after a 100 ms pause, so boxes speaking either
            // version can answer.
            Thread.sleep(100);
        } catch (Exception e) {
        }
        //send a packet with version v001.000.000;
        str = version1 + ":search:search_stb:{\"id\":" + PhoneId.getInstance().getId() + "}";


        packet = new DatagramPacket(str.getBytes(), str.length());
        try {
            packet.setAddress(InetAddress.getByAddress(address));
            packet.setPort(startPort);
            udp.send(packet);
        } catch (Exception e) {
            ALog.i("Discover", "sendProbePacket: " + e);
        }
    }

    /**
     * 处理接收到的信息包
     */
    void handlePacket(DatagramPacket packet, ArrayList<BoxInfo> boxes,
                      ArrayList<InetAddress> addrs) {
        String str;
        String vver = version;
        InetAddress addr = packet.getAddress();
        str = new String(packet.getData(), 0, packet.getLength());
        if (str.startsWith(version + ":search:search_response:")) {
            vver = version;
        } else if (str.startsWith(version1 + ":search:search_response:")) {
            vver = version1;
        } else {
            return;
        }
        // Only the first accepted reply from each address is kept, so the repeated probes do not
        // list a box twice.
        if (addrs.contains(addr)) {
            return;
        }
        str = str.substring((vver + ":search:search_response:").length());
        BoxInfo box = new BoxInfo();
        SimpleJson sj = new SimpleJson(str);
        SimpleJson.JsonKeyValue kv = null;
        for (; ; ) {
            kv = sj.getNextKeyValue();
            if (kv == null) {
                break;
            } else if (kv.key.equals("platform")) {
                box.platform = kv.val;
            } else if (kv.key.equals("cmd_port")) {
                str = kv.val.trim();
                try {
                    box.cmdPort = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    // A bad port drops the whole reply before its address is recorded, so a later
                    // valid reply from the same box can still be accepted.
                    return;
                }
            } else if (kv.key.equals("http_server_port")) {
                str = kv.val.trim();
                try {
                    box.httpServerPort = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    return;
                }
            } else if (kv.key.equals("phone_id")) {
                box.clientId = kv.val;
                PhoneId.getInstance().putId(box.clientId);
            } else if (kv.key.equals("stb_id")) {
                box.stbId = kv.val;
            } else if (kv.key.equals("stb_name")) {
                box.stbName = kv.val;
            } else if (kv.key.equals("pvr_support")) {
                // Any value other than exactly "yes" counts as no PVR support.
                if (kv.val.equals("yes")) {
                    box.pvrSupported = true;
                } else {
                    box.pvrSupported = false;
                }
            } else if (kv.key.equals("stb_num")) {
                box.boxShortNum = kv.val;
            } else if (kv.key.equals("account")) {
                box.account = kv.val;
                // A blank account is stored as null.
                if (kv.val.trim().length() == 0) {
                    box.account = null;
                }
            }
        }
        if (box.stbId != null) {
            stbIdVers.put(box.stbId, vver);
        }
        addrs.add(addr);
        box.boxAddr = addr;
        // The response's source port is kept, because SendRunnable later sends testBox and
        // reNameBox messages there.
        box.discoverPort = packet.getPort();
        box.stbFrom = BoxInfo.STB_FROM_LOCAL;
        boxes.add(box);
        // The same list object is passed each time and grows with each box. It is emptied when the
        // search ends, so a listener that keeps it must copy it.
        listener.DiscoveredBox(boxes);
    }

    /**
     * 搜索机顶盒线程
     */
    Runnable searchingRun = new Runnable() {
        @Override
        public void run() {
            ArrayList<BoxInfo> boxes = new ArrayList<BoxInfo>();
            ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
            int port = startPort;
            int cnt = 0;
            DatagramPacket rcvPacket = new DatagramPacket(new byte[2048], 2048);
            // With no replies, each round is a 100 ms pause plus a 500 ms timeout, so twenty
            // rounds take at least about 12 seconds.
            while (cnt < 20 && !stop) {
                sendProbePacket(port);
                while (true) {
                    try {
                        udp.receive(rcvPacket);
                    } catch (Exception e) {
                        cnt++;
                        break;
                    }
                    handlePacket(rcvPacket, boxes, addrs);
                    // receive shrinks a packet's length to the last datagram it read, so a fresh
                    // packet keeps the full 2048-byte capacity.
                    rcvPacket = new DatagramPacket(new byte[2048], 2048);
                }
            }
            DiscoverFinishListener fl;
            synchronized (Discover.this) {
                // Still false only if the search ended by itself; after searchStop the socket is
                // already closed.
                if (!stop) {
                    udp.close();
                    stop = true;
                }
                // searchStop clears finishListener first, so discoverFinish fires only when the
                // search runs out on its own.
                fl = finishListener;
                finishListener = null;
            }
            boxes.clear();
            addrs.clear();
            // If nobody is waiting, this permit is simply dropped, because the next searchForBox
            // creates a new semaphore.
            sem.release();
            if (fl != null) {
                fl.discoverFinish();
            }
        }
    };

}
