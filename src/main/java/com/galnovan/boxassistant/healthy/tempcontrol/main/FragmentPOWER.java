package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a power socket; its keys are learned. */
public class FragmentPOWER extends FragmentRemote {
	public FragmentPOWER() {
		super(R.array.et_keys_power);
	}
}
