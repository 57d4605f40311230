/*
 * Stand-in for the platform's media provider (authority "media", not part of the app): one SQLite
 * table per MediaStore collection the phone reads (external images, audio, video, audio albums), with
 * the columns in the provider's own order, since the app reads some columns by index. Tests insert
 * rows through the ContentResolver; like the platform, an audio insert fills the sort keys and its
 * album row. Album art has no file, so openFile refuses.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String[][] TABLES = {
        {"images", "_data,_size,_display_name,mime_type,title,date_added,date_modified,description,picasa_id,"
                + "isprivate,latitude,longitude,datetaken,orientation,mini_thumb_magic,bucket_id,bucket_display_name"},
        {"audio", "_data,_display_name,_size,mime_type,date_added,date_modified,title,title_key,duration,artist_id,"
                + "composer,album_id,track,year,is_ringtone,is_music,is_alarm,is_notification,is_podcast,bookmark,"
                + "artist,artist_key,album,album_key"},
        {"video", "_data,_display_name,_size,mime_type,date_added,date_modified,title,duration,artist,album,"
                + "resolution,description,isprivate,tags,category,language,mini_thumb_data,latitude,longitude,"
                + "datetaken,mini_thumb_magic,bucket_id,bucket_display_name,bookmark,orientation"},
        {"albums", "album,album_key,album_art"}};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory only, so rows last only as long as this provider object,
        // whereas the platform's media store keeps them.
        db = SQLiteDatabase.create(null);
        for (String[] t : TABLES) {
            db.execSQL("CREATE TABLE " + t[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + t[1] + ")");
        }
        return true;
    }

    /** external/images/media, external/audio/media, external/video/media, external/audio/albums. */
    private static String table(Uri uri) {
        String path = uri.getPath();
        for (String t : new String[] {"images", "audio", "video"}) {
            if (path.startsWith("/external/" + t + "/media")) {
                return t;
            }
        }
        return path.startsWith("/external/audio/albums") ? "albums" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Since table matches by prefix only, an item URI such as external/images/media/5 selects
        // the whole table, so query, update and delete ignore the row id that the platform
        // applies.
        String table = table(uri);
        if (table == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        return qb.query(db, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("audio".equals(table(uri))) {
            for (String k : new String[] {"artist", "album"}) {
                if (values.getAsString(k) == null) {
                    values.put(k, MediaStore.UNKNOWN_STRING);
                }
            }
            String albumKey = MediaStore.Audio.keyFor(values.getAsString("album"));
            values.put("title_key", MediaStore.Audio.keyFor(values.getAsString("title")));
            values.put("artist_key", MediaStore.Audio.keyFor(values.getAsString("artist")));
            values.put("album_key", albumKey);
            Cursor c = db.query("albums", new String[] {"_id"}, "album_key=?", new String[] {albumKey}, null, null, null);
            ContentValues album = new ContentValues();
            album.put("album", values.getAsString("album"));
            album.put("album_key", albumKey);
            values.put("album_id", c.moveToFirst() ? c.getLong(0) : db.insert("albums", null, album));
            c.close();
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the platform reports a MIME type for its media URIs.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("no album art: " + uri);
    }
}
