/*
 * Exposes TimerView to React Native as "TimerView" and starts it in one of two modes. One is a
 * repeating timer ticking every intervalTime; the other is a countdown of millisInFuture ticking
 * every intervalTime. Either the "data" prop or one of two commands chooses the mode.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.TimerView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class TimerViewManager extends SimpleViewManager<TimerView> {
    @Override
    public String getName() {
        return "TimerView";
    }

    private static final String CMD_COUNT_DOWN_NAME = "countDown";
    private static final String CMD_TIMMER_NAME = "timmer";

    private static final int CMD_COUNT_DOWN_ID = 1;
    private static final int CMD_TIMMER_ID = 2;

    @Override
    protected TimerView createViewInstance(ThemedReactContext reactContext) {
        return new TimerView(reactContext);
    }

    /**
     * All three keys are read whatever the mode. For example, {timer:false, intervalTime:1000,
     * millisInFuture:60000} calls startCountDown(60000, 1000), while timer:true calls
     * startTimmer(1000) and ignores millisInFuture.
     */
    @ReactProp(name = "data")
    public void setData(TimerView view, ReadableMap data) {
        boolean isTimer = data.getBoolean("timer");
        int intervalTime = data.getInt("intervalTime");
        int millisInFuture = data.getInt("millisInFuture");
        if (isTimer) {
            view.startTimmer(intervalTime);
        } else {
            view.startCountDown(millisInFuture, intervalTime);
        }
    }


    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_COUNT_DOWN_NAME, CMD_COUNT_DOWN_ID,
                CMD_TIMMER_NAME, CMD_TIMMER_ID);
    }

    @Override
    public void receiveCommand(TimerView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case CMD_COUNT_DOWN_ID:
                // countDown expects [millisInFuture, intervalTime]; with no args both are 0.
                int millisInFuture = args != null ? args.getInt(0) : 0;
                int intervalTime = args != null ? args.getInt(1) : 0;
                root.startCountDown(millisInFuture, intervalTime);
                break;
            case CMD_TIMMER_ID:
                // Reuses the intervalTime declared in the case above, since switch cases share one
                // scope; timmer expects [intervalTime]. Unmatched ids do nothing.
                intervalTime = args != null ? args.getInt(0) : 0;
                root.startTimmer(intervalTime);
                break;
        }
    }

}
