/*
 * Carries one audio track's columns, mostly in public fields that callers assign directly. Getters
 * cover id, path, name, type, title, artists and album id; albumPath is private with only a
 * setter.
 */
package com.galnovan.boxassistant.tv.mediashare.model;

/**
 * One MediaStore audio row. AudioDBManager and MusicPlayerActivity fill the public fields directly.
 */
public class MusicModel {
	public int musId;
	public String musPath;
	public String musName;
	public int musSize;
	public String musType;
	public long musAddDate;
	public long musModifiedDate;
	public String musTitle;
	public String musTitleKey;
	public long duration;
	public int artistId;
	public String composer;
	public int albumId;
	public int track;
	public int year;
	public int isRingtone;
	public int isMusic;
	public int isAlarm;
	public int isNotification;
	public int isPodcast;
	public int bookMark;
	public String album;
	public String artists;
	private String albumPath;

	public int getMusId() { return musId; }
	public String getMusPath() { return musPath; }
	public String getMusName() { return musName; }
	public String getMusType() { return musType; }
	public String getMusTitle() { return musTitle; }
	public String getArtists() { return artists; }
	public int getAlbumId() { return albumId; }

	public void setAlbumPath(String albumPath) { this.albumPath = albumPath; }
}
