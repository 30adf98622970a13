/*
 * Wraps IjkMediaPlayer for a React Native video view. It renders to a SurfaceTexture and forwards
 * player callbacks to one OnVlcMediaPlayerListener, either as event strings or as typed calls.
 * initPlayer chooses a flow from the section path. A plain path is set as the data source and
 * prepared asynchronously. A path made of several "|"-separated addresses goes through
 * EtMediaDecoder, which is started and given those addresses, and whose broadcasts are handled by
 * MessageReceiver. In that flow, preparation needs both prepare() (run on the can-prepare
 * broadcast) and setDataSource(), in either order, and the second of the two starts prepareAsync.
 * The listener should be set before initPlayer, because the prepared, completion, error and seek
 * callbacks call it directly.
 */
package com.elberix.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.valvitec.etfilestream.EtMediaDecoder;
import com.elberix.utils.Constant;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ETVlcMediaPlayer implements IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnSeekCompleteListener {

    /**
     * Set by setDataSource. Together with isPrepared it decides when prepareAsync runs in the
     * encrypted flow.
     */
    private boolean isDataSourceSet;
    /**
     * Set by onError and cleared by initPlayer. It stops MEDIA_COMPLETE from being reported after
     * an error.
     */
    private boolean isError;
    private boolean isEncrypted;
    private boolean isPrepared;
    private IjkMediaPlayer mMediaPlayer;
    private String sectionID; //段标识，在Encrypted为true时可用
    private String lessonID; //课标识，在Encrypted为true时可用
    private String userName; //用户标识，在Encrypted为true时可用
    public boolean videoPaused = false;
    private OnVlcMediaPlayerListener onVlcMediaPlayerListener;
    /**
     * Section map from React Native, read through the PROP_ keys below.
     */
    private ReadableMap sectionData;
    private Context context;
    /**
     * Registered only for encrypted playback. It is nulled after unregistering so that
     * unRegisterReceiver can be called again without effect.
     */
    private MessageReceiver receiver;

    private static final String PROP_SECTION_ID = "id";
    private static final String PROP_SECTION_PATH = "path";
    private static final String PROP_SECTION_KEY = "key";
    private static final String PROP_LESSON_ID = "lessonId";
    private static final String PROP_COURSE_ID = "courseId";

    public interface OnVlcMediaPlayerListener {
        void onVideoVlcEvent(String videoEvent);

        void onVideoEtDecoderEvent(String videoEvent, WritableMap params);

        void onVideoBuffering(boolean start);

        void onVideoDuration(long duration);

        void onVideoErrMsg(String errMsg);

        void onVideoSizeChanged(int width, int height);

        void onVideoSeekIsInvalid();

        void onSeekComplete();
    }

    public ETVlcMediaPlayer(Context context, String userName, ReadableMap sectionData) {
        // Provisional value: initPlayer recomputes it from the path, and releasePlayer uses it to
        // decide whether to tear down the decoder.
        isEncrypted = true;
        this.sectionData = sectionData;
        this.context = context;
        this.userName = userName;
    }

    public void initPlayer(SurfaceTexture surface) {
        // For example, "a.mp4" selects the plain flow, while "a|b" selects the encrypted flow with
        // two addresses.
        String path = sectionData.getString(PROP_SECTION_PATH);
        isError = false;

        // 多个地址以 "|" 分隔时为加密资源
        if (path.contains("|"))
            isEncrypted = true;
        else
            isEncrypted = false;

        if (isEncrypted) {
            // The decoder is started and the receiver registered before the items are queued, so
            // no broadcast sent after queuing is missed. No data source is set in this branch.
            EtMediaDecoder.create_decoder(context, userName, "aaaaa");
            EtMediaDecoder.start_decoder();
            registerReceiver();
            initMedia(surface);
            addPlayItemEx();

        } else {
            initMedia(surface);
            try {
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // Reports the IO failure through the normal error path, so isError is set and the
                // listener receives "ERROR".
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    /**
     * Each call creates a new player, so initPlayer should run once per release. All options and
     * listeners are set before any data source.
     */
    private void initMedia(SurfaceTexture surface) {
        mMediaPlayer = new IjkMediaPlayer();
        // 启用重连
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        // A value of 0 selects software decoding instead of MediaCodec.
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        //dns_cache_clear: 是否清除 dns 解析缓存
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        //显示帧率控制
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_fps", 30);
        //framedrop：丢帧开关
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        //skip_loop_filter: 解码器跳过环路滤波。
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);

        //减小分析数据，快速走完头部
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);

        //日志等级设为错误级别
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);
        //精准快进。如果不开启，每次seek的数据都是从关键帧开始
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setSurface(new Surface(surface));
    }


    private void addPlayItemEx() {
        sectionID = sectionData.getString(PROP_SECTION_ID);
        String courseID = sectionData.getString(PROP_COURSE_ID);
        lessonID = sectionData.getString(PROP_LESSON_ID);

        String path = sectionData.getString(PROP_SECTION_PATH);
        String key = sectionData.getString(PROP_SECTION_KEY);

        // The bar is escaped because split takes a regex. For example, "a|b" gives ["a", "b"].
        String[] playpaths = path.split("\\|");
        int appendFlag = 1;
        String[] itemIds = new String[1];
        // The only item id joins the section id and key with "#". For example, id "12" and key "k"
        // give "12#k".
        itemIds[0] = sectionID + "#" + key;
        EtMediaDecoder.add_decode_itemsEx(playpaths, Constant.PLAY_VIDEO_CACHE_PATH, Constant.PLAY_VIDEO_LOCAL_PATH,
                lessonID, courseID, courseID, appendFlag, itemIds);
    }

    /**
     * The flags are cleared so that, after release, a lone setDataSource or prepare cannot start
     * prepareAsync. reset() runs before release().
     */
    public void releasePlayer() {
        if (isEncrypted) {
            unRegisterReceiver();
            EtMediaDecoder.stop_decoder();
            EtMediaDecoder.destroy_decoder();
            isPrepared = false;
            isDataSourceSet = false;
        }
        mMediaPlayer.reset();
        mMediaPlayer.release();
    }

    /**
     * Stops only the decoder; the player and the receiver stay as they are.
     */
    public void stopDecoder() {
        EtMediaDecoder.stop_decoder();
    }

    public void play() {
        // Start and pause check isPlaying first, and exceptions are swallowed, so calls made
        // before preparation do nothing.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 0 while the duration is still 0, which is the case before preparation, so callers
     * never see a position without a known length.
     */
    public long getCurrTime() {
        if (mMediaPlayer != null) {
            long duration = mMediaPlayer.getDuration();
            if (duration == 0)
                return 0;
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    /**
     * Times are in milliseconds. The result arrives through onSeekComplete.
     */
    public void seekTo(long time) {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.seekTo(time);
            } catch (Exception e) {

            }
        }
    }

    public void setPlayRate(float rate) {
        if (mMediaPlayer != null) {
            // Playback speed multiplier; for example, 1.5f plays at one and a half times normal
            // speed.
            mMediaPlayer.setSpeed(rate);
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.e("MEDIA_COMPLETE", "iMediaPlayer");
        // After an error in this run, the listener gets "ERROR" but not "MEDIA_COMPLETE".
        if(isError)
            return;
        onVlcMediaPlayerListener.onVideoVlcEvent("MEDIA_COMPLETE");

    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        isError = true;
        onVlcMediaPlayerListener.onVideoVlcEvent(
                "ERROR");
        Log.e("onError", "iMediaPlayer" + what + "/iMediaPlayer" + extra);
        // Returning true marks the error as handled, so IjkMediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.d("TAG", "onInfo: " + what);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        onVlcMediaPlayerListener.onVideoVlcEvent("MEDIA_PREPARED");
        // The duration in milliseconds follows right after the prepared event.
        onVlcMediaPlayerListener.onVideoDuration(mediaPlayer.getDuration());
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        onVlcMediaPlayerListener.onSeekComplete();
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int vsarNum, int vsarDen) {
        if (onVlcMediaPlayerListener != null)
            onVlcMediaPlayerListener.onVideoSizeChanged(width, height);
    }

    public void setOnVlcMediaPlayerListener(OnVlcMediaPlayerListener onVlcMediaPlayerListener) {
        this.onVlcMediaPlayerListener = onVlcMediaPlayerListener;
    }

    /**
     * Sets the flag first. If the can-prepare broadcast already ran prepare(), preparation starts
     * here; otherwise prepare() starts it later.
     */
    public void setDataSource(String source) {
        isDataSourceSet = true;
        try {
            mMediaPlayer.setDataSource(source);
            if (isPrepared)
                mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepare() {
        // Mirror of setDataSource: whichever of the two runs second calls prepareAsync.
        isPrepared = true;
        try {
            if (mMediaPlayer != null && isDataSourceSet)
                mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the "total" and "available" extras (0 when absent) into the map as totalBytes and
     * playableDuration, and sends them only when a listener exists.
     */
    private void notifyDownloadInfo(Intent intent, WritableMap downloadMap) {
        if (onVlcMediaPlayerListener != null) {
            int total = intent.getIntExtra("total", 0);
            int available = intent.getIntExtra("available", 0);
            downloadMap.putInt("totalBytes", total);
            downloadMap.putInt("playableDuration", available);
            onVlcMediaPlayerListener.onVideoEtDecoderEvent("com.jiandan.mobilelesson.action_download_progress", downloadMap);
        }
    }

    private void registerReceiver() {
        receiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jiandan.mobilelesson.action_key_available");
        intentFilter.addAction("com.jiandan.mobilelesson.action_can_prepare");
        intentFilter.addAction("com.jiandan.mobilelesson.action_download_progress");
        intentFilter.addAction("com.jiandan.mobilelesson.action_error_comes");
        // On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (receiver != null) {
            // unregisterReceiver throws if the receiver is not registered, and nulling the field
            // prevents a second attempt.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new map is created for each broadcast, but only the progress case fills and sends
            // it.
            WritableMap downloadMap=Arguments.createMap();
            switch (intent.getAction()) {
                case "com.jiandan.mobilelesson.action_key_available":
                    // Asks the decoder to prepare decoding for the current lesson and section,
                    // passing this instance.
                    EtMediaDecoder.prepare_to_decode_v(ETVlcMediaPlayer.this, lessonID, sectionID);
                    break;
                case "com.jiandan.mobilelesson.action_can_prepare":
                    prepare();
                    break;
                case "com.jiandan.mobilelesson.action_download_progress":
                    notifyDownloadInfo(intent, downloadMap);
                    break;
                case "com.jiandan.mobilelesson.action_error_comes":
                    String errMsg = intent.getStringExtra("errMsg");
                    if (onVlcMediaPlayerListener != null)
                        onVlcMediaPlayerListener.onVideoErrMsg(errMsg);
                    break;
                default:
                    break;
            }
        }
    }
}
