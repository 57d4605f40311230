/*
 * Keeps an in-memory map of door-sensor devices keyed by MAC and sends query, add, update and
 * remove requests for them to the cloud through CloudCommunicateManager. operateDevice picks the
 * request by its command string. Each reply callback turns the cloud's auth, type and status codes
 * into one of the base class's RESPONSE_ codes and a user-facing message for the given listener.
 * Successful replies keep the map in step: a query rebuilds it, an add or update replaces an
 * existing entry, and a remove deletes one. Query and add need a box number from the last
 * connected box and stop early without it.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @todo BlueToothDevice 接口管理操作类
 */

public class UploadDoorDeviceInfoManager extends UploadDoorInfoManager {
	/**
	 * Lazily created shared instance; getInstance creates it on the first call and returns the
	 * same object after that.
	 */
	private static UploadDoorDeviceInfoManager mUploadManager = null;
	private DoorDevice currentDevice;
	private IDeviceOperateManagerListener mListener;
	/**
	 * Devices keyed by MAC. getDevices and the query callback hand out this same map rather than a
	 * copy, so holders see later clears and puts.
	 */
	private Map<String, DoorDevice> devices = new HashMap<String, DoorDevice>();
	public final static int HAD_ADD_DEVICE = 6;
	/**
	 * Set true when an add request starts and false when an update or remove starts; this class
	 * only stores it for callers to read through isNeedLoad.
	 */
	private boolean needLoad = false;

	public static UploadDoorDeviceInfoManager getInstance() {
		if (mUploadManager == null) {
			mUploadManager = new UploadDoorDeviceInfoManager();
		}
		return mUploadManager;
	}

	public UploadDoorDeviceInfoManager() {

	}

	public boolean isNeedLoad() {
		return needLoad;
	}

	public void setNeedLoad(boolean needLoad) {
		this.needLoad = needLoad;
	}

	public Map<String, DoorDevice> getDevices() {
		return devices;
	}

	/**
	 * Removes by MAC; a null device or a MAC not in the map leaves the map unchanged.
	 */
	public void deleteDoorDevice(DoorDevice mCurrentDoorDevice) {
		if (mCurrentDoorDevice != null && devices.containsKey(mCurrentDoorDevice.getMac())) {
			devices.remove(mCurrentDoorDevice.getMac());
		}

	}

	/**
	 * Adds only when no entry has this MAC, so a duplicate never replaces the stored device.
	 */
	public void insertDoorDevice(DoorDevice mCurrentDoorDevice) {
		if (mCurrentDoorDevice != null && !devices.containsKey(mCurrentDoorDevice.getMac())) {
			devices.put(mCurrentDoorDevice.getMac(), mCurrentDoorDevice);
		}

	}

	/**
	 * Returns null when no device has this MAC.
	 */
	public DoorDevice getDoorDevice(String mac) {
		DoorDevice device = null;
		if (devices.containsKey(mac)) {
			device = devices.get(mac);
		}
		return device;
	}

	/**
	 * Replaces only an existing entry and then returns true; a device whose MAC is absent is not
	 * inserted, and false is returned.
	 */
	public boolean updateDoorDevice(DoorDevice mCurrentDoorDevice) {
		boolean isSuccess = false;
		if (mCurrentDoorDevice != null && devices.containsKey(mCurrentDoorDevice.getMac())) {
			devices.put(mCurrentDoorDevice.getMac(), mCurrentDoorDevice);
			isSuccess = true;
		}
		return isSuccess;
	}

	public int getDevicesCount() {
		return devices.size() <= 0 ? 0 : devices.size();
	}

	/**
	 * Reads currentDevice, which operateDevice sets, so it needs an earlier operateDevice call
	 * with a non-null device; the name is URL-encoded, and the raw MAC is used when the name is
	 * null.
	 */
	private String getDeviceName() {
		return currentDevice.getName() != null ? convertDataEncode(currentDevice.getName()) : currentDevice.getMac();
	}

