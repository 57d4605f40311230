/*
 * Wraps pull-parser and IO failures hit while filling the Raw entities.
 */
package com.galnovan.boxassistant.tv.advertising.exceptions;

public class XmlParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlParseException(Exception e) {
		super(e);
	}
	
}
