/*
 * Exposes PdfReaderView to React Native as "PdfReaderView". Like the office reader manager, it
 * passes url, type, height and width unchanged to the view's setters, with url going to setPath.
 * It defines no commands.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.PdfReaderView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class PdfReaderViewManager extends SimpleViewManager<PdfReaderView> {

    @Override
    public String getName() {
        return "PdfReaderView";
    }

    @Override
    protected PdfReaderView createViewInstance(ThemedReactContext reactContext) {
        return new PdfReaderView(reactContext);
    }

    /**
     * The JS prop is named url, but its string reaches the view through setPath.
     */
    @ReactProp(name = "url")
    public void setPath(PdfReaderView view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "type")
    public void setType(PdfReaderView view, String type) {
        view.setType(type);
    }

    @ReactProp(name = "height")
    public void setHeight(PdfReaderView view, int height) {
        // Height and width arrive as ints and are passed on without any conversion or bounds
        // check.
        view.setHeight(height);
    }

    @ReactProp(name = "width")
    public void setWidth(PdfReaderView view, int width) {
        view.setWidth(width);
    }


    /**
     * Every command id is accepted and ignored.
     */
    @Override
    public void receiveCommand(PdfReaderView root, int commandId, @Nullable ReadableArray args) {

    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return null;
    }


}
