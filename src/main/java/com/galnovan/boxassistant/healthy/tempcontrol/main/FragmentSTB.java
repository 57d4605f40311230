package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of a set-top box (IPTV keys, learned). */
public class FragmentSTB extends FragmentRemote {
	public FragmentSTB() {
		super(R.array.et_keys_iptv);
	}
}
