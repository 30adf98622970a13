/*
 * Bridges a native sketch view to React Native under the name "SketchView". Four props pass
 * drawing permission, move permission and pen style to the view. Seven named commands reach
 * receiveCommand as integer ids. An image decoded by the setImage command is kept in a static
 * field shared by every view of this manager, so a later setBitmap command can apply it to any
 * view.
 */
package com.elberix.rn.viewmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.elberix.rn.view.SketchView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class SketchViewManager extends SimpleViewManager<SketchView> {
    @Override
    public String getName() {
        return "SketchView";
    }

    /**
     * The JS side sends these names. getCommandsMap pairs each with the id below and
     * receiveCommand switches on that id, so a name and its id must change together.
     */
    private static final String CMD_CLEAR_NAME = "clear";
    private static final String CMD_SET_BITMAP_NAME = "setBitmap";
    private static final String CMD_PRE_STROKE_NAME = "preStroke";
    private static final String CMD_NEXT_STROKE_NAME = "nextStroke";
    private static final String CMD_SAVE_SKETCH_NAME = "saveSketch";
    private static final String CMD_SET_DRAW_NAME = "setDraw";
    private static final String CMD_SET_IMAGE_NAME = "setImage";

    private static final int CMD_CLEAR_ID = 1;
    private static final int CMD_SET_BITMAP_ID = 2;
    private static final int CMD_PRE_STROKE_ID = 3;
    private static final int CMD_NEXT_STROKE_ID = 4;
    private static final int CMD_SAVE_SKETCH_ID = 5;
    private static final int CMD_SET_DRAW = 6;
    private static final int CMD_SET_IMAGE = 7;

    /**
     * Static, so one bitmap is shared by all SketchView instances. It stays null until setImage
     * assigns it, and each later setImage replaces it.
     */
    public static Bitmap imageBitmap;

    @Override
    protected SketchView createViewInstance(ThemedReactContext reactContext) {
        return new SketchView(reactContext);
    }

    @ReactProp(name = "drawState")
    public void setDrawState(SketchView view, boolean curDrawState) {
        view.setCanDraw(curDrawState);
    }

    @ReactProp(name = "moveState")
    public void setMoveState(SketchView view, boolean curMoveState) {
        view.setCanMove(curMoveState);
    }

    @ReactProp(name = "penColor")
    public void setPenColor(SketchView view, String curPenColor) {
        // Each pen prop supplies one half of the style: here the colour with width -1, and in
        // setPenWidth the width with a null colour.
        view.setPenStyle(-1, curPenColor);
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(SketchView view, int curPenWidth) {
        view.setPenStyle(curPenWidth, null);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_CLEAR_NAME, CMD_CLEAR_ID,
                CMD_SET_BITMAP_NAME, CMD_SET_BITMAP_ID,
                CMD_PRE_STROKE_NAME, CMD_PRE_STROKE_ID,
                CMD_NEXT_STROKE_NAME, CMD_NEXT_STROKE_ID,
                CMD_SAVE_SKETCH_NAME, CMD_SAVE_SKETCH_ID,
                CMD_SET_DRAW_NAME, CMD_SET_DRAW,
                CMD_SET_IMAGE_NAME, CMD_SET_IMAGE);
    }

    @Override
    public void receiveCommand(SketchView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case CMD_CLEAR_ID:
                root.cleanUp();
                break;
            case CMD_SET_BITMAP_ID:
                // Before any setImage has stored a bitmap, setBitmap does nothing.
                if (imageBitmap != null) root.setImageBitmap(imageBitmap);
                break;
            case CMD_PRE_STROKE_ID:
                root.preStroke();
                break;
            case CMD_NEXT_STROKE_ID:
                root.nextStroke();
                break;
            case CMD_SAVE_SKETCH_ID:
                // With no args the flag defaults to true; otherwise the first element is read as a
                // boolean.
                root.saveToExternalStorage(args != null ? args.getBoolean(0) : true);
                break;
            case CMD_SET_DRAW:
                root.setCanDraw(args != null ? args.getBoolean(0) : true);
                break;
            case CMD_SET_IMAGE:
                String imagePath = args.getString(0);
                Log.e("receiveCommand: ", String.valueOf(imagePath));
                if (imagePath != null) {
                    //解码图片的参数
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    //默认的 ARGB_8888 每像素占 4 字节，RGB_565 占用的空间更小
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    imageBitmap = BitmapFactory.decodeFile(Uri.parse(imagePath).getPath(), options);
                    // The view gets a black background, then the new bitmap, then cleanUp, which
                    // is the same call the clear command makes.
                    root.setBackgroundColor(Color.BLACK);
                    root.setImageBitmap(imageBitmap);
                    root.cleanUp();
                }
                break;
            default:
                break;
        }
    }

}
