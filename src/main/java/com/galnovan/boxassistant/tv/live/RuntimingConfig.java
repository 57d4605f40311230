/*
 * Caches area code, area name and code rate in static fields backed by SaveInstance; setters write
 * through to storage, getters load lazily on first use.
 */
package com.galnovan.boxassistant.tv.live;

import com.galnovan.boxassistant.SaveInstance;

public class RuntimingConfig {

    public static String areaCode = null;
    public static String areaName = null;
    public static int codeRate = -1;

    public static void setAreaCode(String code){
        areaCode = code;
        SaveInstance.getInstance().putString("area_code", areaCode);
    }

    public static String getAreaCode(){
        if (areaCode == null){
            // This default is used when nothing is stored.
            areaCode = SaveInstance.getInstance().getString("area_code", "086000000");
        }
        return areaCode;
    }

    public static void setAreaName(String name){
        areaName = name;
        SaveInstance.getInstance().putString("area_name", areaName);
    }

    public static String getAreaName(){
        if (areaName == null){
            areaName = SaveInstance.getInstance().getString("area_name", "");
        }
        return areaName;
    }

    /**
     * -1 means not yet loaded; a stored 5 set to 5 writes nothing, while set to 7 it writes 7.
     */
    public synchronized static void setCodeRate(int value){
        if (codeRate == -1){
            codeRate = SaveInstance.getInstance().getInt("code_rate",-1);
        }
        if (value != codeRate){
            codeRate = value;
            SaveInstance.getInstance().putInt("code_rate", codeRate);
        }
    }

    /**
     * With nothing stored this stays -1, so storage is read again on every call.
     */
    public synchronized static int getCodeRate(){
        if (codeRate == -1){
            codeRate = SaveInstance.getInstance().getInt("code_rate", -1);
            return codeRate;
        }
        return codeRate;
    }

}
