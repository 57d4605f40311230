/*
 * Reads the device's shared audio index through the system ContentResolver and turns matching rows
 * into MusicModel objects. getMusicSize and getAllMusics run the same filtered query, limited to
 * six MIME types and sorted newest-modified first, so the count and the list agree for the same
 * index state. getAllMusics calls getAlbumPath once per row, which runs a second query against the
 * albums table to fill in each model's album art. Each cursor is closed before its method returns,
 * and a null cursor gives 0 or an empty list.
 */
package com.galnovan.boxassistant.tv.mediashare.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galnovan.boxassistant.tv.mediashare.model.MusicModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取系统音频数据库信息
 */
public class AudioDBManager {
	/**
	 * The six placeholders are bound in order from ACCEPTABLE_AUDIO_TYPES, so the two must keep
	 * the same count. Display names containing '#' or a literal '%' are excluded; for example
	 * "50%.mp3" matches '%/%%' because ESCAPE '/' makes "/%" stand for the percent sign itself.
	 */
	private static final String WHERE_CLAUSE = "("
			+ "mime_type"
			+ " in (?, ?, ?, ?,?, ?) "
			+ " and "
			+ "_display_name"
			+ " not like '%#%' "
			+ " and "
			+ "_display_name"
			+ " not like '%/%%' ESCAPE '/')";

	private static final String[] ACCEPTABLE_AUDIO_TYPES = new String[] {
			"audio/mpeg","audio/quicktime","audio/x-ms-wma","audio/x-wav","audio/amr","audio/midi" };

	private static final String ORDER_BY = "date_modified" + " DESC";

    /**
     * 获取专辑图片的路径
     */
	private String getAlbumPath(ContentResolver cr, String album_key) {
        // Returns the album_art value of the first album row whose album_key matches, or null when
        // the query gives no cursor or no row.
        String path = null;
        Cursor c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] { "album_art", },
                "album_key" + "=?",
                new String[] { album_key },
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }
	
    /**
     * Counts the rows that pass the same filter getAllMusics uses, and returns 0 if the resolver
     * gives no cursor.
     */
    public int getMusicSize(Context context){
   	   
   	   ContentResolver resolver = context.getContentResolver();
       Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                                   WHERE_CLAUSE, ACCEPTABLE_AUDIO_TYPES, ORDER_BY);
       if (cur == null) {
           return 0;
       }
       int audioSize = cur.getCount();
       cur.close();
       return audioSize;
   }

   public List<MusicModel> getAllMusics(Context context) {

      String artist;
       List<MusicModel> list = new ArrayList<MusicModel>();
       ContentResolver resolver = context.getContentResolver();

       Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                                   WHERE_CLAUSE, ACCEPTABLE_AUDIO_TYPES, ORDER_BY);

        if(cur != null) {
            while(cur.moveToNext()) {
            	MusicModel audio = new MusicModel();

            	// Columns are read partly by name and partly by fixed position in the full column
            	// list that a null projection returns.
            	audio.musId = cur.getInt(cur.getColumnIndex("_id"));

            	audio.musPath = cur.getString(1);

            	audio.musName = cur.getString(2);
                
            	audio.musSize = cur.getInt(3);

            	audio.musType = cur.getString(4);

            	audio.musAddDate = cur.getLong(5);

            	audio.musModifiedDate = cur.getLong(6);

            	audio.musTitle = cur.getString(cur.getColumnIndex("title"));

                audio.musTitleKey = cur.getString(8);

            	audio.duration = cur.getLong(cur.getColumnIndex("duration"));

            	audio.artistId = cur.getInt(10);
            	
            	// The artist value fills both composer here and artists below.
            	artist = cur.getString(cur.getColumnIndex("artist"));
            	audio.composer = artist;

            	audio.albumId = cur.getInt(cur.getColumnIndex("album_id"));
            	
            	audio.track = cur.getInt(13);

                audio.year = cur.getInt(14);

            	audio.isRingtone = cur.getInt(15);
            	
            	audio.isMusic = cur.getInt(16);
            	
            	audio.isAlarm = cur.getInt(17);
            	
            	audio.isNotification = cur.getInt(18);
            	
            	audio.isPodcast = cur.getInt(19);
            	
            	audio.bookMark = cur.getInt(20);
            	
            	audio.album = cur.getString(cur.getColumnIndex("album"));
            	
            	audio.artists = cur.getString(cur.getColumnIndex("artist"));
            	
            	// Each track triggers its own album query, so listing costs one extra query per
            	// row.
            	audio.setAlbumPath(getAlbumPath(resolver,cur.getString(cur.getColumnIndex("album_key"))));
            	list.add(audio);
            }
            cur.close();
        }
        return list;
    }   
}
