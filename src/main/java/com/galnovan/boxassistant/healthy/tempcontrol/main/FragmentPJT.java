package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a projector; its keys are learned. */
public class FragmentPJT extends FragmentRemote {
	public FragmentPJT() {
		super(R.array.et_keys_pjt);
	}
}
