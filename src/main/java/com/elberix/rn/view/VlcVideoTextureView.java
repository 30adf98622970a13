/*
 * Shows video from an ETVlcMediaPlayer on a TextureView and passes the player's callbacks to React
 * Native as "topChange" events, each told apart by its eventType key. init must run first to
 * create the player. The player is started on the SurfaceTexture only when the surface becomes
 * available and a network is connected, and it is released when that surface is destroyed. While
 * playback runs, a Handler message posts itself again every 500 ms to send currentTime to JS.
 * Pausing, preparing, seeking and surface teardown clear that loop and restart it as needed.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.elberix.player.ETVlcMediaPlayer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放器[TextureView形式]
 */
public class VlcVideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, ETVlcMediaPlayer.OnVlcMediaPlayerListener {

    //视频事件
    private static final String EMIT_VIDEO_DURATION = "duration";
    public static final String EMIT_VIDEO_CURR_TIME = "currentTime";
    public static final String EMIT_VIDEO_TOTAL_BYTES = "totalBytes";
    public static final String EMIT_VIDEO_PLAYABLE_DURATION = "playableDuration";
    private static final String EMIT_VIDEO_PREPARED = "videoPrepared";
    private static final String EMIT_VIDEO_SIZE_HEIGHT = "height";
    private static final String EMIT_VIDEO_SIZE_WIDTH = "width";
    private static final String EMIT_VIDEO_PROGRESS = "onVideoProgress";
    private static final String EMIT_VIDEO_END = "videoEnd";
    private static final String EMIT_VIDEO_ERR = "onVideoErr";
    private static final String EMIT_VIDEO_ERR_DESC = "failDesc";
    private static final String EMIT_VIDEO_BUFFERING_START = "videoBufferingStart";
    private static final String EMIT_VIDEO_BUFFERING_END = "videoBufferingEnd";
    private static final String EMIT_VIDEO_SEEK_IS_INVALID = "videoSeekIsInvalid";
    private static final String EMIT_VIDEO_SIZE_CHANGED = "onVideoSizeChanged";
    private static final String EMIT_VIDEO_DOWNLOAD_INFO = "downloadInfo";
    private static final String EMIT_VIDEO_DURATION_CHANGED = "onVideoDuration";
    private static final String EMIT_CURR_FRAME_URI = "currFrameUri";
    private static final String EMIT_SAVE_CURR_FRAME_RESULT = "onSaveCurrFrameResult";
    /**
     * All events share the single "topChange" channel, so every payload carries this key with one
     * of the event names above.
     */
    private static final String EVENT_TYPE = "eventType";
    private static final String CURR_VIDEO_FRAME_NAME = "currVideoFrame.jpg";
    //error
    private final static int MEDIAPLAYER_INIT_ERROR = 501;
    private final static int IJK_ERROR = 502;
    private final static int SERVER_ERROR = 503;
    private final static int NO_NET = 101;

