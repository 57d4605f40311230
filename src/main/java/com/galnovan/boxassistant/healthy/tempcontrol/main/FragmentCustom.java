package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a custom device; its keys are learned. */
public class FragmentCustom extends FragmentRemote {
	public FragmentCustom() {
		super(R.array.et_keys_custom);
	}
}