	/**
	 * @todo 集中处理所有操作接口请求管理
	 * @param actionComd
	 *            具体请求命令
	 * @param sDevice
	 *            操作设备实例
	 * @param listener
	 *            结果监听器
	 */
	public void operateDevice(final String actionComd, final DoorDevice sDevice, final IDeviceOperateManagerListener listener) {
		// The callbacks use this call's own command, device and listener, so a second
		// operateDevice call before the first reply arrives does not take over the first reply.
		this.actionCmd = actionComd;
		// These fields record the latest call for shared helpers such as getDeviceName; message is
		// cleared so that uploadMessage sends nothing until it is set again.
		this.currentDevice = sDevice;
		this.mListener = listener;
		this.message = null;
		// A command that matches none of the four actions sets the fields above and returns
		// without calling the listener.
		if (actionComd.equals(UploadDoorInfoManager.ACTION_QUERY_ALL_DOORSENORS)) {
			// 查询设备（鉴权设备列表）
			Account account = UserAccountManager.getInstance().getAccount();
			String boxNum = this.getmaskStamp();
			if (boxNum == null) {
				mListener.onSendStatus(actionCmd, UploadDoorInfoManager.RESPONSE_FAILED_CONNECT_STB, "似乎已经与机顶盒断开连接，请确保已经连接机顶盒", null);
				return;
			}
			// The cloud names the master device as "stb-" followed by the box number from
			// getmaskStamp.
			String masterStamp = "stb-" + boxNum;
			CloudCommunicateManager.getInstance().queryDevice(account, sDevice, masterStamp, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object result) {
					// auth 0 means the request did not pass: type -1 is a network error, -2 a
					// parse error, and any other type an auth failure.
					if (auth == 0) {
						if (type == -1) {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_NET_ERROR, "网络访问出现错误，可能是目前网络信号不太稳定", null);
						} else if (type == -2) {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_PARSE_ERROR, "解析数据发生错误", null);
						} else {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_AUTH, "查询设备授权失败，可能是您没有登录账号", null);
						}
					} else if (auth == 1) {
						// status 0 means the cloud holds no devices, so the map is emptied and
						// passed back empty.
						if (status == 0) {
							devices.clear();
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_SUCCESS, null, devices);
						} else if (result != null && result instanceof ArrayList<?>) {
							devices.clear();
							ArrayList<Device> mDevices = (ArrayList<Device>) result;
							for (int i = 0; i < mDevices.size(); i++) {
								Device device = mDevices.get(i);
								if (device != null) {
									DoorDevice doorDevice = new DoorDevice();
									doorDevice.eqptType = device.eqptType;
									doorDevice.name = device.name;
									doorDevice.stamp = device.stamp;
									if (device.stamp != null && !device.stamp.equals("")) {
										// The MAC is the second "-"-separated part of the stamp,
										// e.g. "a-b-c" splits into three parts and gives "b"; a
										// stamp with no "-" is skipped.
										if (device.stamp.split("-").length > 1) {
											String mac = device.stamp.split("-")[1];
											doorDevice.setMac(mac);
											devices.put(mac, doorDevice);
										}
									}
								}
							}
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_SUCCESS, null, devices);
						}
					}
				}
			});
		} else if (actionComd.equals(UploadDoorInfoManager.ACTION_ADD_DOORSENOR)) {
			// 增加设备（鉴权设备列表）
			needLoad = true;
			// needLoad is already true here, even when the box check below fails.
			Account account = UserAccountManager.getInstance().getAccount();
			String boxNum = this.getmaskStamp();
			if (boxNum == null) {
				mListener.onSendStatus(actionCmd, UploadDoorInfoManager.RESPONSE_FAILED_CONNECT_STB, "似乎已经与机顶盒断开连接，请确保已经连接机顶盒", null);
				return;
			}
			String masterStamp = "stb-" + boxNum;
			CloudCommunicateManager.getInstance().addDevice(account, sDevice, masterStamp, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object result) {
					// Unlike the query reply, add has no parse-error branch for auth 0: every type
					// other than -1 is reported as an auth failure.
					if (auth == 0) {
						if (type == -1) {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_NET_ERROR, "网络访问出现错误，可能是目前网络信号不太稳定", null);
						} else {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_AUTH, "添加设备授权失败，可能是您没有登录账号", null);
						}
					} else if (auth == 1) {
						if (status == 1) {
							// updateDoorDevice only replaces an entry already keyed by this MAC,
							// so an added device that is not yet in the map stays out of it until
							// the next query.
							updateDoorDevice(sDevice);
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_SUCCESS, null, null);
						} else {
							String retMsg = null;
							// A failed add with a null result sends no callback.
							if (result != null) {
								JSONObject object;
								try {
									// The result is parsed before the switch so that cases 10 to
									// 14 can read the extra field they show; bad JSON or a missing
									// field throws JSONException and is reported as a parse error.
									object = new JSONObject(result.toString());
									switch (status) {
									case 2:
										retMsg = "添加设备失败，请选择添加到房子还是成员下";
										break;
									case 3:
										retMsg = "添加设备失败，添加的房子编号不能为空";
										break;
									case 4:
										retMsg = "添加设备失败，请标明设备种类";
										break;
									case 5:
										retMsg = "添加设备失败，设备标识不能为空";
										break;
									case 6:
										retMsg = "添加设备失败，请标明要添加到哪个机顶盒下";
										break;
									case 7:
										retMsg = "添加设备失败，已经添加了相同的设备";
										break;
									case 8:
										retMsg = "添加设备失败，成员编号非法";
										break;
									case 9:
										retMsg = "添加设备失败，房子编号非法";
										break;
									case 10:
										String uname = object.getString("uname");
										retMsg = "添加设备失败，设备已被绑定到"+uname;
										break;
									case 11:
										String memberName = object.getString("memberName");
										retMsg = "添加设备失败，设备已经绑定到了本账户下的另一成员"+ memberName;
										break;
									case 12:
										String masterStamp =  object.getString("masterStamp");
										retMsg = "添加设备失败，设备已经添加到了本成员,且绑定的主设备"+masterStamp;
										break;
									case 13:
										String houseName = object.getString("houseName");
										retMsg = "添加设备失败，设备已添加到了本账户下的另一个房子" +houseName;
										break;
									case 14:
										String masterStam =object.getString("masterStamp");
										retMsg = "添加设备失败，设备已经添加到了本房子下，绑定的主设备:"+masterStam;
										break;
									}
									// A status outside 2 to 14 leaves retMsg null but still
									// reports RESPONSE_FAILED.
									listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, retMsg, null);
								} catch (JSONException e) {
									listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED_PARSE_ERROR, "数据解析发生错误", null);
								}
							}
						}
					}
				}
			});
		} else if (actionComd.equals(UploadDoorInfoManager.ACTION_UPDATE_DOORSENOR)) {
			// 更新设备（设备基本操作）
			needLoad = false;
			Account account = UserAccountManager.getInstance().getAccount();
			// Update and remove skip the box check and report network and auth failures as plain
			// RESPONSE_FAILED, not the specific codes used by query and add.
			CloudCommunicateManager.getInstance().modifyDevice(account, sDevice, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object result) {
					if (auth == 0) {
						if (type == -1) {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, "网络访问出现错误，可能是目前网络信号不太稳定", null);
						} else {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, "更新设备授权失败，可能是您没有登录账号", null);
						}
					} else if (auth == 1) {
						if (status == 1) {
							updateDoorDevice(sDevice);
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_SUCCESS, null, null);
						} else {
							String retMsg = null;
							if (status == 2) {
								retMsg = "操作失败， 参数kind为空了";
							} else if (status == 3) {
								retMsg = "操作失败， 参数参数toID为空了";
							} else if (status == 4) {
								retMsg = "操作失败， 设备标识不能为空";
							} else if (status == 5) {
								retMsg = "操作失败，姓名不能为空";
							} else if (status == 6) {
								retMsg = "操作失败， 成员编号非法";
							} else if (status == 7) {
								retMsg = "操作失败，没有获取到 房子编号";
							} else if (status == 8) {
								retMsg = "操作失败，服务端 找不到相应的设备";
							}
							// Statuses with no message here, such as 0 or 9, report
							// RESPONSE_FAILED with a null message.
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, retMsg, null);
						}
					}
				}
			});
		} else if (actionComd.equals(UploadDoorInfoManager.ACTION_REMOVE_DOORSENOR)) {
			// 移除设备（设备基本删除）
			needLoad = false;
			Account account = UserAccountManager.getInstance().getAccount();
			CloudCommunicateManager.getInstance().deleteDevice(account, sDevice, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object result) {
					if (auth == 0) {
						if (type == -1) {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, "网络访问出现错误，可能是目前网络信号不太稳定", null);
						} else {
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, "移除设备授权失败，可能是您没有登录账号", null);
						}
					} else if (auth == 1) {
						if (status == 1) {
							// The local entry is removed only after the cloud confirms with status
							// 1.
							deleteDoorDevice(sDevice);
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_SUCCESS, null, null);
						} else {
							String retMsg = null;
							if (status == 2) {
								retMsg = "删除失败，未标明从房子或成员下删除该设备";
							} else if (status == 3) {
								retMsg = "删除失败，没有获取到 房子编号";
							} else if (status == 4) {
								retMsg = "删除失败，设备类型不能为空";
							} else if (status == 5) {
								retMsg = "删除失败， 设备标识不能为空";
							}
							listener.onSendStatus(actionComd, UploadDoorInfoManager.RESPONSE_FAILED, retMsg, null);
						}
					}
				}
			});
		}

	}

}
