/*
 * Declares storing, reading and invalidating an int array of check numbers.
 */
package com.galnovan.boxassistant.social.shared.view;

interface CheckAction {

	public void setCheckNum(int[] num);

	public int[] getCheckNum();

	public void invaliChenkNum();

}
