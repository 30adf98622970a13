/*
 * Exposes a native camera preview to React Native under the JS name "CameraPreview". Each instance
 * is a CameraPreview built from the themed context. Three boolean props go straight to the view.
 * Three command names map to integer ids, and receiveCommand turns each id back into a call on the
 * view. Both picture commands reach the same takePicture method and differ only in the boolean
 * they pass.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.CameraPreview;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class CameraPreviewManager extends SimpleViewManager<CameraPreview> {

    /**
     * Each name and id pair below must match an entry in getCommandsMap and a case in
     * receiveCommand, or JS cannot reach that command.
     */
    private static final String CMD_TAKE_PICTURE = "takePicture";
    private static final int CMD_TAKE_PICTURE_ID = 1;

    private static final String CMD_SWITCH_CAMERA = "switchCamera";
    private static final int CMD_SWITCH_CAMERA_ID = 2;

    private static final String CMD_TAKEPICTURE_SAVE = "takePictureAndSave";
    private static final int CMD_TAKEPICTURE_SAVE_ID = 3;

    @Override
    public String getName() {
        return "CameraPreview";
    }

    @Override
    protected CameraPreview createViewInstance(ThemedReactContext reactContext) {
        return new CameraPreview(reactContext);
    }

    @ReactProp(name = "isBackCamera")
    public void setIsBackCamera(CameraPreview cameraPreview, boolean isBackCamera) {
        cameraPreview.setIsBackCamera(isBackCamera);
    }
    @ReactProp(name = "needTapToFocus")
    public void setNeedTapToFocus(CameraPreview cameraPreview, boolean needTapToFocus) {
        cameraPreview.setNeedTapToFocus(needTapToFocus);
    }
    @ReactProp(name = "needFaceDetection")
    public void setNeedFaceDetection(CameraPreview cameraPreview, boolean needFaceDetection) {
        cameraPreview.setNeedFaceDetection(needFaceDetection);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // The six arguments build three name-to-id entries; JS resolves a command name here and
        // the id comes back to receiveCommand.
        return MapBuilder.of(
                CMD_TAKE_PICTURE, CMD_TAKE_PICTURE_ID,
                CMD_SWITCH_CAMERA, CMD_SWITCH_CAMERA_ID,
                CMD_TAKEPICTURE_SAVE, CMD_TAKEPICTURE_SAVE_ID);
    }

    @Override
    public void receiveCommand(CameraPreview root, int commandId, @Nullable ReadableArray args) {
        // The args array is never read, and an id with no case falls through the switch without
        // doing anything.
        switch (commandId) {
            case CMD_TAKE_PICTURE_ID:
                // The plain takePicture command passes false, while takePictureAndSave below
                // passes true.
                root.takePicture(false);
                break;
            case CMD_SWITCH_CAMERA_ID:
                root.switchCamera();
                break;
            case CMD_TAKEPICTURE_SAVE_ID:
                root.takePicture(true);
                break;
        }
    }


}
