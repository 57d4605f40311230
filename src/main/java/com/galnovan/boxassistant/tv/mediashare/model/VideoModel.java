/*
 * Holds one video's columns as private fields with a setter for each. Getters exist only for id,
 * path, type, title, width and height, and these are the values other classes read: VideoAdapter
 * uses the id as its item id, the path for thumbnails and the title as the caption.
 */
package com.galnovan.boxassistant.tv.mediashare.model;

/**
 * One MediaStore video row, filled by VideoDBManager and FileFlyVideoPlayActivity. Width and
 * height are already swapped for rotated videos.
 */
public class VideoModel {
	/**
	 * VideoAdapter.getItemId returns this value, so grid item ids follow the stored id rather than
	 * the list position.
	 */
	private int videoId;
	/**
	 * VideoAdapter hands this path to VedioManager to load the cell's thumbnail.
	 */
	private String videoPath;
	private String videoName;
	private int videoSize;
	private String videoType;
	private long videoAddDate;
	private long videoModifiedDate;
	/**
	 * Shown as the single-line caption under each thumbnail in VideoAdapter.
	 */
	private String videoTitle;
	private long duration;
	private String artist;
	private String album;
	private String resolution;
	private String description;
	private int isPrivate;
	private String tags;
	private String category;
	private String language;
	private String miniThumbData;
	private int latitude;
	private int longitude;
	private long datetaken;
	private int miniThumbMagic;
	private String bucketId;
	private String bucketDisplayName;
	private int bookMark;
	/**
	 * Holds the display-oriented width. A 1920×1080 file rotated by 90 degrees arrives here as
	 * width 1080 and height 1920, so callers can size views without checking rotation.
	 */
	private int width;
	private int height;

	public int getVideoId() { return videoId; }
	public String getVideoPath() { return videoPath; }
	public String getVideoType() { return videoType; }
	public String getVideoTitle() { return videoTitle; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public void setVideoId(int videoId) { this.videoId = videoId; }
	public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
	public void setVideoName(String videoName) { this.videoName = videoName; }
	public void setVideoSize(int videoSize) { this.videoSize = videoSize; }
	public void setVideoType(String videoType) { this.videoType = videoType; }
	public void setVideoAddDate(long videoAddDate) { this.videoAddDate = videoAddDate; }
	public void setVideoModifiedDate(long videoModifiedDate) { this.videoModifiedDate = videoModifiedDate; }
	public void setVideoTitle(String videoTitle) { this.videoTitle = videoTitle; }
	public void setDuration(long duration) { this.duration = duration; }
	public void setArtist(String artist) { this.artist = artist; }
	public void setAlbum(String album) { this.album = album; }
	public void setResolution(String resolution) { this.resolution = resolution; }
	public void setDescription(String description) { this.description = description; }
	public void setIsPrivate(int isPrivate) { this.isPrivate = isPrivate; }
	public void setTags(String tags) { this.tags = tags; }
	public void setCategory(String category) { this.category = category; }
	public void setLanguage(String language) { this.language = language; }
	public void setMiniThumbData(String miniThumbData) { this.miniThumbData = miniThumbData; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public void setDatetaken(long datetaken) { this.datetaken = datetaken; }
	public void setMiniThumbMagic(int miniThumbMagic) { this.miniThumbMagic = miniThumbMagic; }
	public void setBucketId(String bucketId) { this.bucketId = bucketId; }
	public void setBucketDisplayName(String bucketDisplayName) { this.bucketDisplayName = bucketDisplayName; }
	public void setBookMark(int bookMark) { this.bookMark = bookMark; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
}
