/*
 * Read-only view of one programme-guide event: identifiers, names, short description, timing and
 * age limit, serializable as an object.
 */
package com.galnovan.boxassistant.tv.live.epg;

import java.io.Serializable;

/**
 * As filled by NetEpgManager, start and end are epoch milliseconds and duration is in seconds.
 */
public interface EpgEvent extends Serializable{
	/**
	 * 获取事件ID
	 * */
	public int getEventId();
	/**
	 * 获取流ID
	 * */
	public int getTsId() ;
	
	/**
	 * 获取服务ID
	 * */
	public int getServiceId() ;
	
	/**
	 * 获取中文名字
	 * */
	public String getName_zh() ;
	/**
	 * 获取短描述
	 * */
	public String getShortDescriptor() ;
	/**
	 * 获取开始时间
	 * */
	public long getStartTime() ;
	/**
	 * 获取事件结束时间
	 * */
	public long getEndTime() ;
	/**
	 * 获取时长
	 * */
	public long getDuration() ;
	/**
	 * 获取英文名字
	 * */
	public String getName_en() ;
	
	/**
	 * 获取年龄限制
	 * */
	public int getAge() ;

	
}
