/*
 * Exposes OfficeReaderView to React Native as "OfficeReaderView". Four props (url, type, height
 * and width) are passed unchanged to the view's setters; url goes to setPath. One numeric command
 * calls stop on the view.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.OfficeReaderView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class OfficeReaderViewManager extends SimpleViewManager<OfficeReaderView> {

    @Override
    public String getName() {
        return "OfficeReaderView";
    }

    @Override
    protected OfficeReaderView createViewInstance(ThemedReactContext reactContext) {
        return new OfficeReaderView(reactContext);
    }

    /**
     * The JS prop is named url, but its string reaches the view through setPath.
     */
    @ReactProp(name = "url")
    public void setPath(OfficeReaderView view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "type")
    public void setType(OfficeReaderView view, String type) {
        view.setType(type);
    }

    @ReactProp(name = "height")
    public void setHeight(OfficeReaderView view, int height) {
        view.setHeight(height);
    }

    @ReactProp(name = "width")
    public void setWidth(OfficeReaderView view, int width) {
        view.setWidth(width);
    }


    @Override
    public void receiveCommand(OfficeReaderView root, int commandId, @Nullable ReadableArray args) {
        // Id 1 calls stop, and any other id is ignored.
        switch (commandId) {
            case 1:
                root.stop();
                break;
        }
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // No command names are exported, so a caller has to dispatch the raw id 1 to reach stop.
        return null;
    }


}
