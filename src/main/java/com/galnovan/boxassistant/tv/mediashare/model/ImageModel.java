/*
 * Holds one image's MediaStore columns as private fields with a setter for each. Only path, type,
 * title and add date have getters, so those four are the only values this class hands back out.
 */
package com.galnovan.boxassistant.tv.mediashare.model;

/**
 * One MediaStore image row, filled by ImageDBManager. Dates are in seconds.
 */
public class ImageModel {
	private int imgId;
	private String imgPath;
	private int imgSize;
	private String imgName;
	private String imgType;
	private String imgTitle;
	/**
	 * Seconds since the epoch; ImageAdapter multiplies by 1000 before building a Date for the
	 * header text.
	 */
	private long imgAddDate;
	private long imgModifyDate;
	private String description;
	private String picasaId;
	private int isPrivate;
	private int latitude;
	private int longitude;
	private long datetaken;
	private int orientation;
	private int miniThumb;
	private String bucketId;
	private String bucketDisplayName;

	public String getImgPath() { return imgPath; }
	public String getImgType() { return imgType; }
	public String getImgTitle() { return imgTitle; }
	public long getImgAddDate() { return imgAddDate; }

	public void setImgId(int imgId) { this.imgId = imgId; }
	public void setImgPath(String imgPath) { this.imgPath = imgPath; }
	public void setImgSize(int imgSize) { this.imgSize = imgSize; }
	public void setImgName(String imgName) { this.imgName = imgName; }
	public void setImgType(String imgType) { this.imgType = imgType; }
	public void setImgTitle(String imgTitle) { this.imgTitle = imgTitle; }
	public void setImgAddDate(long imgAddDate) { this.imgAddDate = imgAddDate; }
	public void setImgModifyDate(long imgModifyDate) { this.imgModifyDate = imgModifyDate; }
	public void setDescription(String description) { this.description = description; }
	public void setPicasaId(String picasaId) { this.picasaId = picasaId; }
	public void setIsPrivate(int isPrivate) { this.isPrivate = isPrivate; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public void setDatetaken(long datetaken) { this.datetaken = datetaken; }
	public void setOrientation(int orientation) { this.orientation = orientation; }
	public void setMiniThumb(int miniThumb) { this.miniThumb = miniThumb; }
	public void setBucketId(String bucketId) { this.bucketId = bucketId; }
	public void setBucketDisplayName(String bucketDisplayName) { this.bucketDisplayName = bucketDisplayName; }
}
