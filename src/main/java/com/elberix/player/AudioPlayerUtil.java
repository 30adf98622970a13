/*
 * Shows a voice-message bubble. It downloads the audio at a URL into a fixed file in the external
 * cache, then starts or stops playback when the bubble is tapped, swapping the static icon for a
 * frame animation while sound plays. The loadInfo string decides what a tap does: after a failed
 * load it retries the download, after a finished load it toggles play and stop, and while loading
 * it does nothing. Each play builds a new MediaPlayer from the cached file. Stop, natural
 * completion and a failed start all release it and restore the icon. Because the file name is a
 * constant, every instance writes and reads the same path.
 */
package com.elberix.player;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elberix.R;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 简单的音频播放工具类
 */

public class AudioPlayerUtil implements MediaPlayer.OnCompletionListener {

    /**
     * Created fresh in play(), then released and set to null in stop(), so it is null whenever
     * nothing is playing.
     */
    private MediaPlayer mPlayer;
    private boolean isPlaying = false;
    private final View play_img;
    private final View play_anim;
    private final Activity activity;

    private static final String TEMP_AUDIO_FILE = "/tempAudioFile1.amr";

    private static final String LOAD_DONE = "loadDone";
    private static final String LOAD_FAIL = "loadFail";
    private static final String LOADING = "loading";
    /**
     * Starts as LOADING, so taps before the first download result are ignored.
     */
    private String loadInfo = LOADING;

    public AudioPlayerUtil(View view, final Activity activity, final String url) {
        this.play_img = view.findViewById(R.id.play_img);
        this.play_anim = view.findViewById(R.id.play_anim);
        this.activity = activity;
        final View loading = view.findViewById(R.id.pb_loading);
        // fetchAudio, called at the end of the constructor, shows the spinner again right away.
        loading.setVisibility(View.GONE);
        //播放点击事件
        view.findViewById(R.id.play_bubble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadInfo.equals(LOAD_FAIL)) { //加载失败，重新尝试加载
                    fetchAudio(url, activity, loading);
                } else if (loadInfo.equals(LOAD_DONE)) { //音频加载完成，播放音频
                    if (isPlaying) stop();
                    else play();
                }

            }
        });

        //发起请求获取音频
        fetchAudio(url, activity, loading);
    }

    /**
     * Each call downloads to the same path and overwrites any earlier file. The Handler is bound
     * to the calling thread's looper, so the callbacks hide the spinner on that thread.
     */
    private void fetchAudio(final String url, Activity activity, final View loading) {
        loadInfo = LOADING;
        loading.setVisibility(View.VISIBLE);

        //设置本地音频文件的保存路径，路径可以不变
        final Handler handler = new Handler(Looper.myLooper());
        RequestParams params = new RequestParams(url);
        // The cache directory path plus the constant gives "<external cache
        // dir>/tempAudioFile1.amr".
        String filePath = activity.getExternalCacheDir() + TEMP_AUDIO_FILE;
        params.setSaveFilePath(filePath);
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // loadInfo changes before the posted hide runs, so a tap in between can already
                // start playback while the spinner is still visible.
                loadInfo = LOAD_DONE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadInfo = LOAD_FAIL;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                    }
                });
                // loadInfo is now LOAD_FAIL, so the user's next tap on the bubble retries the
                // download.
                Toast.makeText(activity, "获取语音失败，稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void play() {
        // Set before anything that can fail, so the stop() in the catch block can reset it.
        isPlaying = true;
        //播放动画
        play_anim.setVisibility(View.VISIBLE);
        // play_anim must be an ImageView whose drawable is an AnimationDrawable, or these casts
        // throw.
        AnimationDrawable drawable = (AnimationDrawable) ((ImageView) play_anim).getDrawable();
        drawable.start();
        play_img.setVisibility(View.GONE);
        //开始播放音频
        mPlayer = new MediaPlayer();
        String path = activity.getExternalCacheDir() + TEMP_AUDIO_FILE;
        // prepare() is synchronous and blocks this thread until the file is ready. The completion
        // listener is attached only after start succeeds.
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
            //音频结束播放回调
            mPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Toast.makeText(activity, "音频播放失败", Toast.LENGTH_SHORT).show();
            // Releases the partly set-up player and puts the static icon back.
            stop();
        }
    }

    public void stop() {
        isPlaying = false;
        //停止动画
        AnimationDrawable drawable = (AnimationDrawable) ((ImageView) play_anim).getDrawable();
        drawable.stop();
        play_anim.setVisibility(View.GONE);
        play_img.setVisibility(View.VISIBLE);
        // 释放音频播放器
        if (mPlayer != null) {
            // MediaPlayer.stop() throws IllegalStateException in states such as after a failed
            // prepare. It is swallowed so that release() in finally still runs.
            try {
                mPlayer.stop();
            } catch (Exception e) {

            } finally {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A natural end resets the UI exactly like a user stop.
        stop();
    }
}
