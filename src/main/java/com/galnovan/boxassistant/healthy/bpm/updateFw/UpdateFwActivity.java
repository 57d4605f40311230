package com.galnovan.boxassistant.healthy.bpm.updateFw;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shown when the connected meter advertises firmware image 'A' (its update mode): the meter's
 * version and the B image version in assets, and a button that sends the update command.
 */
public class UpdateFwActivity extends Activity implements View.OnClickListener {

	private static final String FW_FILE_B = "bloodpressure_B.bin";

	private BluetoothLeClass mBle;
	private boolean mCanUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpm_show_update_version);
		Button button = (Button) findViewById(R.id.button_update);
		button.setOnClickListener(this);
		TextView info = (TextView) findViewById(R.id.update_info);

		mBle = BluetoothLeClass.getInstance();
		iBeaconClass.iBeacon ibean = mBle == null ? null : mBle.getmIbean();
		info.setText(getString(R.string.bpm_fw_update_mode));
		info.append("\n当前血压计固件:V" + (ibean == null ? 0 : ibean.oad_softNo) + ".0.0");
		int fileVer = readFileVersion();
		mCanUpdate = mBle != null && fileVer >= 0;
		if (fileVer >= 0) {
			info.append("\n升级固件:V" + fileVer + ".0.0");
		}
		button.setText(mCanUpdate ? "开始升级" : "返回");
	}

	/** The image version in header bytes 4-5 (little-endian, bit 0 the image type), or -1. */
	private int readFileVersion() {
		byte[] head = new byte[16];
		InputStream in = null;
		try {
			in = getAssets().open(FW_FILE_B);
			if (in.read(head, 0, head.length) < 6) {
				return -1;
			}
			return Conversion.buildUint16(head[5], head[4]) >> 1;
		} catch (IOException e) {
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_update && mCanUpdate) {
			// The same command ShowUpdateInfoActivity sends: "1" on the command characteristic.
			mBle.sendCommandData("1");
			mBle.waitIdle(1000);
			mBle.bluetoothDisable();
		}
		finish();
	}
}
