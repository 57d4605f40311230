/*
 * Stand-in camera phone (another phone of the account running the capture app; a device, not rebuilt): joins
 * the stand-in relay as <account>/mobcam-<id> with {"manufacturer","model"}, answers the phone's ICE offer and
 * serves the framed protocol on the "cmd" channel as the remote box does (RemoteBoxLink, StandInBox's
 * session), module mob_cam: request_media_src_url is answered media_src_url with the request's token
 * (action_success, or action_fail/action_fail_resource_not_inited while the camera is closed) and starts a
 * live MPEG-TS on the "data" channel, which the phone forwards to udp://127.0.0.1:8765; stop_media_stream
 * ends it; closeCamera() pushes notification_content_camera_close.
 */
package stubs.relay;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.box.LiveModule;
import stubs.box.RemoteBoxLink;
import stubs.box.StandInBox;

public class CameraPhone extends RemoteBoxLink {
    public final String id;
    public volatile String manufacturer = "StandIn", model = "CamPhone";
    /** While false, live requests fail with action_fail_resource_not_inited. */
    public volatile boolean cameraOpen = true;
    /** The token of the live stream being sent; null when none. */
    public volatile String streaming;
    private int streams;

    public CameraPhone(String id, String account, String xmppPass) {
        super(new StandInBox("camera " + id, "mobcam" + id, "127.0.0.1", 0), account, xmppPass);
        this.id = id;
        box.module("mob_cam", new StandInBox.Module() {
            public void onMessage(StandInBox.Session s, String payload) throws IOException {
                command(s, payload);
            }
        });
    }

    @Override
    protected String resource() {
        return "mobcam-" + id;
    }

    @Override
    public String payload() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("manufacturer", manufacturer);
        m.put("model", model);
        return StandInBox.json(m);
    }

    @Override
    public synchronized void leave() {
        streaming = null;
        super.leave();
    }

    /** The capture app's camera is closed: the stream stops and the phone is told. */
    public void closeCamera() {
        cameraOpen = false;
        streaming = null;
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("notification_content", "notification_content_camera_close");
        m.put("notification_extra_data", id);
        box.push("mob_cam", "notification:" + StandInBox.json(m));
    }

    private void command(StandInBox.Session s, String payload) throws IOException {
        String cmd = payload.split(":", 2)[0].trim();
        String token = StandInBox.value(payload, "action_token");
        if ("request_media_src_url".equals(cmd)) {
            Map<String, String> m = new LinkedHashMap<String, String>();
            m.put("action_result", cameraOpen ? "action_success" : "action_fail");
            m.put(cameraOpen ? "media_url" : "reason",
                    cameraOpen ? "udp://127.0.0.1:8765" : "action_fail_resource_not_inited");
            m.put("action_token", token);
            s.send("mob_cam", "media_src_url:" + StandInBox.json(m));
            if (cameraOpen) {
                stream(token);
            }
        } else if ("stop_media_stream".equals(cmd) && token != null && token.equals(streaming)) {
            streaming = null;
        }
    }

    /** Sends 10 s of video (40 ms frames, paced) on a new "data" channel, then holds it until stopped. */
    private void stream(final String token) {
        streaming = token;
        final byte[] ts = LiveModule.ts(++streams, 250);
        Thread t = new Thread(new Runnable() {
            public void run() {
                OutputStream out = null;
                try {
                    out = openData();
                    for (int off = 0; out != null && token.equals(streaming) && off < ts.length; off += 188 * 7) {
                        out.write(ts, off, Math.min(188 * 7, ts.length - off));
                        out.flush();
                        Thread.sleep(40);
                    }
                    while (out != null && token.equals(streaming)) {
                        Thread.sleep(50);
                    }
                } catch (IOException e) {
                    // the phone closed the channel
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // closing
                    }
                }
            }
        }, "camera-stream");
        t.setDaemon(true);
        t.start();
    }
}
