/*
 * Stand-in for the native FFmpeg player behind com.galnovan.ffmpeg.player.TXMediaPlayer (libtxffmpeg,
 * libtxplayer): it opens what it is given and reports through postEventFromNative as the native side does,
 * prepared when the source is a readable local file, an error otherwise; start/stop/pause set its state.
 */
package stubs.player;

import com.galnovan.ffmpeg.player.TXMediaPlayer;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(TXMediaPlayer.class)
public class ShadowTXMediaPlayer {
    private Object weakThis;
    private String source;
    private boolean playing;

    @Implementation
    protected void native_setup(Object weak) {
        weakThis = weak;
    }

    @Implementation
    protected void _setDataSource(String path) {
        source = path;
    }

    @Implementation
    protected void _prepareAsync() {
        boolean ok = source != null && new File(source).canRead();
        ReflectionHelpers.callStaticMethod(TXMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, ok ? 1 : 100),
                ClassParameter.from(int.class, ok ? 0 : -1004), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected void _start() {
        playing = true;
    }

    @Implementation
    protected void _stop() {
        playing = false;
    }

    @Implementation
    protected void _pause() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }
}
