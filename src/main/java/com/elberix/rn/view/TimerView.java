/*
 * Runs two independent repeating ticks on one Handler, a count-up timer and a countdown, and sends
 * each tick to JavaScript as a topChange event tagged with eventType. Each start method cancels
 * pending messages of its own kind, records an elapsedRealtime start and posts the first tick one
 * interval later; each tick posts the next. Detaching the view cancels both.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TimerView extends View {

    private static final String EVENT_TYPE = "eventType";
    private static final String EMIT_COUNT_DOWN = "countDown";
    private static final String EMIT_TIMMER = "timmer";

    private long startTime = 0;
    private long startTimeCount = 0;
    private int intervalTime = 500;
    private int intervalTimeCount = 500;
    private int millisInFuture = 500;

    /**
     * Message codes keep the two ticks apart, so removeMessages cancels only one kind.
     */
    private final int MESSAGE_TIMMER = 1;
    private final int MESSAGE_COUNT_DOWN = 2;
    private RCTEventEmitter mEventEmitter;

    public TimerView(Context context) {
        super(context);
        // The context must be a ThemedReactContext, as a React Native view manager supplies;
        // anything else fails this cast.
        mEventEmitter = ((ThemedReactContext) context).getJSModule(RCTEventEmitter.class);
    }

    public void startCountDown(int millisInFuture, int interval) {
        this.intervalTimeCount = interval;
        this.millisInFuture = millisInFuture;
        timeHandler.removeMessages(MESSAGE_COUNT_DOWN);
        startTimeCount = SystemClock.elapsedRealtime();
        timeHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, this.intervalTimeCount);
    }

    public void stopCountDown() {
        timeHandler.removeMessages(MESSAGE_COUNT_DOWN);
    }

    public void startTimmer(int interval) {
        this.intervalTime = interval;
        timeHandler.removeMessages(MESSAGE_TIMMER);
        startTime = SystemClock.elapsedRealtime();
        timeHandler.sendEmptyMessageDelayed(MESSAGE_TIMMER, interval);
    }

    public void stopTimmer() {
        timeHandler.removeMessages(MESSAGE_TIMMER);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCountDown();
        stopTimmer();
    }

    /**
     * Built with no Looper, this Handler runs ticks on the thread that created the view.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_TIMMER) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long elapsedTime = elapsedRealtime - startTime;
                // Rounds elapsed clock time down to whole intervals instead of counting ticks, so
                // late ticks don't pile up: interval 500 and 1230 ms elapsed report 1000.
                long outputTime = elapsedTime / intervalTime;
                notifyReactNative(EMIT_TIMMER, outputTime * intervalTime, 0);
                timeHandler.sendEmptyMessageDelayed(MESSAGE_TIMMER, intervalTime);
            } else if (msg.what == MESSAGE_COUNT_DOWN) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long elapsedTime = elapsedRealtime - startTimeCount;
                long outputTime = elapsedTime / intervalTimeCount;
                // Example: 3000 ms with interval 1000 and 2010 ms elapsed gives 2 intervals and
                // 1000 left; a tick at 3005 ms reports 0 and posts no further tick.
                long countDown = millisInFuture - outputTime * intervalTimeCount;
                notifyReactNative(EMIT_COUNT_DOWN, countDown, millisInFuture);
                if (countDown > 0) {
                    timeHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, intervalTimeCount);
                }
            }
        }
    };


    private void notifyReactNative(String type, long currentMillis, long totalMillis) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_TYPE, type);
        // Cast to int, so times past about 24.8 days wrap.
        event.putInt("millis", (int) currentMillis);
        event.putInt("totalMillis", (int) totalMillis);
        mEventEmitter.receiveEvent(
                this.getId(),
                "topChange",
                event);
    }

}
