/*
 * Stand-in box, "boxmanager" module: the box's front-panel lock, its unlock password and the boot lock,
 * kept in memory and changed by the phone's commands (lockstatus, getpass, bootlock, updatepasswd,
 * enablelock, disablelock, showlock, hidelock).
 */
package stubs.box;

import java.io.IOException;

/**
 * Keeps the lock, boot-lock and password in memory and answers each boxmanager command from them;
 * updatepasswd accepts only six characters, and unknown commands get no reply.
 */
public class BoxManagerModule implements StandInBox.Module {
    public volatile boolean locked;
    public volatile boolean bootLock;
    public volatile String password = "";

    public static BoxManagerModule on(StandInBox box) {
        BoxManagerModule m = new BoxManagerModule();
        box.module("boxmanager", m);
        return m;
    }

    public void onMessage(StandInBox.Session s, String payload) throws IOException {
        String[] cmd = payload.trim().split(" ", 2);
        if ("lockstatus".equals(cmd[0])) {
            s.send("boxmanager", "lockstatus " + (locked ? "locked" : "unlock"));
        } else if ("getpass".equals(cmd[0])) {
            s.send("boxmanager", ("lockpass " + password).trim());
        } else if ("bootlock".equals(cmd[0])) {
            s.send("boxmanager", "bootlock " + (bootLock ? "on" : "off"));
        } else if ("updatepasswd".equals(cmd[0])) {
            boolean ok = cmd.length > 1 && cmd[1].trim().length() == 6;
            if (ok) {
                password = cmd[1].trim();
            }
            s.send("boxmanager", "updatepasswd " + (ok ? "success" : "failed"));
        } else if ("enablelock".equals(cmd[0]) || "disablelock".equals(cmd[0])) {
            bootLock = "enablelock".equals(cmd[0]);
            s.send("boxmanager", cmd[0] + " success");
        } else if ("showlock".equals(cmd[0]) || "hidelock".equals(cmd[0])) {
            locked = "showlock".equals(cmd[0]);
            s.send("boxmanager", "lockstatus " + (locked ? "locked" : "unlock"));
        }
    }
}
