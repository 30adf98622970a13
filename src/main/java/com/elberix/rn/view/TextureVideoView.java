/*
 * Plays one lesson section at a time on a TextureView. setPlayData frees any earlier player,
 * builds a new MediaPlayer carrying the stored listeners and the current surface, then queues the
 * section's media parts with EtMediaDecoder. The data source is set elsewhere, and dataSourceSet
 * records that through its setter. The surface follows the SurfaceTexture callbacks and is
 * attached to whatever player exists at that moment. The listener setters store each listener and
 * apply it to the live player, so they work before or after setPlayData. The playback calls do
 * nothing, or return 0 or false, while there is no player.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.elberix.utils.Constant;
import com.facebook.react.bridge.ReadableMap;
import com.valvitec.etfilestream.EtMediaDecoder;

/**
 * A TextureView that plays a lesson section through an android.media.MediaPlayer on its surface.
 * The section's media are queued with the decoder, which later gives the player its data source.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Null before the first setPlayData and after release; each public playback method checks for
     * that.
     */
    protected MediaPlayer mMediaPlayer;
    protected boolean decoderValid;
    /**
     * Not assigned in this class. setPlayData reads sectionID and lessonID as they are when it
     * runs, so they must be set before it is called.
     */
    protected String sectionID;
    protected String lessonID;

    /**
     * volatile, so a value written on one thread is seen by reads on others.
     */
    private volatile boolean dataSourceSet;
    /**
     * Wraps the current SurfaceTexture and is kept so that a player created after the texture
     * became available can still be given it.
     */
    private Surface surface;
    /**
     * These stored listeners are copied onto each new player that setPlayData creates.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Opens a new player and queues the section (id, lessonId, courseId, path with its parts
     * joined by '|', key) with the decoder.
     */
    public void setPlayData(ReadableMap data) {
        // Frees the previous player and clears dataSourceSet, so each section starts on a new
        // player.
        release(false);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(onPreparedListener);
        mMediaPlayer.setOnErrorListener(onErrorListener);
        mMediaPlayer.setOnCompletionListener(onCompletionListener);
        mMediaPlayer.setOnInfoListener(onInfoListener);
        mMediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        mMediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        if (surface != null) {
            mMediaPlayer.setSurface(surface);
        }
        String courseID = data.getString("courseId");
        // A single item id, made of sectionID and the key joined by '#'. With section "s1" and key
        // "k" it is "s1#k".
        String[] itemIds = {sectionID + "#" + data.getString("key")};
        // split takes a regex, hence the escaped '|'; a path "a|b" yields two parts. courseID
        // fills two argument slots.
        EtMediaDecoder.add_decode_itemsEx(data.getString("path").split("\\|"), Constant.PLAY_VIDEO_CACHE_PATH,
                Constant.PLAY_VIDEO_LOCAL_PATH, lessonID, courseID, courseID, 1, itemIds);
    }

    public boolean isDataSourceSet() {
        return dataSourceSet;
    }

    public void setDataSourceSet(boolean dataSourceSet) {
        this.dataSourceSet = dataSourceSet;
    }

    /**
     * Releases the player. clearTargetState is VideoView's flag; no target state is kept here.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // Resets the player before releasing it. dataSourceSet is cleared even when no player
            // existed.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        dataSourceSet = false;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnInfoListener(listener);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnSeekCompleteListener(listener);
    }

    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is made for each texture. It is attached now only if a player exists;
        // setPlayData attaches it to later players.
        surface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) mMediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Detaches the player before the surface is dropped so it stops rendering into it.
        // Returning true lets the TextureView release the SurfaceTexture itself.
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
