package com.galnovan.boxassistant.healthy.tempcontrol.global;

import com.galnovan.boxassistant.R;

import et.song.tg.face.ITg;

/** State shared by the remote screens: window size, the open IR transport and the AC list icons. */
public class ETGlobal {
	public static int W = 320;
	public static int H = 240;
	/** The IR sensor that sends and learns keys; null while none is picked. */
	public static ITg mTg = null;
	public static final int[] mAirImages = { R.drawable.air_mode_cool_2, R.drawable.air_mode_warm_2,
			R.drawable.air_mode_auto_2 };
}
