package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a fan; its keys are learned. */
public class FragmentFans extends FragmentRemote {
	public FragmentFans() {
		super(R.array.et_keys_fans);
	}
}
