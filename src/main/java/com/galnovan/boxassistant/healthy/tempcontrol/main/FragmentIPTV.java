package com.galnovan.boxassistant.healthy.tempcontrol.main;

import com.galnovan.boxassistant.R;

/** The remote of an IPTV box (code set keys or learned ones). */
public class FragmentIPTV extends FragmentRemote {
	public FragmentIPTV() {
		super(R.array.et_keys_iptv);
	}
}
