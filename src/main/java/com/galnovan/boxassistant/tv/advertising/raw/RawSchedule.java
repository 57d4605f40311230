/*
 * Holds an ad's valid date range. fillInfos fills it by reading a <scheduler> element with an
 * XmlPullParser. The dates are kept as trimmed strings, and the class is Serializable, so it can
 * be stored along with the parsed ad.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import com.galnovan.boxassistant.tv.advertising.exceptions.XmlParseException;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 播放方案: the days the ad is valid, "yyyy-MM-dd", both ends included.
 * 
 * <scheduler> <startdate>2015-01-01</startdate> <enddate>2015-12-31</enddate> </scheduler>
 * 
 */
public class RawSchedule implements Serializable {
	private static final long serialVersionUID = 1L;

	private String startDate;
	private String endDate;

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	/**
	 * Consumes through </scheduler>. A missing date stays null, which makes the ad expired.
	 */
	protected void fillInfos(XmlPullParser parser) throws XmlParseException {
		try {
			int event = parser.getEventType();

			// Each pass calls next() before it looks at the event, so the event the parser is on
			// when this method is called is never inspected.
			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("startdate")) {
						// Text is read only when XmlPullParseUtil accepts the parser's token;
						// otherwise startDate keeps its earlier value.
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							startDate = parser.getText().trim();
						}
					} else if (name.equals("enddate")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							endDate = parser.getText().trim();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Stops on </scheduler> with the parser left on that end tag. If the document
					// ends first, the loop simply exits at END_DOCUMENT without an error.
					if (parser.getName().equals("scheduler")) {
						return;
					}
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// Parser errors and I/O errors are both wrapped in XmlParseException, so callers catch
			// a single type.
			throw new XmlParseException(e);
		} catch (IOException e) {
			throw new XmlParseException(e);
		}
	}
}
