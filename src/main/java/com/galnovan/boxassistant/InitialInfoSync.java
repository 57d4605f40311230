/*
 * Tracks the handshake state with a connected box. It parses the box's information packet into the
 * shared BoxInfo held by ProtocolHub, records another phone's details when the box denies this
 * one, and builds this phone's own "connection" message. One lazily created instance is shared,
 * and reset puts the denial state back to its defaults. Packets are read as flat key/value pairs
 * through SimpleJson, and unknown keys are skipped.
 */
package com.galnovan.boxassistant;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galnovan.boxassistant.utils.SimpleJson;

public class InitialInfoSync {
    /**
     * Stays true until a deny packet arrives; isConnectedByOther reports its inverse.
     */
    boolean status = true;
    public String connectedPhoneId = "未知";
    public String connectedPhoneNum = "未知";
    public String connectedPhoneModel = "未知";
    static volatile InitialInfoSync infoSync = null;

    private InitialInfoSync() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance written inside the lock
     * visible to threads that read it without locking.
     */
    static public InitialInfoSync getInstance() {
        if (infoSync == null) {
            synchronized (InitialInfoSync.class) {
                if (infoSync == null) {
                    infoSync = new InitialInfoSync();
                }
            }
        }
        return infoSync;
    }

    public void reset() {
        status = true;
        connectedPhoneId = "未知";
        connectedPhoneNum = "未知";
        connectedPhoneModel = "未知";
    }

    public boolean isConnectedByOther() {
        return !status;
    }

    /**
     * Keys other than id, phone and model are ignored, and fields missing from the packet keep
     * their current values. status becomes false whatever the packet holds.
     */
    public void parseDenyPacket(String data) {
        SimpleJson sj = new SimpleJson(data);
        SimpleJson.JsonKeyValue kv;

        while (null != (kv = sj.getNextKeyValue())) {
            if (kv.key.equals("id")) {
                connectedPhoneId = kv.val;
            } else if (kv.key.equals("phone")) {
                connectedPhoneNum = kv.val;
            } else if (kv.key.equals("model")) {
                connectedPhoneModel = kv.val;
            }
        }
        status = false;
    }

    /**
     * Returns false and changes nothing when no box is connected. Otherwise it writes every
     * recognized key into that box and returns true, even if some values failed to parse.
     */
    public boolean parsePacket(String cmdAndData) {
        BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
        // 设备未连接 无需解析，忽略
        if (box == null) {
            return false;
        }
        SimpleJson sj = new SimpleJson(cmdAndData);
        SimpleJson.JsonKeyValue kv;
        String test;

        while (null != (kv = sj.getNextKeyValue())) {
            if (kv.key.equals("volume")) {
                // 音量
                try {
                    // On bad numeric text the exception is printed and the box keeps its previous
                    // volume; the other integer fields below behave the same way.
                    box.volume = Integer.parseInt(kv.val.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (kv.key.equals("areacode")) {
                // 区域代码
                box.areaCode = kv.val;
                continue;
            }
            if (kv.key.equals("boxno")) {
                // 设备内码
                box.boxNum = kv.val;
                continue;
            }
            if (kv.key.equals("boxshortno")) {
                // 设备外码
                box.boxShortNum = kv.val;
                continue;
            }
            if (kv.key.equals("boxmodel")) {
                // 设备型号
                box.boxModel = kv.val;
                continue;
            }
            if (kv.key.equals("dtv_type")) {
                // 信号类型
                try {
                    box.dtvType = Integer.parseInt(kv.val.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (kv.key.equals("program_version")) {
                // 业务程序版本
                box.programVersion = kv.val;
                continue;
            }
            if (kv.key.equals("area_name")) {
                // 区域名称
                box.areaName = kv.val;
                continue;
            }
            if (kv.key.equals("protocolVersion")) {
                box.protocolVersion = parseVersion(kv.val);
                continue;
            }
            if (kv.key.equals("is_support_tv_prepared_status")) {
                // 是否支持，电视机在线信息
                try {
                    // Boolean.parseBoolean does not throw: it returns true only for "true" in any
                    // letter case and false for anything else.
                    box.isSupportTvPreparedStatus = Boolean
                            .parseBoolean(kv.val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (kv.key.equals("is_support_muti_code_rate")) {
                // 是否支持，多码流播放信息
                try {
                    box.isSupportMutiRate = Boolean.parseBoolean(kv.val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (kv.key.equals("account")) {
                // 远程账号
                box.account = kv.val;
                // An empty or all-space account is stored as null rather than as blank text.
                test = kv.val.trim();
                if (test.length() == 0)
                    box.account = null;
                continue;
            }
            if (kv.key.equals("name")) {
                // 设备名称
                box.stbName = kv.val;
                continue;
            }
            if (kv.key.equals("phonemac")) {
                // 手机mac对应的id
                PhoneId.getInstance().putId("and" + kv.val);
                continue;
            }
            if (kv.key.equals("natype")) {
                // NAT 类型
                try {
                    // natype parse errors are swallowed without printing, which leaves the
                    // previous NAT type in place.
                    box.natType = Integer.parseInt(kv.val);
                } catch (Exception e) {
                }
                continue;
            }
            if (kv.key.equals("boxVersionCode")) {
				// 设备版本
				try {
					box.boxVersionCode = Integer.parseInt(kv.val);

				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
            }
        }
        return true;
    }

    public void sendPhoneInfo(SessionInfo sessionInfo) {
        // The phone id fills both the id and nick fields, and natype is written as a bare number
        // rather than a quoted string. Values are inserted as-is, with no escaping.
        String str = String
                .format("{\"id\":\"%s\",\"phone\":\"%s\",\"model\":\"%s\",\"nick\":\"%s\",\"natype\":%d}",
                        PhoneId.getInstance().getId(), getPhoneNumber1(),
                        getPhoneModel(), PhoneId.getInstance().getId(),
                        sessionInfo.natType);
        sessionInfo.protocolHub.send("connection", str);
    }

    private String getPhoneNumber1() {
        TelephonyManager telmgr = (TelephonyManager) AssistantApplication.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null when the number is unavailable, hence the "unknown"
        // fallback.
        String telnum = telmgr.getLine1Number();
        if (telnum == null)
            telnum = "unknown";
        return telnum;

    }

    private String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Drops the first character, then reads three dot-separated integers as the major, middle and
     * minor parts. For example, "v2.10.3" gives 2*1000000 + 10*1000 + 3 = 2010003. Fewer than
     * three parts, or any non-numeric part, yields 0.
     */
    private long parseVersion(String sver) {
        try {
            sver = sver.substring(1); // skip prefix [v or V]
            String[] vers = sver.split("\\.");
            int mainVer = Integer.parseInt(vers[0]);
            int midVer = Integer.parseInt(vers[1]);
            int minVer = Integer.parseInt(vers[2]);
            return mainVer * 1000000 + midVer * 1000 + minVer;

        } catch (Exception e) {
            return 0;
        }
    }
}
