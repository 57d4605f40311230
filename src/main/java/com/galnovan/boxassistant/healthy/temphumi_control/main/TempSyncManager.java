/*
 * Keeps an in-memory list of temperature and humidity devices for the current house, filled by a
 * cloud query on a background thread and kept in step with add, remove and rename results from
 * TempSyncBGDeviceInfoManager. One shared instance guards the list by synchronizing on the list
 * itself, and getTemps hands out copies. Each operation callback maps its numeric status to a
 * Chinese message, shown as a toast posted to the main looper with the context saved by
 * getInstance(Context). Renamed labels are saved locally under "rename-" plus the MAC and take
 * precedence over server names in getNameByMAC.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TempSyncManager {
    private final static String TAG = "TempSyncManager";
    
    /**
     * Null until getInstance(Context) runs; showToast passes it straight to Toast.makeText.
     */
    private static Context mContext;

    /**
     * Shared between caller threads and remote callbacks, so every read or write synchronizes on
     * this list; a query replaces its contents, an add appends, and a remove filters it by stamp.
     */
    private ArrayList<Device> temps = new ArrayList<Device>();

    /**
     * Created when the class loads; both getInstance overloads return this same object.
     */
    private static TempSyncManager tempSyncManager = new TempSyncManager();
    private static TempSyncBGDeviceInfoManager deviceManager = null;

    /**
     * Called on the main thread with the query result, which is an empty list when the result was
     * not a list or when auth and status were not both 1.
     */
    public interface TempSyncListener {
        public void onTempUpdated(ArrayList<Device> temps);
    };

    /**
     * Holds one listener at a time: retrieveFromServer overwrites it, and clearListener nulls it
     * so an already posted result is dropped.
     */
    private TempSyncListener syncListener;

    public static TempSyncManager getInstance() {
        // Each call refreshes the static deviceManager, so an instance must be obtained through
        // getInstance before addTempInfo, delTempinfo or reNameTemp use it.
        deviceManager = TempSyncBGDeviceInfoManager.getInstance();
        return tempSyncManager;
    }
    public static TempSyncManager getInstance(Context context) {
        deviceManager = TempSyncBGDeviceInfoManager.getInstance();
        // Only the application context is kept in the static field and showToast uses it, so this
        // must be called before any add, remove or rename result arrives.
        mContext = context.getApplicationContext();
        return tempSyncManager;
    }
    public ArrayList<Device> getTemps() {
        // The copy is made under the lock so callers can iterate without holding it; the Device
        // objects inside are still the cached ones.
        ArrayList<Device> ret = new ArrayList<Device>();
        synchronized (temps) {
            ret.addAll(temps);
            return ret;
        }

    }

    public void clearListener() {
        syncListener = null;
    }

    /**
     * 从服务器更新
     */
    public void retrieveFromServer(TempSyncListener listener) {
        // Stored before the thread starts and read again only when the result is delivered, so a
        // later retrieveFromServer or clearListener decides who receives it.
        this.syncListener = listener;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Account account = UserAccountManager.getInstance().getAccount();
                // Returns without ever calling the listener when there is no cloud login, the
                // token is empty, no target box is connected or no house is selected.
                if (CloudCommunicateManager.getInstance().currentLoginAccount() == null
                        || account.token.isEmpty()
                        || ConnectionManager.getInstance().getTarget() == null
                        || account.getCurrentHouse() == null) {
                    return;
                }

                // Query descriptor: kind 2 with the current house id as id and type "tctb".
                Device device = new Device();
                device.kind = 2;
                device.id = account.house.id;
                device.eqptType = "tctb";
                // Identifies the connected box, e.g. boxNum 123 gives "stb-123".
                String masterStamp = "stb-" + ConnectionManager.getInstance().getTarget().boxNum;
                
                CloudCommunicateManager.getInstance().queryDevice(account, device,
                        masterStamp, new RemoteProcessListener() {

                            @Override
                            public void onProcessStatus(int type, int auth, int status,
                                                        Object result) {
                                ALog.i("TempSyncManager", "status:" + status);
                                ArrayList<Device> retdevices = new ArrayList<Device>();
                                // query callback
                                if (result != null && result instanceof ArrayList) {
                                    @SuppressWarnings("unchecked")
                                    ArrayList<Device> devices = (ArrayList<Device>) result;

                                    synchronized (temps) {
                                        temps.clear();
                                        temps.addAll(devices);

                                        if (auth == 1 && status == 1) {
                                            retdevices.addAll(temps);
                                        }
                                    }
                                }

                                // Posted to the main looper so the listener may touch UI;
                                // retdevices is its own list, so changes the listener makes do not
                                // reach the cache.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (syncListener != null) {
                                            syncListener.onTempUpdated(retdevices);
                                        }
                                    }
                                });
                            }

                        });
            }
        }).start();
    }

    /**
     * 添加温湿度设备
     *
     */
    public void addTempInfo(final DeviceInfo sendDevice) {
        // On status 1 the device is persisted through insertDeviceInfo and then appended to the
        // cache, which requires DeviceInfo to be a Device type; every other status only sets a
        // message.
        deviceManager.operateDevice("action_add_tempsenor",
                sendDevice, new IDeviceTempOperateManagerListener() {
                    @Override
                    public void onSendStatus(String action, int status, String reason,
                                             Map<String, DeviceInfo> devices) {
                        String showMessage = null;
                        ALog.i(TAG, "addUserinfo status:"+status);
                        switch (status) {
                            case 0:
                                showMessage = "添加设备授权失败，请确认已经登录账号";
                                break;
                            case 1:
                                // 添加到本地缓存
                                deviceManager.insertDeviceInfo(sendDevice);
                                synchronized (temps) {
                                    // Derives the same stamp form getNameByMAC searches for, e.g.
                                    // MAC "AA:BB:CC:DD:EE:FF" becomes "tctb-AABBCCDDEEFF".
                                    sendDevice.stamp = "tctb-" + tempMacToStamp(sendDevice.getmMacAddress());
                                    temps.add(sendDevice);
                                    showMessage = "添加设备成功！";
                                }
                                break;
                            case 2:
                                showMessage = "添加设备失败，请选择添加到房子还是成员下";
                                break;
                            case 3:
                                showMessage = "添加设备失败，添加的房子编号不能为空";
                                break;
                            case 4:
                                showMessage = "添加设备失败，请标明设备种类";
                                break;
                            case 5:
                                showMessage = "添加设备失败，设备标识不能为空";
                                break;
                            case 6:
                                showMessage = "添加设备失败，请标明要添加到哪个机顶盒下";
                                break;
                            case 7:
                                showMessage = "添加设备失败，已经添加了相同的设备";
                                break;
                            case 8:
                                showMessage = "添加设备失败，成员编号非法";
                                break;
                            case 9:
                                showMessage = "添加设备失败，房子编号非法";
                                break;
                            case 10:
                                // The server-supplied reason is appended directly after the text,
                                // with no separator.
                                showMessage = "添加设备失败，设备已被绑定到" + reason;
                                break;
                            case 11:
                                showMessage = "添加设备失败，设备已经绑定到了本账户下的另一成员" + reason;
                                break;
                            case 12:
                                showMessage = "添加设备失败，设备已经添加到了本成员,且绑定的主设备" + reason;
                                break;
                            case 13:
                                showMessage = "添加设备失败，设备已添加到了本账户下的另一个房子" + reason;
                                break;
                            case 14:
                                showMessage = "添加设备失败，设备已经添加到了本房子下，绑定的主设备:" + reason;
                                break;
                            // Unknown codes leave the message null, and showToast is still called
                            // with it.
                            default:
                                break;
                        }

                        ALog.i(TAG, "showMessage:" + showMessage);
                        showToast(showMessage);
                    }
                });
    }

    /**
     * 删除该设备
     *
     */
    public void delTempinfo(DeviceInfo sendDevice) {
        deviceManager.operateDevice("action_remove_tempsenor",
                sendDevice, new IDeviceTempOperateManagerListener() {
                    @Override
                    public void onSendStatus(String action, int status, String reason,
                                             Map<String, DeviceInfo> devices) {
                        String showMessage = null;
                        // Callbacks for any other action are ignored entirely, with no log line
                        // and no toast.
                        if (action.equals("action_remove_tempsenor")) {
                            if (status == 0) {
                                showMessage = "删除失败，请确定您当前已经登录账号";
                            } else if (status == 1) {
                                // 从本地删除
                                showMessage = "移除设备成功！";
                                synchronized (temps) {
                                    Iterator<Device> iter = temps.iterator();
                                    Device device;
                                    while (iter.hasNext()) {
                                        device = iter.next();
                                        // Removes every cached entry whose stamp equals the stamp
                                        // on sendDevice, so duplicates all go; the caller must
                                        // pass a device whose stamp was already set, e.g. one
                                        // taken from getTemps.
                                        if (device.stamp.equals(sendDevice.stamp))
                                            iter.remove();
                                    }
                                }

                            } else if (status == 2) {
                                // Statuses above 5 or below 0 fall through all branches and leave
                                // the message null.
                                showMessage = "未标明从房子或成员下删除该设备";
                            } else if (status == 3) {
                                showMessage = "删除失败，没有获取到 房子编号";
                            } else if (status == 4) {
                                showMessage = "删除失败，设备类型不能为空";
                            } else if (status == 5) {
                                showMessage = "删除失败， 设备标识不能为空";
                            }
                            ALog.i(TAG, "delTempinfo showMessage:" + showMessage);
                            showToast(showMessage);
                        }
                    }
                });
    }

    /**
     * 重命名设备
     *
     */
    public void reNameTemp(final DeviceInfo reNameDevice, String newName) {
        // The new name is saved locally before the request is sent and is kept even when the
        // server reports a failure; cached entries in temps keep their old name, which
        // getNameByMAC hides by reading the local name first.
        renameToLocal(reNameDevice, newName);
        deviceManager.operateDevice("action_update_tempsenor",
                reNameDevice, new IDeviceTempOperateManagerListener() {
                    @Override
                    public void onSendStatus(String action, int status, String reason,
                                             Map<String, DeviceInfo> devices) {
                        String showMessage = null;
                        // Unlisted status codes leave the message null, which is still logged and
                        // passed to showToast.
                        if (status == 0) {
                            showMessage = "操作失败，请确定您当前已经登录账号";
                        } else if (status == 1) {
                            showMessage = "操作成功！";
                        } else if (status == 2) {
                            showMessage = "操作失败， 参数kind为空了";
                        } else if (status == 3) {
                            showMessage = "操作失败， 参数参数toID为空了";
                        } else if (status == 4) {
                            showMessage = "操作失败， 设备标识不能为空";
                        } else if (status == 5) {
                            showMessage = "操作失败，姓名不能为空";
                        } else if (status == 6) {
                            showMessage = "操作失败， 成员编号非法";
                        } else if (status == 7) {
                            showMessage = "操作失败，没有获取到 房子编号";
                        } else if (status == 8) {
                            showMessage = "操作失败，服务端 找不到相应的设备";
                        }
                        ALog.i(TAG, "reNameTemp showMessage:" + showMessage);
                        showToast(showMessage);
                    }
                });

    }

    private void renameToLocal(DeviceInfo deviceInfo, String newName) {
        // The key uses the MAC exactly as given, colons included, so lookups must pass the MAC in
        // the same format to find it.
        SaveInstance.getInstance().putString("rename-" + deviceInfo.getmMacAddress(), newName);
    }

    /**
     * Looks only at the locally saved name, with no fallback to the cache; a missing or empty
     * stored value both return null.
     */
    public String getLocalNameByMAC(String mac) {
        String name = SaveInstance.getInstance().getString("rename-" + mac, "");
        if (name.isEmpty()) {
            name = null;
        }
        return name;
    }

    /**
     * Without a local name, falls back to the cached server list, matching on the stamp built from
     * the MAC; the first match wins and null is returned when nothing matches.
     */
    public String getNameByMAC(String mac) {
        String name = SaveInstance.getInstance().getString("rename-" + mac, "");
        if (name.isEmpty()) {
            name = null;
            synchronized (temps) {
                String stamp = "tctb-" + tempMacToStamp(mac);
                for (Device device : temps) {
                    if (device.stamp.equals(stamp)) {
                        name = device.name;
                        break;
                    }
                }
            }
        }

        return name;
    }

    public String tempMacToStamp(String mac) {
        // Removes every colon and nothing else, so letter case is kept, e.g. "aa:bb" becomes
        // "aabb", not "AABB".
        return mac.replace(":", "");
    }

    private void showToast(final String showMessage) {
        // Posting to the main looper lets the operation callbacks call this from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, showMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
