/*
 * Registers the app's own native code with React Native: createNativeModules builds three modules,
 * each given the ReactApplicationContext passed in, and createViewManagers builds eleven view
 * managers that take no context. React Native calls both methods when it sets up the bridge, then
 * exposes each module and manager to JS under the name that class reports. StartTest's
 * modulesRegisterWithReactNativesModuleWrapper expects the host's modules to be exactly
 * NativeUtils, AlertModule and CustomToast.
 */
package com.elberix.rn.reactpackage;

import com.elberix.rn.nativemodule.AlertModule;
import com.elberix.rn.nativemodule.CustomToast;
import com.elberix.rn.nativemodule.NativeUtilsModule;
import com.elberix.rn.viewmanager.CameraPreviewManager;
import com.elberix.rn.viewmanager.CropImageViewManager;
import com.elberix.rn.viewmanager.OfficeReaderViewManager;
import com.elberix.rn.viewmanager.PdfReaderViewManager;
import com.elberix.rn.viewmanager.ReactVideoViewManager;
import com.elberix.rn.viewmanager.SketchView2Manager;
import com.elberix.rn.viewmanager.SketchView4Manager;
import com.elberix.rn.viewmanager.SketchViewManager;
import com.elberix.rn.viewmanager.TimerViewManager;
import com.elberix.rn.viewmanager.VerticalSeekBarViewManager;
import com.elberix.rn.viewmanager.VlcVideoTextureViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and view managers.
 */
public class MyReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers may replace entries but cannot add
        // or remove any. Every call builds new module instances bound to the context it receives.
        return Arrays.<NativeModule>asList(
                new NativeUtilsModule(reactContext),
                new AlertModule(reactContext),
                new CustomToast(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // JS looks each manager up by the name it reports, not by its place in this list, so the
        // order here only decides registration order.
        return Arrays.<ViewManager>asList(
                new CameraPreviewManager(),
                new CropImageViewManager(),
                new OfficeReaderViewManager(),
                new PdfReaderViewManager(),
                new ReactVideoViewManager(),
                new SketchViewManager(),
                new SketchView2Manager(),
                new SketchView4Manager(),
                new TimerViewManager(),
                new VerticalSeekBarViewManager(),
                new VlcVideoTextureViewManager());
    }
}
