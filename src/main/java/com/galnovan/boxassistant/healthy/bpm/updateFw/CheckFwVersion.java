/*
 * Decides whether the connected monitor's firmware is older than the image bundled in the app
 * assets, and offers an update in a dialog. versionCheck takes the current type and version from
 * the iBeacon data of the BluetoothLeClass singleton. It compares them with the type and version
 * that loadOadFile decodes from the image header. The static mThis and update_flag are shared
 * across the class: the constructor becomes the instance only while update_flag is false, and
 * showing the dialog sets it to true.
 */
package com.galnovan.boxassistant.healthy.bpm.updateFw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass;

import java.io.IOException;
import java.io.InputStream;

public class CheckFwVersion {

    private static CheckFwVersion mThis = null;
    private Context mContext;
    private static BluetoothLeClass mBle = null;
    private static Boolean update_flag = false;
    private AlertDialog mAlertlog;

    private final static String FW_FILE_B = "bloodpressure_B.bin";
    private final byte[] mFileBuffer = new byte[16];

    private Character curSystemType;
    private int curSystemVer;

    private Character oadSystemType;
    private int oadSystemVer;

    public CheckFwVersion(Context context) {
        ALog.i("CheckFwVersion-CONTRRR");
        // Once update_flag is true, later constructions keep the earlier context and instance
        // until setUpdate_flag(false) clears it.
        if (!update_flag) {
            mContext = context;
            mThis = this;
        }
    }

    public static CheckFwVersion getInstance() {
        ALog.i("getInstance");
        return mThis;
    }

    private boolean loadOadFile(String filename) {
        InputStream inputStream = null;
      
        try {      
            inputStream = mContext.getAssets().open(filename);
            inputStream.read(mFileBuffer, 0, mFileBuffer.length);
            inputStream.close();
        } catch (IOException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
            // On failure the oad fields keep their earlier values, but versionCheck ignores them
            // because it needs this method to succeed.
            return false;
        }

        // Header bytes 4 and 5 are combined into one 16-bit value. The low bit selects the type
        // and the rest is the version, so 0x0007 gives type B, version 3.
        short oadramVer = (short) Conversion.buildUint16(mFileBuffer[5],mFileBuffer[4]);
        
        if ((oadramVer & 0x0001) == 1) {
            oadSystemType = 'B';
        } else {
            oadSystemType = 'A';
        }
        
        // The arithmetic shift drops the type bit, and a value with bit 15 set stays negative
        // after the short cast.
        oadSystemVer = oadramVer >> 1;
      
        ALog.i("Type:" + oadSystemType + ",Ver:" + oadSystemVer);
        return true;
    }

    public Boolean versionCheck() {
        mBle = BluetoothLeClass.getInstance();
        // If any piece is missing (the instance, the iBeacon data or its type), no update is
        // offered.
        if (null == mBle) {
            return false;
        }

        iBeaconClass.iBeacon ibean = mBle.getmIbean();

        if (null == ibean) {
            return false;
        }

        if(null == ibean.oad_type) {
        	return false;
        }
        
        curSystemType = ibean.oad_type ;
        curSystemVer = ibean.oad_softNo;

        ALog.i("Cur_Type:" + curSystemType + ",Ver:" + curSystemVer);

        Boolean state = loadOadFile(FW_FILE_B), flag = false;

        // An update is reported only when the device and the image are both type B and the device
        // version is lower; equal versions count as current.
        if (state && (curSystemType == 'B')) {
            if (curSystemType == oadSystemType && curSystemVer < oadSystemVer)
                flag = true;
        }

        return flag;
    }

    public void updateDialogShow() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog is not cancelable, so it closes only through one of its two buttons or
        // destoryDialog.
        builder.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout mLayout = (LinearLayout) inflater.inflate(
                R.layout.bpm_dialog_update_show, null);
        update_flag = true;
        builder.setView(mLayout);
        builder.setTitle(R.string.check_firmware)
                .setNegativeButton(R.string.no_update,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                update_flag = true;
                            }
                        })
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                update_flag = true;
                                Intent intent = new Intent();
                                intent.setClass(mContext, ShowUpdateInfoActivity.class);
                                mContext.startActivity(intent);
                            }
                        });

        mAlertlog = builder.create();
        mAlertlog.show();
    }

    /**
     * Does nothing if no dialog was created or if it is already closed.
     */
    public void destoryDialog() {
        if (mAlertlog != null) {
            if (mAlertlog.isShowing()) {
                mAlertlog.dismiss();
            }
        }
    }

    public static Boolean getUpdate_flag() {
        ALog.i("update_flag:" + update_flag);
        return update_flag;
    }

    public static void setUpdate_flag(Boolean mUpdate_flag) {
        update_flag = mUpdate_flag;
    }

    public int getCurSystemVer() {
        return curSystemVer;
    }

    public int getOadSystemVer() {
        return oadSystemVer;
    }

    public Character getCurSystemType() {
        return curSystemType;
    }

    public Character getOadSystemType() {
        return oadSystemType;
    }

}
