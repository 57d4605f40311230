package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a camera (DC); its keys are learned. */
public class FragmentDC extends FragmentRemote {
	public FragmentDC() {
		super(R.array.et_keys_dc);
	}
}
