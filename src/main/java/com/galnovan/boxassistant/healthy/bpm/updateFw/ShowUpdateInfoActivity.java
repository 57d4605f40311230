/*
 * Shows the monitor's current and bundled firmware versions with a single button. When an update
 * is available, the button sends command "1" to the device, calls waitIdle(1000) and disables
 * Bluetooth; otherwise it just closes the activity. onStop finishes the activity, so it does not
 * survive going to the background.
 */
package com.galnovan.boxassistant.healthy.bpm.updateFw;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;

public class ShowUpdateInfoActivity extends Activity implements View.OnClickListener {

    private Button mButton = null;
    private TextView mUpdateInfo = null;
    
    private int curSystemVer;
    private int oadSystemVer;
    private boolean updateFlag = false;
    private CheckFwVersion binInfo;
    private BluetoothLeClass mLeService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bpm_show_update_version);
        
        mButton = (Button) findViewById(R.id.button_update);
        mButton.setOnClickListener(this);
        mUpdateInfo = (TextView) findViewById(R.id.update_info);
        
        mLeService = BluetoothLeClass.getInstance();
        // A CheckFwVersion must have been constructed earlier, or this is null.
        binInfo = CheckFwVersion.getInstance();
        checkUpdate();
    }

    private void checkUpdate() {
        /* 固件版本*/
        curSystemVer = binInfo.getCurSystemVer();
        oadSystemVer = binInfo.getOadSystemVer();
        
        boolean updateflag = binInfo.versionCheck();
        if (updateflag) {
            mButton.setText("进入升级模式");     
            // Versions print as V<n>.0.0, so version 3 shows as V3.0.0.
            mUpdateInfo.setText("当前血压计固件版本:V" + curSystemVer + ".0.0");
            mUpdateInfo.append("\n最新血压计固件版本:V" + oadSystemVer + ".0.0");
            updateFlag = true;
        } else {
            mButton.setText("返回");
            mUpdateInfo.setText("血压计固件为最新版本:V" + curSystemVer + ".0.0");
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.button_update:
            if (updateFlag) {
                // The command is sent before waitIdle and the Bluetooth disable, and the activity
                // stays open after this branch.
                mLeService.sendCommandData("1");
                mLeService.waitIdle(1000);
                mLeService.bluetoothDisable();              
            } else {
                finish();
            }         
            break;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        finish();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
