/*
 * Stand-in box, remote-control modules: "common" (through CommonModule; key names, mouse_click /
 * touch_coordinate, input_string text, recorded in order; volume, mute and power follow the keys) and
 * "match" (voice text live:{"data":..}: switches to the first channel whose name the text holds, answering
 * live:{"result":"success|failed|dtv_is_not_playing"} from the box's channel list and DTV state).
 */
package stubs.box;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteModule {
    /** Key names got on "common", in order. */
    public final List<String> keys = new CopyOnWriteArrayList<String>();
    /** Texts got as input_string. */
    public final List<String> texts = new CopyOnWriteArrayList<String>();
    /** mouse_click / touch_coordinate points as "cmd x,y". */
    public final List<String> pointer = new CopyOnWriteArrayList<String>();
    public final List<String> channels = new CopyOnWriteArrayList<String>();
    public volatile boolean dtvPlaying = true;
    public volatile boolean poweredOn = true;
    public volatile boolean muted;
    public volatile int volume = 10;
    public volatile String channel;

    public static RemoteModule on(StandInBox box) {
        final RemoteModule m = new RemoteModule();
        m.channels.add("CCTV1");
        m.channels.add("CCTV5");
        m.channels.add("湖南卫视");
        CommonModule.on(box).remote = m;
        box.module("match", new StandInBox.Module() {
            public void onMessage(StandInBox.Session s, String payload) throws IOException {
                s.send("match", "live:{\"result\":\"" + m.match(payload) + "\"}");
            }
        });
        return m;
    }

    void common(String payload) {
        int colon = payload.indexOf(':');
        String cmd = colon < 0 ? payload : payload.substring(0, colon);
        String data = colon < 0 ? "" : payload.substring(colon + 1);
        if ("input_string".equals(cmd)) {
            texts.add(data);
        } else if ("mouse_click".equals(cmd) || "touch_coordinate".equals(cmd)) {
            pointer.add(cmd + " " + StandInBox.value(data, "pos_x") + "," + StandInBox.value(data, "pos_y"));
        } else {
            keys.add(cmd);
            if ("volume_up".equals(cmd)) {
                volume = Math.min(100, volume + 1);
            } else if ("volume_down".equals(cmd)) {
                volume = Math.max(0, volume - 1);
            } else if ("mute".equals(cmd)) {
                muted = !muted;
            } else if ("shut_down".equals(cmd)) {
                poweredOn = false;
                dtvPlaying = false;
            }
        }
    }

    String match(String payload) {
        String text = StandInBox.value(payload, "data");
        if (!dtvPlaying) {
            return "dtv_is_not_playing";
        }
        for (String c : channels) {
            if (text != null && text.toLowerCase().contains(c.toLowerCase())) {
                channel = c;
                return "success";
            }
        }
        return "failed";
    }
}
