package com.galnovan.boxassistant.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Used on a START_TAG: each moves the parser to the element's content and returns true when the
 * parser then stands on it, so getText() gives the value. An empty element gives false.
 */
public class XmlPullParseUtil {
	/** Plain text content (CDATA inside is merged into it). */
	public static boolean isTextTokenValid(XmlPullParser parser) throws XmlPullParserException, IOException {
		return parser.next() == XmlPullParser.TEXT;
	}

	/** A CDATA section, skipping whitespace and comments before it; plain text is accepted too. */
	public static boolean isCDATATokenValid(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (true) {
			int token = parser.nextToken();
			if (token == XmlPullParser.CDSECT) {
				return true;
			}
			if (token == XmlPullParser.TEXT) {
				if (parser.getText().trim().length() > 0) {
					return true;
				}
			} else if (token != XmlPullParser.IGNORABLE_WHITESPACE && token != XmlPullParser.COMMENT) {
				return false;
			}
		}
	}
}
