/*
 * Mutable data holder implementing EpgEvent, filled field by field by NetEpgManager's JSON parser.
 * End time is stored on its own and not derived from start and duration; the parser sets it to
 * start plus duration seconds, in milliseconds.
 */
package com.galnovan.boxassistant.tv.live.epg;

public class NetEvent implements EpgEvent {
	private int eventId;
	private int tsId;
	private int serviceId;
	private String name_zh;
	private String shortDescriptor;
	/**
	 * Epoch milliseconds; NetEventComparator, and so the TreeSet cache, order events by this
	 * value.
	 */
	private long startTime;
	/**
	 * Seconds, as read from the reply.
	 */
	private long duration;
	/**
	 * Epoch milliseconds; deleteAllStaleEvents drops events once this is before now.
	 */
	private long endTime ;
	private String name_en;
	private int age;
	/**
	 * Read from the reply but not part of EpgEvent, so only code holding a NetEvent sees it.
	 */
	private int referenceServiceID;
	@Override
	public int getEventId() {
		return eventId;
	}
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}
	@Override
	public int getTsId() {
		return tsId;
	}
	public void setTsId(int tsId) {
		this.tsId = tsId;
	}
	@Override
	public int getServiceId() {
		return serviceId;
	}
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	@Override
	public String getName_zh() {
		return name_zh;
	}
	public void setName_zh(String name_zh) {
		this.name_zh = name_zh;
	}
	@Override
	public String getShortDescriptor() {
		return shortDescriptor;
	}
	public void setShortDescriptor(String shortDescriptor) {
		this.shortDescriptor = shortDescriptor;
	}
	@Override
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	@Override
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	@Override
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	
	@Override
	public String getName_en() {
		return name_en;
	}
	public void setName_en(String name_en){
		this.name_en = name_en ;
	}
	public int getReferenceServiceID() {
		return referenceServiceID;
	}
	public void setReferenceServiceID(int referenceServiceID) {
		this.referenceServiceID = referenceServiceID;
	}
	
	@Override
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

}
