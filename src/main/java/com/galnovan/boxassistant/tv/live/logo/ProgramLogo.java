package com.galnovan.boxassistant.tv.live.logo;

/**
 * One entry of the logo config (logo_<area>.xml): the channel it belongs to and the image file
 * name inside the logo folder.
 */
public class ProgramLogo {
	private int tsId;
	private int serviceId;
	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
