/*
 * Checked exception with an optional message and no state beyond what Exception holds.
 */
package com.galnovan.boxassistant.home;

public class ServerUnknownException extends Exception
{
	public ServerUnknownException()
	{
		super();
	}
	
	public ServerUnknownException(String str)
	{
		super(str);
	}
}
