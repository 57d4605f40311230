/*
 * Lists images from the device's shared image index through the system ContentResolver, keeping
 * four MIME types and dropping paths that match the excluded patterns. getImageSize and
 * getAllImages send the same projection, filter and newest-modified-first order, so the count
 * matches the list length for the same index state. getAllImages copies the eighteen projected
 * columns of each row into an ImageModel by position. A null cursor gives 0 or an empty list, and
 * each cursor is closed after use.
 */
package com.galnovan.boxassistant.tv.mediashare.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取系统图片数据库信息
 */
public class ImageDBManager {
    /**
     * There are eight placeholders: four MIME types, then one pattern for each path test. Display
     * names with '#' or a literal '%' are dropped, because ESCAPE '/' makes "/%" match the percent
     * sign itself.
     */
    private static final String WHERE_CLAUSE = "("
            + "mime_type"
            + " in (?, ?, ?, ?)"
            + " and "
            + "_data"
            + " not like ? and _data not like ? and _data not like ? and _data not like ?"
            + " and "
            + "_display_name"
            + " not like '%#%'"
            + " and "
            + "_display_name"
            + " not like '%/%%' ESCAPE '/')";

    /**
     * The last four entries are the path patterns; a path that matches any of them is excluded.
     */
    private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[] {
        "image/jpeg","image/png","image/gif","image/x-ms-bmp","%download/ads%","%cache%","%temp%","%umeng%" };

    /**
     * Sorts by modification time, most recent first, in both queries.
     */
    private static final String ORDER_BY = "date_modified" + " DESC";

    /**
     * Only the row count is used here, so the long projection serves just to match getAllImages;
     * the method returns 0 when no cursor comes back.
     */
    public int getImageSize(Context context){
   	   
   	   ContentResolver resolver = context.getContentResolver();
       Cursor cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
       		new String[] {
    		"_id",//0
       		"_data",//1
       		"_size",//2
       		"_display_name",//3
       		"mime_type",//4
       		"title",//5
       		"date_added",//6
       		"date_modified",//7
       		"description",
       		"picasa_id",
       		"isprivate",
       		"latitude",
       		"longitude",
       		"datetaken",
       		"orientation",
       		"mini_thumb_magic",
       		"bucket_id",
       		"bucket_display_name"}, WHERE_CLAUSE, ACCEPTABLE_IMAGE_TYPES, ORDER_BY);
       if (cur == null) {
           return 0;
       }
       int imageSize = cur.getCount();
       cur.close();
       return imageSize;
   }

    /**
     * Static, unlike getImageSize, so it can be called without an instance.
     */
    public static List<ImageModel> getAllImages(Context context) {

        List<ImageModel> list = new ArrayList<ImageModel>();
        ContentResolver resolver = context.getContentResolver();

        Cursor cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        		new String[] {
        		"_id",//0
        		"_data",//1
        		"_size",//2
        		"_display_name",//3
        		"mime_type",//4
        		"title",//5
        		"date_added",//6
        		"date_modified",//7
        		"description",
        		"picasa_id",
        		"isprivate",
        		"latitude",
        		"longitude",
        		"datetaken",
        		"orientation",
        		"mini_thumb_magic",
        		"bucket_id",
        		"bucket_display_name"}, WHERE_CLAUSE, ACCEPTABLE_IMAGE_TYPES, ORDER_BY);


        // Each row becomes one ImageModel, added in date_modified-descending order.
        if(cur!=null) {
            while(cur.moveToNext()) {
            	ImageModel picInfo = new ImageModel();
            	// These indexes follow the projection's order exactly, so adding or reordering a
            	// projected column means updating these positions too.
            	picInfo.setImgId(cur.getInt(0));//Id
            	picInfo.setImgPath(cur.getString(1));//Path
            	picInfo.setImgSize(cur.getInt(2));//Size
            	picInfo.setImgName(cur.getString(3));//Name
                picInfo.setImgType(cur.getString(4));//Type
                picInfo.setImgTitle(cur.getString(5));//Title
                // date_added is read as an int here, while date_modified is read as a long.
                picInfo.setImgAddDate(cur.getInt(6));
                // Looked up by name, this resolves to the same index 7 as the projection's eighth
                // entry.
                picInfo.setImgModifyDate(cur.getLong(cur.getColumnIndex("date_modified")));
                picInfo.setDescription(cur.getString(8));
                picInfo.setPicasaId(cur.getString(9));
                picInfo.setIsPrivate(cur.getInt(10));
                picInfo.setLatitude(cur.getInt(11));
                picInfo.setLongitude(cur.getInt(12));
                picInfo.setDatetaken(cur.getInt(13));
                picInfo.setOrientation(cur.getInt(14));
                picInfo.setMiniThumb(cur.getInt(15));
                picInfo.setBucketId(cur.getString(16));
                picInfo.setBucketDisplayName(cur.getString(17));

                list.add(picInfo);
            }
            cur.close();
        }
        return list;
    }
}
