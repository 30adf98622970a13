/*
 * Exposes SketchView4ContentView to React Native as "SketchView4": a drawing surface over content
 * chosen by the data prop. setData reads type, note and url from the map, and setDataByType builds
 * a child view for that type. The child is a web view, a vertical column of Glide-loaded images,
 * or a single image. It is handed to the view, and then the note string is given to initDrawData.
 * The saveSketch command asks the view for its draw data string and sends it to JS in a
 * "topChange" event tagged with eventType "drawData".
 */
package com.elberix.rn.viewmanager;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baijiayun.glide.Glide;
import com.elberix.rn.view.QuestionTitleWebView;
import com.elberix.rn.view.SketchView4ContentView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SketchView4Manager extends SimpleViewManager<SketchView4ContentView> {


    public static Bitmap imageBitmap;
    private static final String CMD_SET_BITMAP_NAME = "setBitmap";
    /**
     * setBitmap is exported with id 1, but receiveCommand has no case for it, so that id reaches
     * the default branch.
     */
    private static final int CMD_SET_BITMAP_ID = 1;
    private static final String CMD_SAVE_SKETCH_NAME = "saveSketch";
    private static final int CMD_SAVE_SKETCH_ID = 2;

    @Override
    public String getName() {
        return "SketchView4";
    }

    @Override
    protected SketchView4ContentView createViewInstance(ThemedReactContext reactContext) {
        return new SketchView4ContentView(reactContext);
    }

    @ReactProp(name = "data")
    public void setData(final SketchView4ContentView sketchView, final ReadableMap data) {
        // The note string is passed on as the draw data, and url is the resource address for the
        // chosen content type.
        String type = data.getString("type");
        String note = data.getString("note");
        String url = data.getString("url");
        setDataByType(type, note, url, sketchView);
    }

    @ReactProp(name = "penColor")
    public void setPenColor(final SketchView4ContentView sketchView, final String penColor) {
        sketchView.setPenColor(penColor);
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(final SketchView4ContentView sketchView, final int penWidth) {
        sketchView.setPenWidth(penWidth);
    }

    @ReactProp(name = "rubberWidth")
    public void setRubberWidth(final SketchView4ContentView sketchView, final int rubberWidth) {
        sketchView.setRubberWidth(rubberWidth);
    }

    @ReactProp(name = "enableDashLine")
    public void enableDashLine(final SketchView4ContentView sketchView, final boolean enable) {
        sketchView.setDashPathEffect(enable);
    }

    @ReactProp(name = "lineMode")
    public void setLineMode(final SketchView4ContentView sketchView, final int lineMode) {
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
    public void receiveCommand(@Nonnull SketchView4ContentView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case CMD_SAVE_SKETCH_ID:
                // The string from buildDrawData goes out unchanged under the "data" key, next to
                // eventType, so the JS handler can tell what kind of payload it received.
                String data = root.buildDrawData();
                WritableMap sendMap = Arguments.createMap();
                sendMap.putString("eventType", "drawData");
                sendMap.putString("data", data);
                ((ReactContext)root.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                        root.getId(),
                        "topChange",
                        sendMap);
                break;
            default:break;
        }
    }


    /**
     * The field is on the manager, not on a view, so each setData call on any view from this
     * manager overwrites it with the newly built child.
     */
    private View childView;
    private void setDataByType(String type, String drawData, String resUrl, SketchView4ContentView sketchView) {
        // Only "webview", "imgs" and "img" build a new child; other strings fall to the default
        // branch.
        switch (type) {
            case "webview":
                childView = new QuestionTitleWebView(sketchView.getContext());
                ((QuestionTitleWebView)childView).setData(resUrl);
                break;
            case "imgs":
                childView = new LinearLayout(sketchView.getContext());
                LinearLayout linearLayout = (LinearLayout)childView;
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // image urls are joined with "&&&&"
                String[] uris = resUrl.split("&&&&");
                for(String url : uris) {
                    ImageView imageView = new ImageView(sketchView.getContext());
                    // Glide loads each url asynchronously, so the column is laid out at once and
                    // the images appear as they arrive.
                    Glide.with(sketchView.getContext()).load(url).into(imageView);
                    linearLayout.addView(imageView);
                }
                break;
            case "img":
                childView = new ImageView(sketchView.getContext());
                Glide.with(sketchView.getContext()).load(resUrl).into((ImageView) childView);
                break;
            default:
                break;
        }
        // The child is installed first, and only then is the note string passed in as draw data.
        sketchView.setShowView(childView);
        sketchView.initDrawData(drawData);
    }

}
