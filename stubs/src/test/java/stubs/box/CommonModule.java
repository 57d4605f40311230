/*
 * Stand-in box, "common" module: the box's keys sent by the phone; "shut_down" restarts the box, which
 * ends the phone's session and counts the restart.
 */
package stubs.box;

import java.util.concurrent.atomic.AtomicInteger;

public class CommonModule implements StandInBox.Module {
    public final AtomicInteger restarts = new AtomicInteger();

    public static CommonModule on(StandInBox box) {
        CommonModule m = new CommonModule();
        box.module("common", m);
        return m;
    }

    public void onMessage(StandInBox.Session s, String payload) {
        if ("shut_down".equals(payload.trim())) {
            restarts.incrementAndGet();
            s.close();
        }
    }
}
