/*
 * Checked exception the persistence readers throw, holding either a message or a wrapped cause.
 */
package com.galnovan.boxassistant.tv.live.persiste;

public class XmlParseException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(Exception e) {
		super(e);
	}
}
