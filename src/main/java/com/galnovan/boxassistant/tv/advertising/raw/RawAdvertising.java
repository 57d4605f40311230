/*
 * Builds one advertising entry from an <ad> element read by an XmlPullParser. fillInfos moves
 * forward event by event. Simple tags set id, showtype, spaceid and the param CDATA. For
 * scheduler, material and channel it hands the parser to a new child, which consumes events up to
 * its own end tag and then returns control here; each child is appended in document order. A
 * material's back-reference is set before it parses because it reads this entry's show type, so
 * <showtype> must come before <material> in the XML for it to take effect.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import com.galnovan.boxassistant.tv.advertising.exceptions.XmlParseException;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 广告实体类
 * 
 * <ad> <id>C704B9742CBF47BAAE6D201EEB60C711</id> <showtype>1</showtype> <!--
 * 播放类型 1 轮播 2 定时播放--> <spaceid>0</spaceid> <!-- 广告位ID --> <param
 * ><![CDATA[{"displayTimes":1,"x":0,"y":700,"rate":5,"backgroundcolor":"#B3000000","height":"50","width":"1920","type":1}]]
 * ></param > <scheduler>...</scheduler> <material>...</material> <channel>...
 * </channel> <returnparam
 * ><![CDATA[{"smallstatus":0,"smalldelay":10,"bigstatus":0,"bigdelay":180}]]
 * ></returnparam> </ad>
 * 
 */
public class RawAdvertising implements Serializable {

	/**
	 * isExpired is transient and reads false after deserialization; currentIndex is -1 until it is
	 * set.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 广告ID
	 */
	private int id;
	/**
	 * 播放类型
	 */
	private int showType;
	/**
	 * 广告位id
	 */
	private int spaceId;
	/**
	 * 广告参数
	 */
	private String spaceParam;
	
	/**
	 * 判断广告是否到期
	 */
	private transient boolean isExpired;
	private int currentIndex = -1;

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	/**
	 * 播放方案权重集合
	 */
	private ArrayList<RawSchedule> schedules = new ArrayList<RawSchedule>();
	/**
	 * 素材列表
	 */
	private ArrayList<RawMaterial> materials = new ArrayList<RawMaterial>();
	/**
	 * 适用频道
	 */
	private ArrayList<RawChannel> channels = new ArrayList<RawChannel>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public int getSpaceId() {
		return spaceId;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void setSpaceId(int spaceId) {
		this.spaceId = spaceId;
	}

	public String getSpaceParam() {
		return spaceParam;
	}
	
	public void setSpaceParam(String spaceParam) {
		this.spaceParam = spaceParam;
	}

	public ArrayList<RawSchedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(ArrayList<RawSchedule> schedules) {
		this.schedules = schedules;
	}

	public ArrayList<RawMaterial> getMaterials() {
		return materials;
	}

	public void setMaterials(ArrayList<RawMaterial> materials) {
		this.materials = materials;
	}

	public ArrayList<RawChannel> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<RawChannel> channels) {
		this.channels = channels;
	}

	public void fillInfos(XmlPullParser parser) throws XmlParseException {
		try {
			// The event the parser is on at entry is never handled, because next() is called
			// before the switch.
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// 处理广告ID
					if (name.equals("id")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String idStr = parser.getText();
							// A non-numeric id, showtype or spaceid throws NumberFormatException.
							// That is not one of the caught types, so it passes out unwrapped.
							id = Integer.parseInt(idStr);
						}
					}
					// 处理播放类型
					else if (name.equals("showtype")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String showtypeStr = parser.getText();
							showType = Integer.parseInt(showtypeStr);
						}
					}
					// 处理广告位ID
					else if (name.equals("spaceid")) {
						if (XmlPullParseUtil.isTextTokenValid(parser)) {
							String spaceIdStr = parser.getText();
							spaceId = Integer.parseInt(spaceIdStr);
						}
					}
					// 处理广告参数
					else if (name.equals("param")) {
						if (XmlPullParseUtil.isCDATATokenValid(parser)) {
							spaceParam = parser.getText();
							
						}
					}
					// 处理播放方案
					else if (name.equals("scheduler")) {
						RawSchedule sche = new RawSchedule();
						sche.fillInfos(parser);
						schedules.add(sche);

					}
					// 处理素材
					else if (name.equals("material")) {
						RawMaterial material = new RawMaterial();
						// Set before fillInfos because RawMaterial reads advertising.getShowType()
						// while it parses.
						material.advertising = this;
						material.fillInfos(parser);
						materials.add(material);

					}
					// 处理频道
					else if (name.equals("channel")) {
						RawChannel channel = new RawChannel();
						channel.fillInfos(parser);
						channels.add(channel);

					}
					break;
				case XmlPullParser.END_TAG:
					// Stops at the first end tag whose name ends in "ad", such as </ad>, leaving
					// the parser positioned just after this entry.
					if (parser.getName().endsWith("ad")) {
						return;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				}
			}
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e);
		} catch (IOException e) {
			throw new XmlParseException(e);
		}
	}
}
