package com.galnovan.boxassistant.cn.sharesdk.onekeyshare;

/** OnekeyShare theme */
public enum OnekeyShareTheme {

	/** The classic theme */
	CLASSIC,

	/** The skyblue theme */
	SKYBLUE

}
