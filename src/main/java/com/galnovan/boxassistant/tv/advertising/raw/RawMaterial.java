/*
 * Holds one <material> element: its mtype, its param CDATA and its showparam children. fillInfos
 * gives each new RawShowParam the owning advertising's show type before that child parses, so
 * advertising must be set first. RawAdvertising does this before calling fillInfos. At
 * </material>, repeat-play materials sort their show params by ascending index. Here every
 * exception, including a NullPointerException from a missing advertising or a
 * NumberFormatException, is wrapped in XmlParseException.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import com.galnovan.boxassistant.tv.advertising.exceptions.XmlParseException;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 广告素材实体信息
 * 
 * <material> <mtype>1</mtype> <param><![CDATA[]]></param> <showparam> <param1>
 * 开始时间 </param1> <param2> 结束时间 </param2> </showparam> </material>
 * 
 */
public class RawMaterial implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * advertising
	 */
	protected RawAdvertising advertising;
	/**
	 * 素材类型
	 */
	private int type;
	/**
	 * 参数信息
	 */
	private String param;
	/**
	 * 当前广告播放参数
	 */
	private int currentShowParamIndex = -1;
	/**
	 * 当前素材播放参数
	 */
	protected ArrayList<RawShowParam> showParams = new ArrayList<RawShowParam>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public RawAdvertising getAdvertising() {
		return advertising;
	}

	public ArrayList<RawShowParam> getShowParams() {
		return showParams;
	}

	public void setShowParams(ArrayList<RawShowParam> showParams) {
		this.showParams = showParams;
	}

	public void setAdvertising(RawAdvertising advertising) {
		this.advertising = advertising;
	}

	/**
	 * @return the param
	 */
	public String getParam() {
		return param;
	}

	/**
	 * @param param
	 *            the param to set
	 */
	public void setParam(String param) {
		this.param = param;
	}

	public int getCurrentShowParamIndex() {
		return currentShowParamIndex;
	}

	public void setCurrentShowParamIndex(int currentShowParamIndex) {
		this.currentShowParamIndex = currentShowParamIndex;
	}

	protected void fillInfos(XmlPullParser parser) throws XmlParseException {
		try {
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("mtype")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String typeStr = parser.getText();
							type = Integer.parseInt(typeStr);
						}
					} else if (name.equals("param")) {
						if (XmlPullParseUtil.isCDATATokenValid(parser)) {
							param = parser.getText();
						}
					} else if (name.equals("showparam")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							RawShowParam showParam = new RawShowParam();
							// The type decides how RawShowParam reads param1, so it must be copied
							// before fillInfos runs.
							showParam.type = advertising.getShowType();
							showParam.fillInfos(parser);
							showParams.add(showParam);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("material")) {
						// Sorting happens only once every showparam has been read, so the list
						// order is final when this returns.
						if (advertising.getShowType() == ShowType.REPEAT_PLAY) {
							Collections.sort(showParams,
									new RawShowParamComparator());
						}
						return;
					}
					break;
				}
			}
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e);
		} catch (IOException e) {
			throw new XmlParseException(e);
		} catch (Exception e) {
			throw new XmlParseException(e);
		}
	}
}
