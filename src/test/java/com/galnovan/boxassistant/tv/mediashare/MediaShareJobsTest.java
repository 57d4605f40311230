package com.galnovan.boxassistant.tv.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.media.MediaPlayer;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovan.boxassistant.tv.BoxSession;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.mediashare.image.ImageListActivity;
import com.galnovan.boxassistant.tv.mediashare.image.ImageViewActivity;
import com.galnovan.boxassistant.tv.mediashare.music.MusicListActivity;
import com.galnovan.boxassistant.tv.mediashare.video.FileFlyVideoPlayActivity;
import com.galnovan.boxassistant.tv.mediashare.video.VideoListActivity;
import com.galnovan.boxassistant.tv.mediashare.music.MusicPlayerActivity;
import com.galnovan.boxassistant.tv.mediashare.views.StickyGridHeadersSimpleAdapterWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import stubs.StandIns;
import stubs.box.MediaShareModule;
import stubs.box.StandInBox;
import stubs.media.MediaStoreProvider;

/** Media share against the stand-in box, with media files put into the stand-in MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class MediaShareJobsTest {
    /**
     * DAY2 is 172800 s (two days) after DAY1. Both are epoch seconds, the unit date_added holds,
     * so photos from the two days fall under separate day headers.
     */
    private static final long DAY1 = 1700049600L; // 2023-11-15 12:00 UTC
    private static final long DAY2 = 1700222400L; // 2023-11-17 12:00 UTC
    /**
     * Fresh for each test. The tests read the media-share module's fetched, url and playing state
     * to see what the box did.
     */
    private StandIns standIns;
    private MediaShareModule box;
    private Application app;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        box = MediaShareModule.on(standIns.box);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        BoxInfo b = BoxSession.lanBox(standIns);
        b.boxShortNum = "12345678910";
        ConnectionManager.getInstance().connect(b);
        // connect returns before the link is up. Waiting for a target keeps tests from throwing to
        // a box not yet reached.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getInstance().getTarget() != null;
            }
        });
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().disconnect();
        standIns.stop();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (at most 5 s). */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // A last check after the loop turns a timeout into a test failure.
        assertTrue("timed out", done.call());
    }

    /** Writes a file and enters it into the MediaStore collection; returns its path. */
    File media(Uri collection, String name, String mime, byte[] data, long added, String... more) throws Exception {
        // Files go in the app's files folder. A name with a path part, such as ../cache/d.jpg,
        // lands in a sibling folder.
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", name);
        v.put("_size", data.length);
        v.put("mime_type", mime);
        // The title is the name up to its first dot, so "a b.jpg" gives "a b". A name with no dot
        // makes substring throw.
        v.put("title", name.substring(0, name.indexOf('.')));
        v.put("date_added", added);
        v.put("date_modified", added);
        // Extra columns come as key, value pairs and are put after the defaults, so a "title" pair
        // replaces the derived title.
        for (int i = 0; i < more.length; i += 2) {
            v.put(more[i], more[i + 1]);
        }
        app.getContentResolver().insert(collection, v);
        return f;
    }

    /** A mono 8 kHz 8-bit WAV of the given length in ms. */
    static byte[] wav(int ms) {
        // At 8 kHz with one byte per sample there are 8 bytes per ms, so wav(2000) holds 16000
        // data bytes after the 44-byte header.
        int n = ms * 8;
        byte[] b = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
        // Standard PCM fields: fmt size 16, format 1, one channel, sample rate and byte rate 8000
        // (0x1f40, little endian), block align 1, and 8 bits per sample.
        b[16] = 16; b[20] = 1; b[22] = 1; b[24] = 0x40; b[25] = 0x1f; b[28] = 0x40; b[29] = 0x1f; b[32] = 1; b[34] = 8;
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        return b;
    }

    /** Long-presses the list cell at position and drags it up, towards the TV. */
    static void throwCell(AbsListView list, int position) {
        // Turns the adapter position into a child index, so the cell must be on screen.
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time lets the long press fire before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The move and the lift go 150 px and then 300 px up, giving the upward throw.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y - 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    /** Starts the activity an intent names, as Android (or a tab host) would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // The class named in the intent's component picks the activity to build. The cast is
        // unchecked, so asking for the wrong type fails at the caller's assignment.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The grid or list a media tab shows. */
    static AbsListView list(Activity tab) {
        View v = tab.findViewById(R.id.music_list);
        // The music tab has a music_list; for the other tabs, the first child of image_grid_liner
        // is taken.
        return (AbsListView) (v != null ? v : ((android.view.ViewGroup) tab.findViewById(R.id.image_grid_liner)).getChildAt(0));
    }

    @Test
    public void browseThreeTabs() throws Exception {
        // a.jpg falls on DAY1; b.jpg and c.png fall on DAY2, with c.png one minute later.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", new byte[10], DAY1);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", "image/jpeg", new byte[20], DAY2);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.png", "image/png", new byte[30], DAY2 + 60);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.wav", "audio/x-wav", wav(2000), DAY1, "artist", "Ann");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", new byte[4000], DAY1, "resolution", "640x360");
        // a picture in an app's cache folder is no photo of the user's
        app.getCacheDir();
        // Written through ../cache into the cache folder, which getCacheDir above creates first.
        // The photo tab must leave this file out.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "../cache/d.jpg", "image/jpeg", new byte[40], DAY1);
        TabHost tabs = Robolectric.buildActivity(FileFlyMailActivity.class).setup().get().getTabHost();
        AbsListView[] lists = new AbsListView[3];
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            // Each tab's content intent is started by hand, as the tab host would, and its list is
            // kept in tab order: photos, videos, music.
            lists[i] = list(start(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()));
        }
        // photos: one header row per day, each day's photos on their own rows (4 columns)
        StickyGridHeadersSimpleAdapterWrapper photos = (StickyGridHeadersSimpleAdapterWrapper) lists[0].getAdapter();
        // 13 positions with four columns: DAY2's header row (0–3), its two photos plus two pad
        // cells (4–7), DAY1's header row (8–11) and its one photo (12).
        assertEquals(13, photos.getCount());
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Newest day first: position 0 is DAY2's header and position 8 is DAY1's, both formatted
        // in the default time zone.
        assertEquals(day.format(new java.util.Date(DAY2 * 1000)), ((TextView) photos.getView(0, null, lists[0])).getText());
        assertEquals(day.format(new java.util.Date(DAY1 * 1000)), ((TextView) photos.getView(8, null, lists[0])).getText());
        // Position 6 is a pad cell after DAY2's two photos, so it maps to no item.
        assertEquals(-1, photos.translatePosition(6));
        assertEquals(1, lists[1].getAdapter().getCount());
        assertEquals(1, lists[2].getAdapter().getCount());
        View row = lists[2].getAdapter().getView(0, null, lists[2]);
        // The music row shows the artist column given at insert time.
        assertEquals("Ann", ((TextView) row.findViewById(R.id.audio_author)).getText().toString());
    }

    @Test
    public void throwPhotoOpensViewerInTvMode() throws Exception {
        // The space in the name checks that the box gets a percent-encoded URL.
        final File first = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a b.jpg", "image/jpeg", new byte[5000], DAY2);
        final File second = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "image/jpeg", new byte[7000], DAY1);
        Robolectric.buildActivity(FileFlyMailActivity.class).setup();
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        // Position 4 is the first photo cell: a b.jpg, the newest.
        throwCell(list(list), 4);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // The box has pulled the whole 5000-byte file by the time the viewer intent exists.
        assertEquals(5000, box.fetched);
        assertTrue(box.url, box.url.endsWith("/a%20b.jpg"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("isTvShow", false));
        ImageViewActivity shown = start(viewer);
        // In TV mode the share button shows the translating drawable.
        assertEquals(R.drawable.translating, shadowOf(shown.findViewById(R.id.btn_image_share).getBackground()).getCreatedFromResId());
        // TV mode's slide show pushes the next photo after 7 s
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The next photo is c.jpg, so the box's byte count must reach its 7000.
                return box.fetched == second.length();
            }
        });
    }

    /** Throwing an older photo: its viewer does not throw it again, and the slide show goes on to the next photo. */
    @Test
    public void throwOlderPhotoSlidesOn() throws Exception {
        final File newest = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", new byte[5000], DAY2);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "image/jpeg", new byte[7000], DAY1);
        Robolectric.buildActivity(FileFlyMailActivity.class).setup();
        // Position 12 is DAY1's only photo, c.jpg.
        throwCell(list(Robolectric.buildActivity(ImageListActivity.class).setup().get()), 12);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // Starting this viewer must not throw c.jpg again; after 7 s the slide show moves on to
        // a.jpg.
        start(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.fetched == newest.length();
            }
        });
        // Two media-share messages: the throw from the list and the slide. A third would mean the
        // viewer threw its photo again.
        assertEquals(2, standIns.box.received("MEDIASHARE").size());
        // The slide must not have started any further activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    static Object field(Object o, String name) throws Exception {
        // Reads a private field declared on the object's own class; fields of superclasses are not
        // found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int background(View v) {
        // Returns the resource a view's background was created from. The tests use it to read the
        // play button's state.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Taps the first song of the music tab; returns the player the list opens, in TV mode. */
    <T extends Activity> T throwFirstSong() throws Exception {
        Robolectric.buildActivity(FileFlyMailActivity.class).setup();
        AbsListView songs = list(Robolectric.buildActivity(MusicListActivity.class).setup().get());
        // A tap on the first song is enough to throw it; the throw shows up as the next started
        // activity, with isTvShow set.
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent player = shadowOf(app).getNextStartedActivity();
        assertTrue(player.getBooleanExtra("isTvShow", false));
        return start(player);
    }

    @Test
    public void throwMusicAndControlIt() throws Exception {
        final File song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.wav", "audio/x-wav", wav(20000), DAY1);
        // Tells the shadow player that the file lasts 20000 ms, which the seek bar's max must
        // reach.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        final MusicPlayerActivity player = throwFirstSong();
        assertEquals(song.length(), box.fetched);
        final SeekBar bar = (SeekBar) player.findViewById(R.id.control_seekbar);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getMax() == 20000;
            }
        });
        final View play = player.findViewById(R.id.control_play_btn);
        // The first press pauses: the button shows player_buttom_2 and the box stops. The second
        // press resumes, showing player_pause.
        play.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return background(play) == R.drawable.player_buttom_2;
            }
        });
        assertTrue(!box.playing());
        play.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return background(play) == R.drawable.player_pause;
            }
        });
        assertTrue(box.playing());
        bar.setProgress(12000);
        // setProgress alone is a programmatic change. Calling onStopTrackingTouch stands for the
        // user letting go, after which the box must reach 12000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.position() >= 12000;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The bar must follow the box's reported position as well.
                return bar.getProgress() >= 12000;
            }
        });
        // one seek after resuming (to where the phone was) and the user's: seek replies start no new seek
        int seeks = 0;
        for (String m : standIns.box.received("MEDIASHARE")) {
            seeks += m.startsWith("{\"seek\":") ? 1 : 0;
        }
        // Exactly two seeks: one after resuming, back to where the phone was, and the user's. A
        // seek reply that started another seek would raise the count.
        assertEquals(2, seeks);
        // back to the phone: the same file plays locally, the TV stops
        player.findViewById(R.id.btn_music_share).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The test takes a negative fetched as the box having stopped.
                return box.fetched < 0;
            }
        });
        // Reads the private mediaPlayer, which must be playing the same file on the phone.
        MediaPlayer local = (MediaPlayer) field(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(local).getDataSource());
        assertTrue(local.isPlaying());
    }

    /** A song whose title has a '"' reaches the box with its title intact. */
    @Test
    public void throwSongWithQuoteInItsTitle() throws Exception {
        File song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.wav", "audio/x-wav", wav(2000), DAY1,
                "title", "Live \"Unplugged\"");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        throwFirstSong();
        assertEquals(song.length(), box.fetched);
        // value pulls file_name out of the first media-share message; the quotes must arrive
        // unchanged.
        assertEquals("Live \"Unplugged\"", StandInBox.value(standIns.box.received("MEDIASHARE").get(0), "file_name"));
    }

    /** A song deleted from the phone after the list was read closes the player instead of crashing it. */
    @Test
    public void playerClosesOnASongThatIsGone() throws Exception {
        // Id 42 matches no MediaStore row, since this test inserts none, so the player finishes
        // during setup.
        Intent intent = new Intent(app, MusicPlayerActivity.class).putExtra("_ids", new int[] { 42 });
        assertTrue(Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void throwVideoAndControlIt() throws Exception {
        final File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", new byte[320000], DAY1, "resolution", "640x360");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        Robolectric.buildActivity(FileFlyMailActivity.class).setup();
        throwCell(list(Robolectric.buildActivity(VideoListActivity.class).setup().get()), 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(clip.length(), box.fetched);
        final FileFlyVideoPlayActivity player = start(shadowOf(app).getNextStartedActivity());
        assertTrue(player.isTvShow);
        final SeekBar bar = (SeekBar) player.findViewById(R.id.control_seekbar);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // 320000 bytes × 8 = 2560000 bits; at 128000 bit/s that is 20 s, or 20000 ms.
                return bar.getMax() == 20000; // 320000 bytes at the box's 128 kbit/s
            }
        });
        final View play = player.findViewById(R.id.control_play_btn);
        play.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The video player's paused state shows bg_change_image_play_buttom.
                return background(play) == R.drawable.bg_change_image_play_buttom;
            }
        });
        assertTrue(!box.playing());
        play.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.playing();
            }
        });
        bar.setProgress(15000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getProgress() >= 15000;
            }
        });
        // the transport button brings the video back to the phone
        View transport = player.findViewById(R.id.video_screen);
        long t = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart at (1,1) make a tap on video_screen.
        transport.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        transport.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.fetched < 0;
            }
        });
        // mPlayer must hold the clip and be playing it.
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player.mPlayer).getDataSource());
        assertTrue(player.mPlayer.isPlaying());
    }

    @Test
    public void dragAndShakeThrow() throws Exception {
        final File newer = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "one.wav", "audio/x-wav", wav(20000), DAY2);
        final File older = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "two.wav", "audio/x-wav", wav(20000), DAY1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer so the player has a sensor to listen to for shakes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(FileFlyMailActivity.class).setup();
        // Position 1 is two.wav, the older song; the newer one is listed first.
        throwCell(list(Robolectric.buildActivity(MusicListActivity.class).setup().get()), 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(older.length(), box.fetched);
        assertTrue(box.url.endsWith("/two.wav"));
        start(shadowOf(app).getNextStartedActivity());
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // An x reading of 25 beside gravity's 9.8 on z counts as a shake, which must throw the
        // other song, one.wav.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {25, 0, 9.8f}).build());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.url != null && box.url.endsWith("/one.wav");
            }
        });
        assertEquals(newer.length(), box.fetched);
    }

    @Test
    public void replyCodes() {
        final java.util.List<String> got = new java.util.ArrayList<String>();
        MediaShareServer server = MediaShareServer.getInstance();
        // Records each message as what and arg1 in hex, and arg2 in decimal.
        server.setHandler(new android.os.Handler() {
            public void handleMessage(android.os.Message m) {
                got.add(Integer.toHexString(m.what) + " " + Integer.toHexString(m.arg1) + " " + m.arg2);
            }
        });
        // Replies are fed in this order, and the expected list below pairs with them one by one.
        for (String reply : new String[] {"{\"av_start_result\":\"success\"}", "{\"av_start_result\":\"finished\"}",
                "{\"av_start_result\":\"failed\"}", "{\"av_pause_result\":\"success\"}", "{\"av_pause_result\":\"failed\"}",
                "{\"av_stop_result\":\"success\"}", "{\"av_stop_result\":\"edge_out\"}", "{\"av_stop_result\":\"failed\"}",
                "{\"seek_result\":\"success\"}", "{\"seek_result\":\"failed\"}",
                "{\"position_info\":\"{\\\"total_position\\\":90000,\\\"current_position\\\":1500}\"}",
                "{\"current_position\":2500}", "av_start_result:success"}) {
            server.OnProtocolCome(reply);
        }
        // The server posts to the handler on the main looper; idle delivers every message before
        // the compare.
        shadowOf(Looper.getMainLooper()).idle();
        // Start, pause, stop and seek results each get their own what, with arg1 chosen by
        // outcome. Position info puts the total in arg1 (90000 prints as 15f90) and the current
        // position in arg2. The reply not in JSON form comes out like a failed start.
        assertEquals(java.util.Arrays.asList("10000003 4444444 0", "10000003 5555555 0", "10000003 6666666 0",
                "10000004 4444444 0", "10000004 6666666 0", "10000002 4444444 0", "10000002 7777777 0", "10000002 6666666 0",
                "1000000a 4444444 0", "1000000a 6666666 0", "10000005 15f90 1500", "10000005 0 2500", "10000003 6666666 0"), got);
    }

    @Test
    public void playerFollowsEdgeOutFailureAndEnd() throws Exception {
        final File longSong = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "long.wav", "audio/x-wav", wav(20000), DAY2);
        File shortSong = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "short.wav", "audio/x-wav", wav(1000), DAY1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(longSong.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortSong.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MusicPlayerActivity player = throwFirstSong();
        // edged out: the phone says so and plays on itself
        box.edgeOut();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.stop_by_edge_out).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(((MediaPlayer) field(player, "mediaPlayer")).isPlaying());
        // failed: the box cannot pull a file that is gone
        assertTrue(longSong.delete());
        player.findViewById(R.id.btn_music_share).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.remote_play_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(-1, box.fetched);
        // finished: when the short song ends on the TV, the next one is thrown 3 s later
        player.findViewById(R.id.control_next_btn).performClick();
        player.findViewById(R.id.btn_music_share).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.fetched > 0 && !box.playing();
            }
        });
        // After 3 s the next song is thrown; the last media-share message must name long.wav's
        // path.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        await(new Callable<Boolean>() {
            public Boolean call() {
                String last = standIns.box.received("MEDIASHARE").get(standIns.box.received("MEDIASHARE").size() - 1);
                return last.contains("/long.wav");
            }
        });
    }
}
