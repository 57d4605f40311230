/*
 * The stand-in box's remote side: joins the stand-in relay as its account's box (resource
 * stbproxy-<boxNum>, online payload {"model","boxId":"box<boxNum>","name","pvr","maciplist","ssid"}),
 * answers the account's phones' ICE offers, serves the remote "cmd" channel with StandInBox's command
 * session (same framed protocol as the LAN), keeps files pushed on "file_data", and opens the "data"
 * channel on which it sends a stream (e.g. live TV) to the phone.
 */
package stubs.box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.relay.IceLink;
import stubs.relay.RelayNode;
import stubs.relay.StandInRelay;

public class RemoteBoxLink {
    /** How long an answered link waits for the phone's "cmd" channel. */
    private static final long CMD_WAIT_MS = 30000;

    public final StandInBox box;
    public final String account;
    private final String xmppPass;
    /** "<mac>-<ip>#...#<gateway mac>[-<bssid>]"; the default gateway is not the phone's, so the phone goes remote. */
    public volatile String maciplist;
    public volatile String ssid = "StandInWiFi";
    /** When set, ICE offers are refused (the phone's remote connect then fails). */
    public volatile boolean refuseIce;
    /** Files the phone pushed on "file_data", without the 14-byte header. */
    public final List<byte[]> files = new CopyOnWriteArrayList<byte[]>();
    private volatile RelayNode node;
    private volatile IceLink current;

    public RemoteBoxLink(StandInBox box, String account, String xmppPass) {
        this.box = box;
        this.account = account;
        this.xmppPass = xmppPass;
        this.maciplist = "001a2b3c4d5e-" + box.address() + "#0a1b2c3d4e01";
    }

    public String boxNum() {
        return box.info.get("stb_num");
    }

    /** The box's full JID once joined, else null. */
    public String jid() {
        RelayNode n = node;
        return n == null ? null : n.jid();
    }

    /** The relay resource the node joins as. */
    protected String resource() {
        return "stbproxy-" + boxNum();
    }

    public String payload() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("model", box.info.get("boxmodel"));
        m.put("boxId", "box" + boxNum());
        m.put("name", box.info.get("stb_name"));
        m.put("pvr", "yes".equals(box.info.get("pvr_support")) ? "yes" : "no");
        m.put("maciplist", maciplist);
        m.put("ssid", ssid);
        return StandInBox.json(m);
    }

    public int join() {
        return join("127.0.0.1", StandInRelay.PORT);
    }

    /** Logs in as the account's box (the box is then bound to the account); 0 or a RelayNode error code. */
    public synchronized int join(String host, int port) {
        leave();
        String bound = box.info.get("account");
        if (bound == null || bound.isEmpty()) {
            box.info.put("account", account);
        }
        final RelayNode n = new RelayNode(null);
        int ret = n.login(host, port, account, xmppPass, resource(), payload());
        if (ret != RelayNode.OK) {
            return ret;
        }
        node = n;
        thread("remote-box-ice", new Runnable() {
            public void run() {
                answerOffers(n);
            }
        });
        return ret;
    }

    /** Sends the payload again (after a change of name, maciplist, ...). */
    public int presence() {
        RelayNode n = node;
        return n == null ? RelayNode.NOT_CONNECTED : n.presence(payload());
    }

    /** Goes offline: the phones get buddyOffline and lose their remote session. */
    public synchronized void leave() {
        RelayNode n = node;
        node = null;
        if (n != null) {
            n.logout();
        }
        IceLink l = current;
        if (l != null) {
            l.close();
        }
    }

    /** Opens the "data" channel to the phone of the latest remote session; null when the phone does not take it. */
    public OutputStream openData() throws IOException {
        IceLink l = current;
        Socket s = l == null ? null : l.connect(IceLink.DATA, 6000);
        return s == null ? null : s.getOutputStream();
    }

    private void answerOffers(RelayNode n) {
        while (n.isOnline()) {
            try {
                String[] offer = n.nextOffer(500);
                if (offer == null) {
                    continue;
                }
                if (refuseIce) {
                    IceLink.reject(n, offer);
                    continue;
                }
                final IceLink link = IceLink.answer(n, offer, IceLink.CMD, IceLink.FILE_DATA);
                current = link;
                thread("remote-box-cmd", new Runnable() {
                    public void run() {
                        serveCmd(link);
                    }
                });
                thread("remote-box-file", new Runnable() {
                    public void run() {
                        receiveFiles(link);
                    }
                });
            } catch (IOException e) {
                // this offer failed
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serveCmd(IceLink link) {
        try {
            Socket s = link.accept(IceLink.CMD, CMD_WAIT_MS);
            if (s != null) {
                box.serve(s.getInputStream(), s.getOutputStream(), s, this);
            }
        } catch (IOException e) {
            // link closed
        }
        link.close();
    }

    /** P2PFileSendManager's framing: 10 bytes "xjgpeopleX", 4-byte big-endian length, then the file. */
    private void receiveFiles(IceLink link) {
        while (!link.isClosed()) {
            Socket s = null;
            try {
                s = link.accept(IceLink.FILE_DATA, 0);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[10];
                in.readFully(head);
                byte[] file = new byte[in.readInt()];
                in.readFully(file);
                files.add(file);
            } catch (IOException e) {
                // link closed or a short file
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        // closing
                    }
                }
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Runs a remote-only box alone: RemoteBoxLink account xmppPass [relayPort]. */
    public static void main(String[] args) throws Exception {
        StandInBox box = new StandInBox("Living room", "box12345678910", "127.0.0.2", 20020);
        RemoteBoxLink link = new RemoteBoxLink(box, args[0], args[1]);
        int ret = link.join("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : StandInRelay.PORT);
        System.out.println("remote box " + link.jid() + " joined, ret=" + ret);
        Thread.currentThread().join();
    }
}
