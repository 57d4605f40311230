/*
 * Lists videos from the device's shared video index through the system ContentResolver, keeping
 * only MP4 and 3GPP MIME types. getVideoSize and getAllVideos share one filter and a
 * newest-modified-first order, so the count tracks the list. getAllVideos fills a VideoModel from
 * fixed column positions, then derives width and height from the resolution string, swapping them
 * when the orientation is a quarter turn. A null cursor gives 0 or an empty list.
 */
package com.galnovan.boxassistant.tv.mediashare.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.tv.mediashare.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取系统视频数据库信息
 */
public class VideoDBManager {
	/**
	 * There are two placeholders, bound from ACCEPTABLE_VIDEO_TYPES; names with '#' or a literal
	 * '%' are excluded, since ESCAPE '/' turns "/%" into a literal percent sign.
	 */
	private static final String WHERE_CLAUSE = "("
			+ "mime_type"
			+ " in (?,?)"
			+ " and "
			+ "_display_name"
			+ " not like '%#%'"
			+ " and "
			+ "_display_name"
			+ " not like '%/%%' ESCAPE '/')";

	private static final String[] ACCEPTABLE_VIDEO_TYPES = new String[] {
			"video/mp4", "video/3gpp" };

	private static final String ORDER_BY = "date_modified" + " DESC";

	/**
	 * Returns the number of rows that pass the filter, or 0 when no cursor comes back.
	 */
	public int getVideoSize(Context context) {

		ContentResolver resolver = context.getContentResolver();
		// an empty projection returns all columns
		Cursor cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
		}, WHERE_CLAUSE, ACCEPTABLE_VIDEO_TYPES, ORDER_BY);
		int videoSize = 0;
		if (cur != null) {
			videoSize = cur.getCount();
			cur.close();
		}
		return videoSize;
	}

	public List<VideoModel> getAllVideos(Context context) {

		List<VideoModel> list = new ArrayList<VideoModel>();
		ContentResolver resolver = context.getContentResolver();

		Cursor cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {

		}, WHERE_CLAUSE, ACCEPTABLE_VIDEO_TYPES, ORDER_BY);

		if (cur != null) {
			while (cur.moveToNext()) {
				VideoModel video = new VideoModel();
				// Positions 0 to 24 refer to the provider's full column list, since the projection
				// names no columns.
				video.setVideoId(cur.getInt(0));// Id
				video.setVideoPath(cur.getString(1));// Path
				video.setVideoName(cur.getString(2));// Display Name
				video.setVideoSize(cur.getInt(3));// Size
				video.setVideoType(cur.getString(4));// Type
				video.setVideoAddDate(cur.getInt(5));// Add Date
				video.setVideoModifiedDate(cur.getInt(6));// Modify Date
				video.setVideoTitle(cur.getString(7));// Title
				video.setDuration(cur.getInt(8));// Duration
				video.setArtist(cur.getString(9));// Artist
				video.setAlbum(cur.getString(10));// Album
				video.setResolution(cur.getString(11));// Resolution
				video.setDescription(cur.getString(12));// Description
				video.setIsPrivate(cur.getInt(13));// isPrivate
				video.setTags(cur.getString(14));// Tags
				video.setCategory(cur.getString(15));// Category
				video.setLanguage(cur.getString(16));// Language
				video.setMiniThumbData(cur.getString(17));// Mini Thumb Data
				video.setLatitude(cur.getInt(18));// Latitude
				video.setLongitude(cur.getInt(19));// Longitude
				video.setDatetaken(cur.getInt(20));// Date Taken
				video.setMiniThumbMagic(cur.getInt(21));// Mini Thumb Magic
				video.setBucketId(cur.getString(22));// bucket Id
				video.setBucketDisplayName(cur.getString(23));// bucket displayName
				video.setBookMark(cur.getInt(24));
				// Orientation stays 0 if the cursor has no such column, which keeps width and
				// height in their stored order.
				int nOritation = 0;
				if (-1 != cur.getColumnIndex( "orientation" )) {
					nOritation = cur.getInt(cur.getColumnIndex("orientation"));
					ALog.i("VideoDBmanager","orientation=--------" + nOritation);
				}
				ALog.i("xxy","orientation=--------" + nOritation);
				if (-1 != cur.getColumnIndex("resolution" )) {
					String strRes = cur.getString(cur.getColumnIndex("resolution"));
					ALog.i("xxy","resolution=--------" + strRes);
					if(strRes != null)
					{
						// For "1920x1080" with orientation 90, 90 % 180 is 90, so width becomes
						// 1080 and height 1920; with 0 or 180 they stay 1920 and 1080. A string
						// that doesn't split into exactly two parts leaves width and height unset,
						// and a non-numeric part makes parseInt throw out of getAllVideos.
						String[] subStr = strRes.split("x");
						if( subStr.length == 2)
						{
							// swap width and height for quarter-turn rotated videos
							if( nOritation % 180 == 0 )
							{
								video.setWidth( Integer.parseInt( subStr[0] ) );
								video.setHeight( Integer.parseInt( subStr[1] ) );
								ALog.i("xxy","resolutions[0]" + subStr[0]);
							}
							else
							{
								video.setWidth( Integer.parseInt( subStr[1] ) );
								video.setHeight( Integer.parseInt( subStr[0] ) );
								ALog.i("xxy","resolutions[0]" + subStr[0]);
							}
						}
					}
				}
				list.add(video);
			}
			cur.close();
		}
		return list;
	}
}
