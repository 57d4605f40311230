/*
 * Holds one user's profile, credentials, role and binding state, together with lists of family
 * members, devices, houses and health readings. Members are child Account objects in famillyList,
 * matched by role. addAccount creates or updates a member, and takeOverCharge with
 * revokeOldRoleSelect moves the bSameAsCurUser mark between members. Every instance reads and
 * writes the same "user_attribute" SharedPreferences file through saveData and loadData.
 * AssistantApplication.appContext must be set before any Account is constructed, including through
 * copy().
 */
package com.galnovan.boxassistant.mainmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.healthy.BPMData;
import com.galnovan.boxassistant.mainmenu.healthy.BraceletData;
import com.galnovan.boxassistant.mainmenu.healthy.SleepSensorData;
import com.galnovan.boxassistant.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class Account
{
    public String userName;
    /**
     * -1 means no role is assigned yet. loadData uses -1 as the default when no role was saved.
     */
    public int role = -1;
    public String deviceStamp;
    public String token = "";
    public String roleName;
    public String nickName;
    public String portraitName;
    public String birthday;
    public int height;
    public int weight;
    public int gender;
    public String password;
    public String logicPassword;
    public String mail;
    public String phoneNum;
    // 是否为管理员
    public boolean isAdministrator;
    public String portraitDirectory;
    /**
     * The lists belong to each instance and are not carried over by copy().
     */
    public ArrayList<BPMData> bpmDataList = new ArrayList<BPMData>();
    public ArrayList<ScaleResult> weightDataList = new ArrayList<ScaleResult>();
    public ArrayList<BraceletData> braceletDataList = new ArrayList<BraceletData>();
    public ArrayList<SleepSensorData> sleepSensorList = new ArrayList<SleepSensorData>();
    public ArrayList<Account> famillyList = new ArrayList<Account>();
    public ArrayList<Device> deviceList = new ArrayList<Device>();
    public ArrayList<House> houseList = new ArrayList<House>();
    // 是否已绑定
    public boolean bBinded;

    public static final String PORTRAIT_DIRECTORY = "Portrait";
    /**
     * getSharedPreferences with the same name returns the same file, so saving any Account
     * overwrites the same keys.
     */
    private SharedPreferences accountPrefs;
    /**
     * The constructor sets this to "manufacturer-model". addAccount replaces it with the stamp
     * name.
     */
    public String mPhoneFlag;
    // 登陆服务器回来的是否有未读信息
    public boolean mBHaveNewData;
    // 登陆注册账号
    public String mRegisterPhoneNum;
    // 是否在线
	public boolean mBOnLine;

	/**
	 * Copies profile and credential fields only. isAdministrator, bBinded, bSameAsCurUser, the
	 * lists and the house are not copied. The new object's constructor gives it its own default
	 * house.
	 */
	public Account copy() {
	    Account copy = new Account();
	    copy.userName = this.userName;
	    copy.role = this.role;
	    copy.deviceStamp = this.deviceStamp;
	    copy.token = this.token;
	    copy.nickName = this.nickName;
	    copy.password = this.password;
	    copy.logicPassword = this.logicPassword;
	    copy.portraitName = this.portraitName;
	    copy.portraitDirectory = this.portraitDirectory;
	    copy.birthday = this.birthday;
	    copy.height = this.height;
	    copy.weight = this.weight;
	    copy.gender = this.gender;
	    copy.mail = this.mail;
	    copy.phoneNum = this.phoneNum;
	    copy.roleName = this.roleName;
	    copy.mPhoneFlag = this.mPhoneFlag;
	    copy.mRegisterPhoneNum = this.mRegisterPhoneNum;
	    return copy;
	}

    /**
     * When this member is the current user, the reading goes to the account held by
     * UserAccountManager instead of this object's list.
     */
    public void addWeightData(ScaleResult data) {
        if (bSameAsCurUser) {
            Account acnt = UserAccountManager.getInstance()
                    .getAccount();
            acnt.weightDataList.add(data);
        } else {
            weightDataList.add(data);
        }
    }

    /**
     * Compares profile fields in a null-safe way: two null nickNames count as equal. Role, token,
     * weight, userName and the lists are ignored.
     */
    public boolean isEquals(Account acnt) {
        return acnt != null
                && (nickName != null ? nickName.equals(acnt.nickName)
                        : acnt.nickName == null)
                && (portraitName != null ? portraitName
                        .equals(acnt.portraitName) : acnt.portraitName == null)
                && (birthday != null ? birthday.equals(acnt.birthday)
                        : acnt.birthday == null) && gender == acnt.gender
                && height == acnt.height
                && (mail != null ? mail.equals(acnt.mail) : acnt.mail == null)
                && (phoneNum != null ? phoneNum.equals(acnt.phoneNum)
                        : acnt.phoneNum == null);
    }

    /**
     * Builds <filesDir>/Portrait on first use, creates it if missing, and sets mode 700. The path
     * is cached in the field, so later calls skip the filesystem work; copy() carries the cached
     * value over.
     */
    public String getPortraitDirectory() {
        if (portraitDirectory == null) {
            portraitDirectory = AssistantApplication.appContext.getFilesDir()
                    .getAbsolutePath()
                    + "/" + PORTRAIT_DIRECTORY;
            File directory = new File(portraitDirectory);
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdir();
                }
                Utils.chmod("700",
                        portraitDirectory);
            }
        }
        ALog.i("the protraitDirectory is " + portraitDirectory);
        return portraitDirectory;
    }

    public boolean bLoadFromCloudDatabase; // 是否已经从云端下载过信息
    public boolean bLoadMemberShipFromCloud; // 是否已经从云端下载过成员信息
    public String mOtherBindStampName; // 另一台设备的名称
    public String mOtherBindAccount; // 另一台绑定设备的账号
    /**
     * Also the first entry of houseList after construction. addHouse replaces it, and
     * getCurrentHouse resets it to houseList's first element.
     */
    public House house = new House(); // 当前选中的house用于传递给其他页面

    public Account() {
        houseList.add(house);
        accountPrefs = AssistantApplication.appContext
                .getSharedPreferences("user_attribute",
                        Context.MODE_PRIVATE);
        mPhoneFlag = makeMetaData();
    }

    public void clearMemberList() {
        famillyList.clear();
    }

    public void addMember(Account acnt) {
        famillyList.add(acnt);
    }

    /**
     * deviceStamp must be non-null, since equals and isEmpty are called on it. If the stamp
     * matches this device's stamp, this account's own role fields are updated too. The member with
     * the same role is then updated; if none exists, a new one is created and added. An empty
     * stamp marks the member as unbound.
     */
    public void addAccount(boolean isAdmin, String roleName,
            String deviceStamp, int role, String token, String stampName) {
        Account acnt = null;

        if (deviceStamp.equals(AssistantApplication.getStampf())) {
            this.role = role;
            this.roleName = roleName;
            this.isAdministrator = isAdmin;
            this.deviceStamp = deviceStamp;
            this.token = token;
            mPhoneFlag = stampName;
            if (deviceStamp.isEmpty()) {
                bBinded = false;
            } else {
                bBinded = true;
            }
        }
        boolean bMemberFound = false;
        // Matching uses role only. With duplicate roles, the first match is the one updated.
        for (Account cnt : famillyList) {
            if (cnt.role == role) {
                acnt = cnt;
                bMemberFound = true;
                break;
            }
        }
        if (bMemberFound == false) {
            // For example, role 3 with no match produces a copy of this account whose nickName,
            // portraitName and mail are null and whose height and gender are 0. userName,
            // birthday, weight and phoneNum stay inherited before role 3 is set below.
            acnt = copy();
            acnt.portraitName = null;
            acnt.nickName = null;
            acnt.mail = null;
            acnt.height = 0;
            acnt.gender = 0;
            famillyList.add(acnt);
        }
        acnt.role = role;
        acnt.roleName = roleName;
        acnt.isAdministrator = isAdmin;
        acnt.deviceStamp = deviceStamp;
        acnt.token = token;
        acnt.mPhoneFlag = stampName;
        if (deviceStamp.isEmpty()) {
            acnt.bBinded = false;
        } else {
            acnt.bBinded = true;
        }
        // This method only sets the mark and never clears it. Clearing is done by
        // revokeOldRoleSelect.
        if (deviceStamp.equals(AssistantApplication.getStampf())) {
            acnt.bSameAsCurUser = true;
        }
    }

    public boolean bNewItem = false;
    public boolean bModify = false;

    /**
     * @return List<String>
     */
    public ArrayList<String> getNewRoleNameList() {
        ArrayList<String> list = new ArrayList<String>();
        if (bNewItem) {
            list.add(roleName);
        }
        if (famillyList != null && famillyList.size() > 0) {
            for (Account cnt : famillyList) {
                if (cnt.bNewItem) {
                    list.add(cnt.roleName);
                }
            }
        }
        return list;
    }

    /**
     * This account's roleName must be non-null. If the name matches this account, this.role
     * changes and false is returned. Otherwise the first member with that roleName gets the role
     * and true is returned; if no member matches, false is returned.
     */
    public boolean setMemberID(String roleName, int role) {
        if (this.roleName.equals(roleName) == false) {
            for (Account cnt : famillyList) {
                if (cnt.roleName.equals(roleName)) {
                    cnt.role = role;
                    return true;
                }
            }
            return false;
        }
        this.role = role;
        return false;
    }

    /**
     * @return if existing old role select, boolean deal or not
     */
    public boolean revokeOldRoleSelect() {
        if (famillyList == null || famillyList.size() <= 0) {
            return false;
        }
        for (Account cnt : famillyList) {
            if (cnt.bSameAsCurUser) {
                cnt.bSameAsCurUser = false;
                cnt.bBinded = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The old mark is revoked before the new one is set. In the reverse order, if account sits
     * first in the list, revoke would unmark the member just chosen. Both branches do the same
     * steps, and the method always returns true.
     */
    public boolean takeOverCharge(Account account) {
        if (role == -1) // 第一次新用户登陆而不是切换角色
        {
            this.role = account.role;
            this.roleName = account.roleName;
            this.bBinded = account.bBinded;
            this.revokeOldRoleSelect();
            account.bSameAsCurUser = true;
        } else {
            this.role = account.role;
            this.roleName = account.roleName;
            this.bBinded = account.bBinded;
            this.revokeOldRoleSelect();
            account.bSameAsCurUser = true;
        }
        return true;
    }

    /**
     * Account does not override equals, so removal is by reference. true is returned even when
     * adminCnt was not in the list.
     */
    public boolean removeRole(Account adminCnt) {
        famillyList.remove(adminCnt);
        return true;
    }

    public void clearDeviceList() {
        deviceList.clear();
    }

    /**
     * @param eqptType
     * @param stamp
     * @return false if a device with the same stamp and eqptType already
     *         exists, otherwise adds it and returns true
     */
    public boolean addDevice(String eqptType, String stamp, String name) {
        boolean bExist = false;
        if (deviceList.size() > 0) {
            for (Device dvs : deviceList) {
                if (dvs.stamp.equals(stamp) && dvs.eqptType.equals(eqptType)) {
                    bExist = true;
                    break;
                }
            }
        }
        if (bExist == false) {
            Device device = new Device();
            device.eqptType = eqptType;
            device.stamp = stamp;
            device.name = name;
            deviceList.add(device);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the profile, role, binding fields and the current house's id. isAdministrator,
     * mPhoneFlag and the lists are not saved.
     */
    public void saveData() {
        SharedPreferences.Editor prefsWriter = accountPrefs.edit();
        prefsWriter.putString("userName", userName);
        prefsWriter.putString("nickName", nickName);
        prefsWriter.putString("password", password);
        prefsWriter.putString("logicPassword", logicPassword);
        prefsWriter.putString("portraitName", portraitName);
        prefsWriter.putString("birthday", birthday);
        prefsWriter.putInt("height", height);
        prefsWriter.putInt("weight", weight);
        prefsWriter.putInt("gender", gender);
        prefsWriter.putString("mail", mail);
        prefsWriter.putString("phoneNum", phoneNum);
        prefsWriter.putString("roleName", roleName);
        prefsWriter.putInt("role", role);
        prefsWriter.putString("token", token);
        prefsWriter.putString("deviceStamp", deviceStamp);
        prefsWriter.putBoolean("bBinded", bBinded);
        prefsWriter.putBoolean("bSameAsCurUser", bSameAsCurUser);
        prefsWriter.putInt("houseId", house.id);
        prefsWriter.putString("registerPhone", mRegisterPhoneNum);
        // commit writes synchronously and returns success, which is not checked here.
        prefsWriter.commit();
    }

    /**
     * Missing keys load as "" for strings, 0 for ints, false for flags and -1 for role, so a fresh
     * install reads as having no role.
     */
    public void loadData() {
        userName = accountPrefs.getString("userName", "");
        nickName = accountPrefs.getString("nickName", "");
        password = accountPrefs.getString("password", "");
        logicPassword = accountPrefs.getString("logicPassword", "");
        portraitName = accountPrefs.getString("portraitName", "");
        birthday = accountPrefs.getString("birthday", "");
        height = accountPrefs.getInt("height", 0);
        weight = accountPrefs.getInt("weight", 0);
        gender = accountPrefs.getInt("gender", 0);
        mail = accountPrefs.getString("mail", "");
        phoneNum = accountPrefs.getString("phoneNum", "");
        roleName = accountPrefs.getString("roleName", "");
        role = accountPrefs.getInt("role", -1);
        deviceStamp = accountPrefs.getString("deviceStamp", "");
        bBinded = accountPrefs.getBoolean("bBinded", false);
        bSameAsCurUser = accountPrefs.getBoolean("bSameAsCurUser", false);
        // Sets the id on whatever object house currently refers to.
        house.id = accountPrefs.getInt("houseId", 0);
        mRegisterPhoneNum = accountPrefs.getString("registerPhone", "");
    }

    public boolean bSameAsCurUser = false;

    public void clearHouseList() {
        houseList.clear();
    }

    /**
     * Uses only the first four characters as the year and ignores month and day. For example,
     * "1990-05-01" gives the current year minus 1990. Non-digit leading characters throw
     * NumberFormatException.
     */
    public int getAgeByBirthday() {
        int year = Utils.getCurYear();
        int age = 0;
        if (birthday != null && birthday.length() >= 4) {
            age = year - Integer.valueOf(birthday.substring(0, 4));
        }
        return age;
    }

    /**
     * Rejects a house whose id is already listed. The default house from the constructor has id 0,
     * so adding another id 0 fails until clearHouseList runs. On success, hs becomes the current
     * house.
     */
    public boolean addHouse(House hs) {
        for(House house:houseList) {
            if (house.id == hs.id) {
                ALog.i("have exist same id house :"+ house.id);
                return false;
            }
        }
        house = hs;
        houseList.add(hs);
        return true;
    }

    /**
     * Always returns the first listed house, not the most recently added one. On an empty list it
     * returns null and leaves the house field unchanged.
     */
    public House getCurrentHouse() {
        if (houseList.size() > 0) {
            house = houseList.get(0);
            return house;
        }
        return null;
    }

    /**
     * Searches members only; this account itself is never returned.
     */
    public Account getAccountByRole(int role) {
        for (Account cnt : famillyList) {
            if (cnt.role == role) {
                return cnt;
            }
        }
        return null;
    }

    /**
     * With manufacturer A and model B, the result is "A-B".
     */
    public String makeMetaData() {
        String mDeviceMetaData = "";
        mDeviceMetaData += Build.MANUFACTURER + "-" + Build.MODEL;
        return mDeviceMetaData;
    }
}
