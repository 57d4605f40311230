package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a DVD player; its keys are learned. */
public class FragmentDVD extends FragmentRemote {
	public FragmentDVD() {
		super(R.array.et_keys_dvd);
	}
}
