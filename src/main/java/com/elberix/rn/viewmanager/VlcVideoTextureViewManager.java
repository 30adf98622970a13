/*
 * Exposes VlcVideoTextureView to React Native. The "paused" and "source" props pass through to the
 * view, and three named commands seek, change the play rate or save the current frame. The context
 * passed to the latest createViewInstance is kept in a field and handed to the view when its
 * source is set.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.VlcVideoTextureView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class VlcVideoTextureViewManager extends SimpleViewManager<VlcVideoTextureView>  {
   private static final String CMD_NAME_SEEK = "seekVideo"; // 视频播放进度
    private static final int CMD_ID_SEEK = 1;
    private static final String CMD_NAME_SET_PLAY_RATE = "setPlayRate"; // 设置播放速率
    private static final int CMD_ID_SET_PLAY_RATE = 2;

    private static final String CMD_NAME_SAVE_CURR_FRAME = "saveCurrFrame"; // 保存当前帧
    private static final int CMD_ID_SAVE_CURR_FRAME = 3;

    /**
     * Each createViewInstance overwrites this, so with several views setSource hands over the
     * context from the most recent one.
     */
    private ThemedReactContext reactContext;

    @Override
    public String getName() {
        return "VlcVideoTextureView";
    }

    /**
     * 创建供 RN 使用的视图实例
     */
    @Override
    protected VlcVideoTextureView createViewInstance(ThemedReactContext reactContext) {
        this.reactContext = reactContext;
        return new VlcVideoTextureView(reactContext);
    }

    /**
     * 设置是否暂停播放视频
     *
     * 参数名称要与 RN 端一致。
     */
    @ReactProp(defaultBoolean = false, name = "paused")
    public void setPause(VlcVideoTextureView videoView, boolean paused) {
        videoView.pauseVideo(paused);
    }

    /**
     * 设置视频播放路径
     *
     * @param videoView 视频播放器组件
     * @param srcObj    视频源
     */
    @ReactProp(name = "source")
    public void setSource(VlcVideoTextureView videoView, ReadableMap srcObj) {
        // Only the nested "sectionData" map reaches the view, and each source change calls init
        // again.
        videoView.init(reactContext, srcObj.getMap("sectionData"));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_NAME_SEEK, CMD_ID_SEEK,
                CMD_NAME_SET_PLAY_RATE, CMD_ID_SET_PLAY_RATE,
                CMD_NAME_SAVE_CURR_FRAME, CMD_ID_SAVE_CURR_FRAME);
    }

    @Override
    public void receiveCommand(VlcVideoTextureView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case CMD_ID_SEEK:
                // Without args the seek and rate commands return at once and leave the view
                // untouched.
                if (args == null) return;
                // JS numbers arrive as doubles and the cast truncates them, e.g. 12345.9 becomes
                // 12345.
                root.seekTo((long) (args.getDouble(0)));
                break;
            case CMD_ID_SET_PLAY_RATE:
                if (args == null) return;
                root.setPlayRate(args.getDouble(0));
                break;
            case CMD_ID_SAVE_CURR_FRAME:
                // saveCurrFrame reads no args, so it runs even when args is null.
                root.saveCurrFrame();
                break;
            default:
                break;
        }
    }

}
