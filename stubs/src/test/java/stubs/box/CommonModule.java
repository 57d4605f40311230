/*
 * Stand-in box, "common" module: the box's keys sent by the phone (RemoteModule, the remote-control part,
 * hooks in and records them); "shut_down" restarts the box, which ends the phone's session and counts the
 * restart. One per box.
 */
package stubs.box;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonModule implements StandInBox.Module {
    private static final Map<StandInBox, CommonModule> BY_BOX = new ConcurrentHashMap<StandInBox, CommonModule>();

    public final AtomicInteger restarts = new AtomicInteger();
    /** The remote-control part, when registered. */
    volatile RemoteModule remote;

    /** The box's common module, registered on first use. */
    public static synchronized CommonModule on(StandInBox box) {
        CommonModule m = BY_BOX.get(box);
        if (m == null) {
            m = new CommonModule();
            box.module("common", m);
            BY_BOX.put(box, m);
        }
        return m;
    }

    public void onMessage(StandInBox.Session s, String payload) {
        if (remote != null) {
            remote.common(payload);
        }
        if ("shut_down".equals(payload.trim())) {
            restarts.incrementAndGet();
            s.close();
        }
    }
}
