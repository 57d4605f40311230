package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;

/**
 * The air conditioner's remote: power, mode, wind speed, direction, auto swing, temp +/-. Each key
 * sends the code for the state it leads to; the state is shown and kept in ETDB.
 */
public class FragmentAIR extends FragmentRemote {
	public FragmentAIR() {
		super(R.array.et_keys_air);
	}

	@Override
	protected String title() {
		ETDeviceAIR air = (ETDeviceAIR) mDevice;
		String[] power = getResources().getStringArray(R.array.et_air_power);
		String[] modes = getResources().getStringArray(R.array.et_air_modes);
		String[] winds = getResources().getStringArray(R.array.et_air_winds);
		return air.GetName() + "\n" + getString(R.string.et_air_state, power[air.GetPower() == 1 ? 1 : 0],
				modes[(air.GetMode() + 4) % 5], air.GetTemp(), winds[(air.GetWindRate() + 3) % 4]);
	}

	@Override
	protected String learnSelect() {
		return "1";
	}

	@Override
	protected void onKeySent() {
		mDevice.Update(ETDB.getInstance(getActivity()));
		mTitle.setText(title());
	}
}
