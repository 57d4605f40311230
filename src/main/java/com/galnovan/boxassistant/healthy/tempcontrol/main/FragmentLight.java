package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a light; its keys are learned. */
public class FragmentLight extends FragmentRemote {
	public FragmentLight() {
		super(R.array.et_keys_light);
	}
}
