/*
 * Checked exception with an optional message and no state beyond what Exception holds.
 */
package com.galnovan.boxassistant.home;

public class RequestCheckCodeTooOftenException extends Exception
{
	public RequestCheckCodeTooOftenException()
	{
		super();
	}
	
	public RequestCheckCodeTooOftenException(String str)
	{
		super(str);
	}
}
