/*
 * Groups three fixed int constants visible only inside this package.
 */
package com.galnovan.boxassistant.social.shared.view;

class ConmentConfig {
	public static final int LINE_NUM =2 ;
	public static final int POINT_NUM =100 ;
	public static final int PTEDE_TIME = 1200;

}