    private RCTEventEmitter mEventEmitter;
    private ETVlcMediaPlayer vlcMediaPlayer;
    /**
     * Holds the wanted pause state even before the player is ready; MEDIA_PREPARED applies it
     * again.
     */
    private boolean videoPaused = false;//视频暂停
    /**
     * Set only once the player has been started on an available surface; it guards both release on
     * surface teardown and stopDecoder on errors.
     */
    private boolean hasInited = false; //surface可用时已初始化播放器
    /**
     * Each message sends one progress event and then queues the next one 500 ms later, so one
     * message keeps a loop alive until clearVideoProgressMsg removes it. The Handler uses the
     * looper of the thread that builds the view.
     */
    private Handler videoProgressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            videoProgress2Js();
            sendVideoProgressMsg();
            return true;
        }
    });

    public VlcVideoTextureView(Context context) {
        super(context);
        setKeepScreenOn(true);
        setSurfaceTextureListener(this);
        // The cast needs the view to be built with a ThemedReactContext; any other Context throws
        // ClassCastException.
        mEventEmitter = ((ThemedReactContext) context).getJSModule(RCTEventEmitter.class);
    }

    /**
     * Must be called before the surface becomes available, or initPlayer finds no player and
     * reports MEDIAPLAYER_INIT_ERROR. userName falls back to an empty string when it is not
     * stored.
     */
    public void init(ThemedReactContext reactContext, ReadableMap params) {
        SharedPreferences preferences = reactContext.getSharedPreferences("global_et", Context.MODE_PRIVATE);
        String userName = preferences.getString("userName", "");
        //加载so库
        try {
            // If loading fails with an Exception, it is ignored so that the player is still
            // created below.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            //so库加载失败时忽略异常
        }

        vlcMediaPlayer = new ETVlcMediaPlayer(reactContext, userName, params);

        vlcMediaPlayer.setOnVlcMediaPlayerListener(this);
    }

    /**
     * The flag is also copied into the player. With no player yet, only the flag is stored. On
     * resume, pending progress messages are cleared before a new one is sent, so only one loop
     * runs.
     */
    public void pauseVideo(boolean paused) {
        videoPaused = paused;
        if (null != vlcMediaPlayer) {
            vlcMediaPlayer.videoPaused = videoPaused;
            if (paused) {
                vlcMediaPlayer.pause();
                clearVideoProgressMsg();
            } else {
                vlcMediaPlayer.play();
                clearVideoProgressMsg();
                sendVideoProgressMsg();
            }
        }
    }

    /**
     * A seek to 0 is sent to the player as 1; any other value is passed through unchanged. The
     * call does nothing while there is no player.
     */
    public void seekTo(long time) {
        //seek到0时改为seek到1
        if (time == 0 && vlcMediaPlayer != null) {
            vlcMediaPlayer.seekTo(1);
        } else if (vlcMediaPlayer != null) {
            vlcMediaPlayer.seekTo(time);
        }

    }

    /**
     * Returns 0 while no player has been created by init.
     */
    public long getDuration() {
        return vlcMediaPlayer != null ? vlcMediaPlayer.getDuration() : 0;
    }

    public void setPlayRate(double rate) {
        Log.e("ReactNative", "setPlayRate: " + rate);
        if (null != vlcMediaPlayer) {
            vlcMediaPlayer.setPlayRate((float) rate);
        }
    }

    /**
     * Reports msg 0 right away while the view has no size yet, because the scale factor below
     * would be 0. Otherwise it grabs the frame currently shown, writes it as a JPEG at quality 85
     * and reports the file URI with msg 1.
     */
    public void saveCurrFrame() {
        if (getWidth() == 0 || getHeight() == 0) {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString(EVENT_TYPE, EMIT_SAVE_CURR_FRAME_RESULT);
            writableMap.putInt("msg", 0);
            mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
            return;
        }

        BufferedOutputStream bos = null;
        //按宽度550缩放截图
        float k = getWidth() / 550f;
        int w = (int) (getWidth() / k);
        int h = (int) (getHeight() / k);
        Bitmap bitmap = this.getBitmap(w, h);
        try {
            // The file name never changes, so each capture overwrites the previous one in the
            // external cache directory.
            File file = new File(getContext().getExternalCacheDir(), CURR_VIDEO_FRAME_NAME);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            bos.close();

            WritableMap writableMap = Arguments.createMap();
            writableMap.putString(EVENT_TYPE, EMIT_SAVE_CURR_FRAME_RESULT);
            writableMap.putString(EMIT_CURR_FRAME_URI, Uri.fromFile(file).toString());
            writableMap.putInt("msg", 1);
            mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
        } catch (Exception e) {
            // Any failure from the grab onward reports msg 0 and closes the stream if it was
            // opened.
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString(EVENT_TYPE, EMIT_SAVE_CURR_FRAME_RESULT);
            writableMap.putInt("msg", 0);
            mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
            e.printStackTrace();
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void videoPrepared2Js() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_PREPARED);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    private void videoSize2Js(int width, int height) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_SIZE_CHANGED);
        writableMap.putInt(EMIT_VIDEO_SIZE_WIDTH, width);
        writableMap.putInt(EMIT_VIDEO_SIZE_HEIGHT, height);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    private void videoDuration2Js(long duration) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_DURATION_CHANGED);
        writableMap.putDouble(EMIT_VIDEO_DURATION, duration);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    /**
     * Reuses the map given by the player and only adds the eventType key.
     */
    private void videoDownloadInfo2Js(WritableMap event) {
        event.putString(EVENT_TYPE, EMIT_VIDEO_DOWNLOAD_INFO);
        mEventEmitter.receiveEvent(getId(), "topChange", event);
    }

    /**
     * Sends nothing while no player exists, so a running loop stays silent until init.
     */
    private void videoProgress2Js() {
        if (null != vlcMediaPlayer) {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString(EVENT_TYPE, EMIT_VIDEO_PROGRESS);
            writableMap.putDouble(EMIT_VIDEO_CURR_TIME, vlcMediaPlayer.getCurrTime());
            mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
        }
    }

    private void videoEnd2Js() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_END);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    /**
     * The decoder is stopped only if the player was started on a surface; the error event is sent
     * in every case.
     */
    private void videoErr2Js(String msg) {
        if (null != vlcMediaPlayer && hasInited) {
            vlcMediaPlayer.stopDecoder();
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_ERR);
        writableMap.putString(EMIT_VIDEO_ERR_DESC, msg);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    private void videoBuffering2Js(boolean isBuffering) {
        WritableMap writableMap = Arguments.createMap();
        if (isBuffering) {
            writableMap.putString(EVENT_TYPE, EMIT_VIDEO_BUFFERING_START);
        } else {
            writableMap.putString(EVENT_TYPE, EMIT_VIDEO_BUFFERING_END);
        }
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    private void videoSeekIsInvalid2Js() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString(EVENT_TYPE, EMIT_VIDEO_SEEK_IS_INVALID);
        mEventEmitter.receiveEvent(getId(), "topChange", writableMap);
    }

    private void initPlayer(SurfaceTexture surfaceTexture) {
        if (vlcMediaPlayer != null) {
            vlcMediaPlayer.initPlayer(surfaceTexture);
        } else {
            videoErr2Js(MEDIAPLAYER_INIT_ERROR + "vlcMediaPlayer is null");
        }
    }

    private void releasePlayer() {
        if (null != vlcMediaPlayer) {
            vlcMediaPlayer.releasePlayer();
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the
     * ConnectivityManager is missing or the list is null or empty.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return false;
        }
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (null != networkInfo && networkInfo.length > 0) {
            for (NetworkInfo info : networkInfo) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Without a network the player is never started on this surface, and hasInited stays
        // false, so surface teardown won't release it.
        if (isNetworkAvailable()) {
            hasInited = true;
            initPlayer(surfaceTexture);
        } else {
            videoErr2Js(NO_NET + "设备没有连接网络");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The loop is cleared before release so no progress is read from a player being torn down.
        clearVideoProgressMsg();
        if (hasInited) {
            hasInited = false;
            releasePlayer();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    //监听到播放器传出的视频尺寸
    @Override
    public void onVideoSizeChanged(int width, int height) {
        videoSize2Js(width, height);
    }

    //监听到播放器传出的视频时长
    @Override
    public void onVideoDuration(long duration) {
        videoDuration2Js(duration);
    }

    //监听到播放器传出的vlc事件
    @Override
    public void onVideoVlcEvent(String event) {
        // Event names not listed here are ignored.
        switch (event) {
            case "MEDIA_PREPARED":
                videoPrepared2Js();
                // Applies the stored pause state now that the media is ready. The clear that
                // follows, with the conditional send, leaves exactly one progress message queued
                // when playing and none when paused.
                pauseVideo(videoPaused);
                clearVideoProgressMsg();
                if (!videoPaused) sendVideoProgressMsg();
                break;
            case "MEDIA_COMPLETE":
                videoEnd2Js();
                break;
            case "ERROR":
                // A player error is reported as IJK_ERROR, which also stops the decoder through
                // videoErr2Js.
                videoErr2Js(IJK_ERROR + "Vlc_EncounteredError");
                break;
        }
    }

    //监听到播放器传出的vlc错误信息
    @Override
    public void onVideoErrMsg(String msg) {
        videoErr2Js(SERVER_ERROR + msg);
    }

    //监听到自定义EtVlcMediaPlayer传出的etVlcDecoder事件
    @Override
    public void onVideoEtDecoderEvent(String event, WritableMap writableMap) {
        // Only the download-progress action is sent to JS; other decoder events are dropped.
        switch (event) {
            case "com.jiandan.mobilelesson.action_download_progress":
                videoDownloadInfo2Js(writableMap);
                break;
        }
    }

    //监听到播放器传出的vlc缓冲中事件
    @Override
    public void onVideoBuffering(boolean isBuffering) {
        videoBuffering2Js(isBuffering);
    }

    @Override
    public void onVideoSeekIsInvalid() {
        videoSeekIsInvalid2Js();
    }

    @Override
    public void onSeekComplete() {
        // Restarts the 500 ms loop after a seek so the next update shows the new position.
        clearVideoProgressMsg();
        sendVideoProgressMsg();
    }

    /**
     * Callers clear pending messages first; without that, each call would add another parallel
     * progress loop.
     */
    private void sendVideoProgressMsg() {
        if (null != videoProgressHandler) {
            videoProgressHandler.sendMessageDelayed(Message.obtain(), 500);
        }
    }

    private void clearVideoProgressMsg() {
        if (null != videoProgressHandler) {
            // A null token removes every pending message and callback on this Handler, which ends
            // the progress loop.
            videoProgressHandler.removeCallbacksAndMessages(null);
        }
    }
}
