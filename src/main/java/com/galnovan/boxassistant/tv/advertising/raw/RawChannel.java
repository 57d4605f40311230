/*
 * Reads one <channel> element's tsid and serviceid into ints. fillInfos is entered right after the
 * <channel> start tag and returns at </channel>, which hands the parser back to RawAdvertising. A
 * tag that is missing or fails isTextTokenValid leaves its field at 0. Non-numeric text throws
 * NumberFormatException, which is not wrapped.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import com.galnovan.boxassistant.tv.advertising.exceptions.XmlParseException;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 频道实体类
 * 
 * <channel> <tsid>1234</tsid> <serviceid>5678</serviceid> </channel>
 * 
 */
public class RawChannel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * tsid
	 */
	private int tsId;
	/**
	 * serviceId
	 */
	private int serviceId;

	public int getTsId() {
		return tsId;
	}

	public void setTsId(int tsId) {
		this.tsId = tsId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	protected void fillInfos(XmlPullParser parser) throws XmlParseException {
		try {
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("tsid")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String tsidStr = parser.getText();
							tsId = Integer.parseInt(tsidStr);
						}
					} else if (name.equals("serviceid")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String serviceidStr = parser.getText();
							serviceId = Integer.parseInt(serviceidStr);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("channel")) {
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
