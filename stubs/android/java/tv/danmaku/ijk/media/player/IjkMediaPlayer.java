/*
 * Wraps one android.media.MediaPlayer and rewraps each of its callbacks so that listeners receive
 * this object rather than that player.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import java.io.IOException;

/**
 * Stand-in for ijkplayer's native player, which is not served: the members the app calls, handing
 * the playing on to android.media.MediaPlayer. Options and native logging have no counterpart
 * there and are taken without effect.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int IJK_LOG_ERROR = 6;

    private final MediaPlayer player = new MediaPlayer();

    /**
     * Does nothing here, whereas ijkplayer loads its native libraries through the given loader.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setOnInfoListener(OnInfoListener listener) {
        player.setOnInfoListener((mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(mp -> listener.onSeekComplete(this));
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        // MediaPlayer reports no sample aspect ratio, so 1:1 is passed where ijkplayer gives the
        // stream's own.
        player.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public void setSpeed(float speed) {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }
}
