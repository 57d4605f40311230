/*
 * Holds one <showparam> element. The type field must be set before fillInfos and selects how
 * param1 is read: under REPEAT_PLAY it is parsed as an integer index, and otherwise it is kept as
 * the start-time string. param2 always becomes the end time. Parsing stops at </showparam>. A
 * non-numeric param1 under repeat play throws NumberFormatException, which is not wrapped.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import com.galnovan.boxassistant.tv.advertising.exceptions.XmlParseException;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * 广告植入时长参数类
 * 
 * <showparam> <param1> </param1> <param2> </param2> </showparam>
 * 
 */
public class RawShowParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 65535, so under the ascending comparator a show param without a param1 sorts
	 * after any with a smaller index.
	 */
	private int index = 0xFFFF;

	private String startTime;
	private String endTime;

	protected int type;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	protected void fillInfos(XmlPullParser parser) throws XmlParseException {
		try {
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("param1")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String value = parser.getText();
							if ((type == ShowType.REPEAT_PLAY)) {
								index = Integer.parseInt(value);
							} else {
								startTime = value;
							}
						}
					} else if (name.equals("param2")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							endTime = parser.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("showparam")) {
						return;
					}
					break;

				}
			}
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e);
		} catch (IOException e) {
			throw new XmlParseException(e);
		}

	}

}
