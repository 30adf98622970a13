/*
 * Exposes SketchView2 to React Native as "SketchView2". Six drawing props (image url, pen colour
 * and width, rubber width, dash line and line mode) are forwarded unchanged to the view. Two
 * commands exist. setBitmap gives the view the static bitmap held by SketchViewManager, which
 * CropImageViewManager fills after a crop. saveSketch asks the view to save itself as a JPG.
 */
package com.elberix.rn.viewmanager;

import android.graphics.Bitmap;

import com.elberix.rn.view.sketchview2.SketchView2;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class SketchView2Manager extends SimpleViewManager<SketchView2>  {


    /**
     * Nothing assigns this one: the setBitmap command reads SketchViewManager.imageBitmap, which
     * the camera, the cropper and setImage set.
     */
    public static Bitmap imageBitmap;
    /**
     * These names and ids must match getCommandsMap and the cases in receiveCommand.
     */
    private static final String CMD_SET_BITMAP_NAME = "setBitmap";
    private static final int CMD_SET_BITMAP_ID = 1;
    private static final String CMD_SAVE_SKETCH_NAME = "saveSketch";
    private static final int CMD_SAVE_SKETCH_ID = 2;

    @Override
    public String getName() {
        return "SketchView2";
    }

    @Override
    protected SketchView2 createViewInstance(ThemedReactContext reactContext) {
        return new SketchView2(reactContext);
    }

    @ReactProp(name = "imgUrl")
    public void setImgUrl(final SketchView2 sketchView, final String imgUrl) {
        // The url string is passed as given, including null when the prop is removed.
        sketchView.setImgUrl(imgUrl);
    }


    @ReactProp(name = "penColor")
    public void setPenColor(final SketchView2 sketchView, final String penColor) {
        sketchView.setPenColor(penColor);
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(final SketchView2 sketchView, final int penWidth) {
        sketchView.setPenWidth(penWidth);
    }

    @ReactProp(name = "rubberWidth")
    public void setRubberWidth(final SketchView2 sketchView, final int rubberWidth) {
        sketchView.setRubberWidth(rubberWidth);
    }

    @ReactProp(name = "enableDashLine")
    public void enableDashLine(final SketchView2 sketchView, final boolean enable) {
        // The JS prop enableDashLine maps to the view's setDashPathEffect.
        sketchView.setDashPathEffect(enable);
    }

    @ReactProp(name = "lineMode")
    public void setLineMode(final SketchView2 sketchView, final int lineMode) {
        sketchView.setLineMode(lineMode);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_SET_BITMAP_NAME, CMD_SET_BITMAP_ID,
                CMD_SAVE_SKETCH_NAME, CMD_SAVE_SKETCH_ID
        );
    }

    @Override
    public void receiveCommand(SketchView2 root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            // The bitmap is read from SketchViewManager, not from this class. It stays null until
            // something such as CropImageViewManager's crop callback assigns it, and a null bitmap
            // makes the command do nothing.
            case CMD_SET_BITMAP_ID:
                if(SketchViewManager.imageBitmap != null)
                    root.setImageBitmap(SketchViewManager.imageBitmap);
                break;
            case CMD_SAVE_SKETCH_ID:
                // Saving happens inside the view, and this command sends nothing back to JS.
                root.saveToJPG();
                break;
            // Unknown ids are ignored, and args is never read.
            default:break;
        }
    }


}
