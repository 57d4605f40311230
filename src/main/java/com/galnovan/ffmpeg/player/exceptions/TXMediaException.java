/*
 * Declares a checked exception type with no members beyond serialVersionUID.
 */
package com.galnovan.ffmpeg.player.exceptions;

public class TXMediaException extends Exception {
	private static final long serialVersionUID = 7234796519009099506L;
}
