/*
 * Declares a one-method callback whose Back takes no arguments and returns nothing.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.face;

public interface IBack
{
	void Back();
}
