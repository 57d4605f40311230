package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a TV (code set keys or learned ones). */
public class FragmentTV extends FragmentRemote {
	public FragmentTV() {
		super(R.array.et_keys_tv);
	}
}
