/*
 * Keeps this phone's id, loading it lazily from a private app file and caching it after the first
 * read. putId adopts an id reported by a box only when the id differs from the current one and is
 * not judged to belong to the connected box itself; it then writes the id back to the file.
 */
package com.galnovan.boxassistant;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PhoneId {
    final String idFileName = "phoneId";
    String id = "and000000000000";
    boolean updated = false;
    static volatile PhoneId phoneId = null;

    public PhoneId() {
    }

    public static PhoneId getInstance() {
        if (phoneId != null)
            return phoneId;
        synchronized (PhoneId.class) {
            if (phoneId != null)
                return phoneId;
            phoneId = new PhoneId();
            return phoneId;
        }
    }

    public synchronized String getId() {
        if (updated)
            return this.id;
        try {
            FileInputStream in = AssistantApplication.appContext
                    .openFileInput(idFileName);
            byte buffer[] = new byte[64];
            // An empty file makes read return -1, so building the String throws and the default id
            // is used instead.
            int len = in.read(buffer);
            in.close();
            this.id = new String(buffer, 0, len);
        } catch (Exception e) {
            this.id = "and000000000000";
            ALog.i("PhoneId", "getId: " + e);
        }
        updated = true;
        return this.id;
    }

    // 新Id，需要判断新老Id是否一致
    public synchronized void putId(String id) {
        // Re-sending the current id or the default id changes nothing.
        if (this.id.equals(id) || id.equals("and000000000000"))
            return;
        // The do-while(false) block gives the checks a way to break straight out to storing the
        // new id.
        do {
            if (this.id.equals("and000000000000"))
                break;

             // 判断是否是这个机顶盒的手机端Id
             { // 判断是否是同一盒子
            BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
            // 设备未连接 无需以下判断
            if (box == null || box.boxNum == null) {
                break;
            }
            // Strips "and" and any leading zeros, so "and000123" becomes "123". If the connected
            // box's boxNum contains that text, the id is taken as the box's own and the stored one
            // is kept.
            String tmp = id.replaceFirst("^and0*", "");
            if (box.boxNum.contains(tmp))
                return;
        }
        } while (false);

        this.id = id;
        try {
            FileOutputStream out = AssistantApplication.appContext
                    .openFileOutput(idFileName, 0);
            out.write(id.getBytes());
            out.close();
        } catch (Exception e) {
            ALog.i("PhoneId", "putId: " + e);
        }
        updated = true;
    }
}
