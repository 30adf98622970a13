/*
 * Bridges ReactTextureVideoView to JS as "RCTVideo". Most props set a matching modifier on the
 * view. The src prop only passes its nested sectionData map to the view. The manager exports one
 * direct event type per ReactTextureVideoView.Events value, plus view constants that map scale
 * names to ordinal strings; setResizeMode parses those strings back. One command saves the current
 * frame.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.ReactTextureVideoView;
import com.elberix.rn.view.ScalableType;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactVideoViewManager extends SimpleViewManager<ReactTextureVideoView> {

    /**
     * The JS component name returned by getName.
     */
    public static final String REACT_CLASS = "RCTVideo";
    public static final String PROP_SRC = "src";
    public static final String PROP_PAUSED = "paused";
    public static final String PROP_MUTED = "muted";
    public static final String PROP_VOLUME = "volume";
    public static final String PROP_SEEK = "seek";
    public static final String PROP_RATE = "rate";
    public static final String PROP_RESIZE_MODE = "resizeMode";
    public static final String PROP_REPEAT = "repeat";
    public static final String PROP_CONTROLS = "controls";
    public static final String PROP_PLAY_IN_BACKGROUND = "playInBackground";

    /**
     * The key inside the src map whose nested map is the only part of src passed to the view.
     */
    public static final String PROP_SECTION_DATA = "sectionData";
    public static final String PROP_LESSON_ID = "lessonId";
    public static final String PROP_COURSE_ID= "courseId";
    public static final String PROP_SECTION_ID = "id";
    public static final String PROP_SECTION_PATH = "path";
    public static final String PROP_SECTION_KEY = "key";
    private static final String PROP_USER_ID = "userID";

    /**
     * This name and id must match the single entry in getCommandsMap and the case in
     * receiveCommand.
     */
    private static final String CMD_SAVE_CURR_FRAME_NAME = "saveCurrFrame";
    private static final int CMD_SAVE_CURR_FRAME_ID = 1;


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ReactTextureVideoView createViewInstance(ThemedReactContext themedReactContext) {
        return new ReactTextureVideoView(themedReactContext);
    }

    /**
     * Calls super first, then releases the media player so a dropped view no longer holds it, and
     * the context no longer holds the view.
     */
    @Override
    public void onDropViewInstance(ReactTextureVideoView view) {
        super.onDropViewInstance(view);
        view.cleanupMediaPlayerResources();
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event's toString is used both as the event type and as its registrationName, so the
        // JS handler prop has the same name as the event.
        MapBuilder.Builder builder = MapBuilder.builder();
        for (ReactTextureVideoView.Events event : ReactTextureVideoView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Nullable
    @Override
    public Map getExportedViewConstants() {
        // The values are ordinals turned into strings at runtime from the ScalableType enum. If JS
        // sends them back unchanged as resizeMode, setResizeMode's parseInt and index into
        // values() find the same constant even if the enum order changes.
        return MapBuilder.of(
                "ScaleNone", Integer.toString(ScalableType.LEFT_TOP.ordinal()),
                "ScaleToFill", Integer.toString(ScalableType.FIT_XY.ordinal()),
                "ScaleAspectFit", Integer.toString(ScalableType.FIT_CENTER.ordinal()),
                "ScaleAspectFill", Integer.toString(ScalableType.CENTER_CROP.ordinal())
        );
    }



    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_SAVE_CURR_FRAME_NAME, CMD_SAVE_CURR_FRAME_ID
        );
    }

    @Override
    public void receiveCommand(ReactTextureVideoView root, int commandId, @Nullable ReadableArray args) {
        // The only case is the frame save; any other id does nothing.
        switch (commandId) {
            case CMD_SAVE_CURR_FRAME_ID:
                root.saveCurrFrame();
        }
    }

    @ReactProp(name = PROP_SRC)
    public void setSrc(final ReactTextureVideoView videoView, @Nullable ReadableMap src) {
        // The method returns early when src is null or its sectionData entry is null, so the view
        // keeps its current source.
        if (src == null)
            return;
        ReadableMap map = null;
        if((map = src.getMap(PROP_SECTION_DATA)) == null)
            return;
        videoView.setSrc(map);
    }

    @ReactProp(name = PROP_RESIZE_MODE)
    public void setResizeMode(final ReactTextureVideoView videoView, @Nullable String resizeMode) {
        // resizeMode must be one of the exported ordinal strings, and it must be within the range
        // of ScalableType.values(). A removed prop (null) goes back to the view's LEFT_TOP.
        videoView.setResizeModeModifier(resizeMode == null ? ScalableType.LEFT_TOP : ScalableType.values()[Integer.parseInt(resizeMode)]);
    }


    /**
     * The default of false is applied when the prop is removed from JS.
     */
    @ReactProp(name = PROP_REPEAT, defaultBoolean = false)
    public void setRepeat(final ReactTextureVideoView videoView, final boolean repeat) {
        videoView.setRepeatModifier(repeat);
    }

    @ReactProp(name = PROP_PAUSED, defaultBoolean = false)
    public void setPaused(final ReactTextureVideoView videoView, final boolean paused) {
        videoView.setPausedModifier(paused);
    }

    @ReactProp(name = PROP_MUTED, defaultBoolean = false)
    public void setMuted(final ReactTextureVideoView videoView, final boolean muted) {
        videoView.setMutedModifier(muted);
    }

    /**
     * When the prop is removed, volume goes back to 1.0 rather than 0.
     */
    @ReactProp(name = PROP_VOLUME, defaultFloat = 1.0f)
    public void setVolume(final ReactTextureVideoView videoView, final float volume) {
        videoView.setVolumeModifier(volume);
    }

    @ReactProp(name = PROP_SEEK)
    public void setSeek(final ReactTextureVideoView videoView, final float seek) {
        // Math.round gives the nearest int, with halves rounding up: 12.4 gives 12 and 12.5 gives
        // 13. Without a defaultFloat, a removed prop arrives as 0 and seeks to the start.
        videoView.seekTo(Math.round(seek));
    }

    @ReactProp(name = PROP_RATE)
    public void setRate(final ReactTextureVideoView videoView, final float rate) {
        // The rate is passed unchanged; without a defaultFloat, a removed prop arrives as 0.
        videoView.setRateModifier(rate);
    }


}
