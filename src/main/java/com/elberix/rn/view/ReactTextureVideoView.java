/*
 * Wraps a texture-backed MediaPlayer view for React Native, feeding it data set up by a native
 * decoder and turning player callbacks and app broadcasts into named JavaScript events. When first
 * attached to a window it reads a stored user name, creates and starts the decoder and registers a
 * broadcast receiver. setSrc stores lesson and section ids, resets per-source state, hands the map
 * to setPlayData and installs this view as the player's listeners. Broadcasts then drive
 * preparation (reset plus beforePrepare, then prepareAsync once the data-source flag is set), and
 * onPrepared marks the player valid and replays the stored props. While playing, a handler-posted
 * runnable reports progress every 500 ms; detaching or host destroy unregisters the receiver.
 */
package com.elberix.rn.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.MediaController;

import com.valvitec.etfilestream.EtMediaDecoder;
import com.elberix.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texture-based video view that plays decoded lesson media and reports
 * playback state to React Native through the event emitter.
 */
public class ReactTextureVideoView extends TextureVideoView
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, LifecycleEventListener, MediaController.MediaPlayerControl {

    /**
     * Keys of the maps sent to JavaScript; the download-progress handler also reuses
     * playableDuration for the broadcast's available count, next to totalBytes.
     */
    public static final String EVENT_PROP_DURATION = "duration";
    public static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    public static final String EVENT_PROP_CURRENT_TIME = "currentTime";
    public static final String EVENT_PROP_SEEK_TIME = "seekTime";
    public static final String EVENT_PROP_ERROR = "error";
    public static final String EVENT_PROP_ERROR_DESCRIPTION = "failDesc";

    public static final String EVENT_PROP_WHAT = "what";
    public static final String EVENT_PROP_EXTRA = "extra";

    /**
     * Fixed file name in the external cache directory, so each saveCurrFrame call overwrites the
     * previous frame.
     */
    private static final String CURR_VIDEO_FRAME_NAME = "currVideoFrame.jpg";

    public static final String EVENT_PROP_WIDTH = "width";
    public static final String EVENT_PROP_HEIGHT = "height";

    public static final String EVENT_PROP_TOTAL_BYTES = "totalBytes";
    /**
     * True between the MEDIA_INFO_BUFFERING_START and BUFFERING_END callbacks; while set, the
     * progress runnable does not emit the resume event.
     */
    private boolean mBuffering = false;

    /**
     * toString returns the JavaScript event name, which is why every receiveEvent call passes
     * Events.X.toString() rather than the constant's own name.
     */
    public enum Events {
        EVENT_PREPARED("onPrepared"),
        EVENT_ERROR("onVideoError"),
        EVENT_PROGRESS("onVideoProgress"),
        EVENT_PLAYABLE_DURATION("onVideoAvailableProgress"),
        EVENT_SEEK("onVideoSeek"),
        EVENT_END("onVideoEnd"),
        EVENT_STALLED("onPlaybackStalled"),
        EVENT_RESUME("onPlaybackResume"),
        EVENT_READY_FOR_DISPLAY("onReadyForDisplay"),
        EVENT_ON_VIDEO_SIZE_CHANGE("onVideoSizeChanged"),
        EVENT_SAVE_CURR_FRAME_RESULT("onSaveCurrFrameResult");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private ThemedReactContext mThemedReactContext;
    private RCTEventEmitter mEventEmitter;

    /**
     * Created on the thread that builds the view; the progress runnable posted here reschedules
     * itself until a stop condition holds.
     */
    private Handler mProgressUpdateHandler = new Handler();
    private Runnable mProgressUpdateRunnable = null;

    /**
     * Set by onCompletion and cleared only by seekTo with a target before the end; while true the
     * progress runnable stops rescheduling.
     */
    private boolean isCompleted = false;

    /**
     * Target of the most recent seek in milliseconds; the progress runnable compares the current
     * position against it to decide when playback has visibly resumed.
     */
    private int currentSeekPos = 0;
    // Props from React
    private ScalableType mResizeMode = ScalableType.LEFT_TOP;
    private boolean mRepeat = false;
    private boolean mPaused = false;
    private boolean mMuted = false;
    private float mVolume = 1.0f;
    private boolean mPlayInBackground = false;
    private boolean mActiveStatePauseStatus = false;
    private boolean mMediaPlayerValid = false; // True if mMediaPlayer is in prepared, started, paused or completed state.
    /**
     * Latch so that only the first error broadcast for a source emits an event and releases the
     * player; setSrc and onHostDestroy clear it, and it also suppresses the connectivity-loss
     * pause.
     */
    private boolean isErrorHandled = false;
    /**
     * Duration in milliseconds captured in onPrepared; the buffered value below is derived from it
     * and the buffering percentage.
     */
    private int mVideoDuration = 0;
    private int mVideoBufferedDuration = 0;
    private static final String TAG = "VideoManager";

    /**
     * Guards the attach and detach work so the decoder is created and the receiver registered at
     * most once per attach cycle.
     */
    private boolean mAttached;

    /**
     * Inner class so the handlers can read and change the view's player, flags and emitter
     * directly; registered by initReceiver.
     */
    class MessageReceiver extends BroadcastReceiver {

        /**
         * Values matched against the "nErrType" extra; any other value, including the -1 default,
         * still emits an error event but with no failDesc entry.
         */
        static final int mErrorCodeUnknownError = 1000;
        static final int mErrorCodeSessionTimeOut = 1001;
        static final int mErrorCodeNetWorkAccess = 1002;
        static final int mErrorCodeNoMoreSpace = 1003;
        static final int mErrorCodeFailedGetKey = 1004;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jiandan.mobilelesson.action_download_progress": {
                    // Both counts default to 0 when the extra is missing and are sent to
                    // JavaScript as doubles.
                    int total = intent.getIntExtra("total", 0);
                    int complete = intent.getIntExtra("available", 0);

                    WritableMap event = Arguments.createMap();
                    event.putDouble(ReactTextureVideoView.EVENT_PROP_TOTAL_BYTES, total);
                    event.putDouble(ReactTextureVideoView.EVENT_PROP_PLAYABLE_DURATION, complete);
                    mEventEmitter.receiveEvent(getId(), Events.EVENT_PLAYABLE_DURATION.toString(), event);
                    break;
                }
                // A new key only matters while the player is not playing: reset returns it to the
                // idle state so beforePrepare can set a fresh data source.
                case "com.jiandan.mobilelesson.action_key_available":
                    if (mMediaPlayer != null) {
                        if (!mMediaPlayer.isPlaying()) {
                            mMediaPlayer.reset();
                            beforePrepare();
                        }
                    }
                    break;
                // Sleeps in 10 ms steps until beforePrepare has marked the data source set, so
                // prepareAsync is not issued before a source exists; any exception from the call
                // is printed and dropped.
                case "com.jiandan.mobilelesson.action_can_prepare":
                    if (mMediaPlayer != null) {
                        if (!mMediaPlayer.isPlaying()) {
                            try {
                                while (!isDataSourceSet()) {
                                    Thread.sleep(10);
                                }
                                mMediaPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case "com.jiandan.mobilelesson.action_error_comes": {
                    if (isErrorHandled) {
                        break;
                    }
                    // Set before building the event so a second error broadcast arriving later
                    // breaks out at the check above.
                    isErrorHandled = true;
                    int error = intent.getIntExtra("nErrType", -1);
                    String strMsg = intent.getStringExtra("errMsg");
                    WritableMap writableMap = Arguments.createMap();
                    // For 1001 the errMsg is parsed as JSON: failDesc is used when errorNo is
                    // absent or equals 0, so {"errorNo":0,"failDesc":"x"} yields "x" while
                    // {"errorNo":5,"failDesc":"x"} yields no description.
                    switch (error) {
                        case MessageReceiver.mErrorCodeUnknownError:
                            writableMap.putString(ReactTextureVideoView.EVENT_PROP_ERROR_DESCRIPTION,
                                    context.getString(R.string.play_error2));
                            break;
                        case MessageReceiver.mErrorCodeSessionTimeOut:
                            try {
                                JSONObject jsonError = new JSONObject(strMsg);
                                if (jsonError.has("errorNo")) {
                                    int errorNo = jsonError.getInt("errorNo");
                                    if (errorNo == 0) {
                                        if (jsonError.has("failDesc")) {
                                            String failDesc = jsonError.getString("failDesc");
                                            writableMap.putString(ReactTextureVideoView.EVENT_PROP_ERROR_DESCRIPTION,
                                                    failDesc);
                                        }
                                    }
                                } else {
                                    if (jsonError.has("failDesc")) {
                                        String failDesc = jsonError.getString("failDesc");
                                        writableMap.putString(ReactTextureVideoView.EVENT_PROP_ERROR_DESCRIPTION,
                                                failDesc);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case MessageReceiver.mErrorCodeNetWorkAccess:
                        case MessageReceiver.mErrorCodeFailedGetKey:
                            writableMap.putString(ReactTextureVideoView.EVENT_PROP_ERROR_DESCRIPTION,
                                    context.getString(R.string.server_net_error));
                            break;
                        case MessageReceiver.mErrorCodeNoMoreSpace:
                            writableMap.putString(ReactTextureVideoView.EVENT_PROP_ERROR_DESCRIPTION,
                                    context.getString(R.string.space_not_enough));
                            break;
                    }
                    // After reporting, the player is released and marked invalid, so later
                    // setPausedModifier calls only store the flag.
                    mEventEmitter.receiveEvent(getId(), Events.EVENT_ERROR.toString(), writableMap);
                    release(true);
                    mMediaPlayerValid = false;
                    break;
                }

                // Acts only when connectivity is reported lost for a valid player with no error
                // handled yet; clearing decoderValid makes the next unpause in setPausedModifier
                // restart the decoder.
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (isNoConnectivity) {
                        if (!ReactTextureVideoView.this.isErrorHandled && ReactTextureVideoView.this.mMediaPlayerValid
                                && mMediaPlayer != null) {
                            // Connectivity lost: pause playback and stop the decoder
                            setPausedModifier(true);
                            EtMediaDecoder.stop_decoder();
                            decoderValid = false;
                        }
                    }
                    break;
            }
        }
    }

    MessageReceiver receiver;

    /**
     * Registers one receiver for the app's own broadcasts and connectivity changes; on Android 13
     * and later it is registered as not exported, so other apps cannot deliver these actions to
     * it.
     */
    private void initReceiver() {
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jiandan.mobilelesson.action_key_available");
        filter.addAction("com.jiandan.mobilelesson.action_can_prepare");
        filter.addAction("com.jiandan.mobilelesson.action_download_progress");
        filter.addAction("com.jiandan.mobilelesson.action_error_comes");
        filter.addAction("com.jiandan.mobilelesson.action_player_prepared");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    private void createDecoder(final ThemedReactContext context, String user_name) {
        // Creation and start are done together and decoderValid is set afterwards, which
        // setPausedModifier and the connectivity handler use to know whether a restart is needed.
        EtMediaDecoder.create_decoder(context, user_name, "aaaaa");
        EtMediaDecoder.start_decoder();
        decoderValid = true;
    }

    /**
     * Marks the player invalid before stopping it so modifiers and seekTo stop touching it; the
     * field still refers to the released player, so mMediaPlayerValid is what guards later use.
     */
    public void cleanupMediaPlayerResources() {

        if (mMediaPlayer != null) {
            mMediaPlayerValid = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    /**
     * Registers for host lifecycle events so onHostDestroy can unregister the receiver, and builds
     * the progress runnable shared by setPausedModifier, seekTo and onSeekComplete.
     */
    public ReactTextureVideoView(final ThemedReactContext themedReactContext) {
        super(themedReactContext);
        mThemedReactContext = themedReactContext;
        mEventEmitter = themedReactContext.getJSModule(RCTEventEmitter.class);
        themedReactContext.addLifecycleEventListener(this);

        mProgressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop; setPausedModifier(false) or
                // onSeekComplete starts it again.
                if (!mMediaPlayerValid || isCompleted || mPaused)
                    return;

                if (mMediaPlayer != null) {
                    // Treats a position more than 800 ms away from the last seek target as resumed
                    // playback: after a seek to 10000, a position of 10900 differs by 900 and
                    // emits the event, and it keeps doing so on each tick while outside that
                    // window.
                    if (Math.abs(mMediaPlayer.getCurrentPosition() - currentSeekPos) > 800 && !mBuffering) {
                        mEventEmitter.receiveEvent(getId(), Events.EVENT_RESUME.toString(), null);
                    }
                }

                if (mMediaPlayer != null) {

                    WritableMap event = Arguments.createMap();
                    // Current position and the buffered estimate are both in milliseconds.
                    event.putDouble(EVENT_PROP_CURRENT_TIME, (mMediaPlayer.getCurrentPosition()));
                    event.putDouble(EVENT_PROP_PLAYABLE_DURATION, mVideoBufferedDuration);
                    mEventEmitter.receiveEvent(getId(), Events.EVENT_PROGRESS.toString(), event);
                }

                if (mProgressUpdateHandler != null) {
                    // Reposting after 500 ms gives roughly two progress events per second while
                    // playing.
                    mProgressUpdateHandler.postDelayed(mProgressUpdateRunnable, 500);
                }
            }
        };
    }

    /**
     * Expects "id" and "lessonId" keys; per-source state is reset before setPlayData so callbacks
     * for the new source start from an invalid, unprepared, error-free player.
     */
    public void setSrc(ReadableMap src) {
        sectionID = src.getString("id");
        lessonID = src.getString("lessonId");
        mMediaPlayerValid = false;
        isErrorHandled = false;
        mVideoDuration = 0;
        mVideoBufferedDuration = 0;
        // set source here
        setPlayData(src);
        // Registered after setPlayData because the buffering listener is set directly on
        // mMediaPlayer, which must be non-null by then.
        initMediaPlayerListener();
    }

    private void initMediaPlayerListener() {
        // Listeners
        setOnErrorListener(this);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnInfoListener(this);
        setOnVideoSizeChangedListener(this);
        setOnSeekCompleteListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    public void setResizeModeModifier(final ScalableType resizeMode) {
        mResizeMode = resizeMode;
    }

    public void setRepeatModifier(final boolean repeat) {
        mRepeat = repeat;
    }

    /**
     * The flag is stored even when the player is not yet valid, so applyModifiers in onPrepared
     * can apply it later.
     */
    public void setPausedModifier(final boolean paused) {
        mPaused = paused;

        if (!mMediaPlayerValid) {
            return;
        }

        if (mPaused) {
            if (mMediaPlayer.isPlaying()) {
                if (mProgressUpdateHandler != null) {
                    // Progress updates are removed before pausing so no events with a frozen
                    // position are sent while paused.
                    mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
                }
                pause();
            }
        } else {
            if (!mMediaPlayer.isPlaying()) {
                // Restarts the decoder if a connectivity loss stopped it, before the player asks
                // for more data.
                if (!decoderValid) {
                    // start decoder
                    EtMediaDecoder.start_decoder();
                    decoderValid = true;
                }

                start();

                // Setup the progress update listener
                if (mProgressUpdateHandler != null) {
                    mProgressUpdateHandler.post(mProgressUpdateRunnable);
                }
            }
        }
    }

    public void setMutedModifier(final boolean muted) {
        mMuted = muted;

        if (!mMediaPlayerValid) {
            return;
        }
    }

    public void setVolumeModifier(final float volume) {
        mVolume = volume;
        setMutedModifier(mMuted);
    }

    public void setRateModifier(final float rate) {
        // Playback rate is not applied
    }

    /**
     * Called from onPrepared to replay props that arrived before preparation; of the three, only
     * the paused state acts on the player.
     */
    public void applyModifiers() {
        setResizeModeModifier(mResizeMode);
        setRepeatModifier(mRepeat);
        setPausedModifier(mPaused);
    }

    public void setPlayInBackground(final boolean playInBackground) {
        mPlayInBackground = playInBackground;
    }

    /**
     * The decoder attaches the lesson and section data to the player; the data-source flag is set
     * only when this succeeds, which is what releases the wait in the can_prepare handler.
     */
    public void beforePrepare() {
        try {
            EtMediaDecoder.prepare_to_decode(mMediaPlayer, lessonID, sectionID);
            setDataSourceSet(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below are the listeners for the MediaPlayer
     */

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Forwards the decoded frame size unchanged as integer width and height.
        WritableMap event = Arguments.createMap();
        event.putInt(EVENT_PROP_WIDTH, width);
        event.putInt(EVENT_PROP_HEIGHT, height);
        mEventEmitter.receiveEvent(getId(), Events.EVENT_ON_VIDEO_SIZE_CHANGE.toString(), event);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // 判断是否需要触发resume事件
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mPaused) {
            mEventEmitter.receiveEvent(getId(), Events.EVENT_RESUME.toString(), null);
        }
        // seekTo removed the progress runnable, so it is reposted here; when paused it returns on
        // its first run.
        if (mProgressUpdateHandler != null)
            mProgressUpdateHandler.post(mProgressUpdateRunnable);
    }

    /**
     * Called when the media file is ready for playback.
     *
     * @param mediaPlayer
     *            - the MediaPlayer that is ready for playback
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // From here on modifiers and seekTo act on the player; the duration is in milliseconds and
        // feeds the buffered estimate.
        mMediaPlayerValid = true;
        mVideoDuration = mediaPlayer.getDuration();

        // Create map of metadata
        WritableMap player = Arguments.createMap();
        player.putDouble(EVENT_PROP_DURATION, mVideoDuration);
        player.putDouble(EVENT_PROP_CURRENT_TIME, mediaPlayer.getCurrentPosition());

        mEventEmitter.receiveEvent(getId(), Events.EVENT_PREPARED.toString(), player);
        // Announces preparation to the app as a broadcast as well, then replays the stored props
        // so a source set while unpaused begins playing.
        getContext().sendBroadcast(new Intent("com.jiandan.mobilelesson.action_player_prepared"));
        applyModifiers();
    }

    /**
     * Handles media player errors.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The codes are nested under "error" as what and extra.
        WritableMap error = Arguments.createMap();
        error.putInt(EVENT_PROP_WHAT, what);
        error.putInt(EVENT_PROP_EXTRA, extra);

        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);

        mEventEmitter.receiveEvent(getId(), Events.EVENT_ERROR.toString(), event);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
        // Start of buffering reports a stall and suppresses the runnable's resume check until
        // buffering ends.
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            mBuffering = true;
            mEventEmitter.receiveEvent(getId(), Events.EVENT_STALLED.toString(), Arguments.createMap());
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            if (mMediaPlayer == null || mMediaPlayerValid || mPaused) {
                mEventEmitter.receiveEvent(getId(), Events.EVENT_RESUME.toString(), Arguments.createMap());
            }

            mBuffering = false;
            break;
        // The first rendered frame is reported as a resume; returning false below leaves the info
        // unconsumed.
        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            mEventEmitter.receiveEvent(getId(), Events.EVENT_RESUME.toString(), Arguments.createMap());
            break;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Converts the buffering percentage to milliseconds: a 200000 ms video at 37 percent gives
        // 74000.
        mVideoBufferedDuration = (int) Math.round((mVideoDuration * percent) / 100.0);
    }

    @Override
    public void seekTo(int pos) {
        // Ignored until onPrepared has run; the seek event carries both the position before the
        // seek and the target.
        if (mMediaPlayerValid) {
            WritableMap event = Arguments.createMap();
            event.putDouble(EVENT_PROP_CURRENT_TIME, getCurrentPosition());
            event.putDouble(EVENT_PROP_SEEK_TIME, pos);

            mEventEmitter.receiveEvent(getId(), Events.EVENT_SEEK.toString(), event);

            // Recording the target and reporting a stall before seeking lets the progress runnable
            // emit resume once the position moves over 800 ms past it.
            currentSeekPos = pos;
            mEventEmitter.receiveEvent(getId(), Events.EVENT_STALLED.toString(), null);
            super.seekTo(pos);

            if (mProgressUpdateHandler != null) {
                // Progress is stopped during the seek and restarted in onSeekComplete.
                mProgressUpdateHandler.removeCallbacks(mProgressUpdateRunnable);
            }
            if (isCompleted) {
                // A seek only leaves the ended state when the duration is known and the target is
                // before it: with 60000 ms, seeking to 30000 clears the flag but seeking to 60000
                // keeps it.
                if (mVideoDuration != 0 && pos < mVideoDuration) {
                    isCompleted = false;
                }
            }

        }
    }

    /**
     * Handler for the OnCompletion event for the player
     *
     * @param mp
     *            - the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Setting the flag stops the progress runnable on its next run.
        isCompleted = true;
        mEventEmitter.receiveEvent(getId(), Events.EVENT_END.toString(), null);
    }

    public void saveCurrFrame() {
        // A view with no size cannot give a bitmap, so msg 0 is sent as the failure result.
        if (getWidth() == 0 || getHeight() == 0) {
            WritableMap errorMap = Arguments.createMap();
            errorMap.putInt("msg", 0);
            mEventEmitter.receiveEvent(getId(), Events.EVENT_SAVE_CURR_FRAME_RESULT.toString(), errorMap);
            return;
        }
        // Scales the capture to 550 px wide while keeping the aspect ratio: a 1100 by 620 view
        // gives a scale of 2 and a 550 by 310 bitmap.
        float scale = getWidth() / 550f;
        Bitmap bitmap = getBitmap((int) (getWidth() / scale), (int) (getHeight() / scale));
        BufferedOutputStream bos = null;
        File imageFile = null;
        try {
            imageFile = new File(getContext().getExternalCacheDir(), CURR_VIDEO_FRAME_NAME);
            bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            // Written as JPEG at quality 85; on success msg 1 comes with a file URI to the cached
            // image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            bos.close();

            WritableMap imageMap = Arguments.createMap();
            Uri imageUri = Uri.fromFile(imageFile);
            imageMap.putString("currFrameUri", imageUri.toString());
            imageMap.putInt("msg", 1);
            mEventEmitter.receiveEvent(getId(), Events.EVENT_SAVE_CURR_FRAME_RESULT.toString(), imageMap);
        } catch (Exception e) {
            // Any failure while writing reports msg 0, then closes the stream if it was opened.
            WritableMap errorMap = Arguments.createMap();
            errorMap.putInt("msg", 0);
            mEventEmitter.receiveEvent(getId(), Events.EVENT_SAVE_CURR_FRAME_RESULT.toString(), errorMap);
            e.printStackTrace();
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /*
     * ON lifecycle event listeners
     */
    /**
     * Handles the OnStart lifecycle event
     */
    @Override
    public void onHostResume() {
    }

    /**
     * Handles the OnPause lifecycle event
     */
    @Override
    public void onHostPause() {
    }

    /**
     * Handles the OnDestroy lifecycle event
     */
    @Override
    public void onHostDestroy() {
        // Unregisters through the React context and nulls the field, so onDetachedFromWindow does
        // not unregister the same receiver again.
        isErrorHandled = false;
        if (receiver != null) {
            mThemedReactContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Invalidated before the base class detaches so callbacks and modifiers stop using the
        // player; the teardown below runs only if attach work was done.
        mMediaPlayerValid = false;
        super.onDetachedFromWindow();
        if (mAttached) {
            if (receiver != null) {
                getContext().unregisterReceiver(receiver);
            }
            // Clearing mAttached lets the next attach create the decoder and register a receiver
            // again.
            receiver = null;
            mAttached = false;
            super.release(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The user name comes from the "global_et" preferences under "userName", defaulting to
        // empty, and is passed to the decoder before the receiver starts taking broadcasts.
        if (!mAttached) {
            SharedPreferences mSharedPreferences = mThemedReactContext.getSharedPreferences("global_et",
                    Context.MODE_PRIVATE);
            String user_name = mSharedPreferences.getString("userName", "");
            createDecoder(mThemedReactContext, user_name);

            mAttached = true;
            initReceiver();
        }
    }

    /**
     * MediaController capability queries answer with fixed values; pausing and seeking in both
     * directions are always reported as allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

}
