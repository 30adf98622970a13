/*
 * Wraps a cropper view for React Native under "CropImageView". Every view this manager creates
 * gets the manager itself as its crop-complete listener. The "cropped" command saves the crop to
 * one fixed file in the external cache directory. onCropImageComplete then decodes that file into
 * the static SketchViewManager.imageBitmap, which the sketch managers read. It also sends a
 * "topChange" event to the view: msg 1 with the cropped size, or msg 0 when the result has no uri.
 */
package com.elberix.rn.viewmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cropper.CropImageView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.Map;

import javax.annotation.Nullable;

public class CropImageViewManager extends SimpleViewManager<CropImageView> implements CropImageView.OnCropImageCompleteListener {

    private static final String CMD_ROTATE = "rotate";
    private static final int CMD_ROTATE_ID = 1;

    private static final String CMD_CROP_FINISH = "cropped";
    private static final int CMD_CROP_FINISH_ID = 2;

    private static final String CROPPED_WIDTH = "croppedWidth";
    private static final String CROPPED_HEIGHT = "croppedHeight";

    /**
     * Set in createViewInstance and overwritten by each new view, so it holds the context of the
     * last view created; onCropImageComplete uses it to reach the event emitter.
     */
    private ThemedReactContext reactContext;


    @Override
    public String getName() {
        return "CropImageView";
    }

    @Override
    protected CropImageView createViewInstance(ThemedReactContext reactContext) {
        this.reactContext = reactContext;
        CropImageView cropImageView = new CropImageView(reactContext);
        // Registering the manager here is what routes every finished crop of this view into
        // onCropImageComplete.
        cropImageView.setOnCropImageCompleteListener(this);
        return cropImageView;
    }

    @ReactProp(name = "imageUri")
    public void setImageUri(CropImageView cropImageView, String imageUrl) {
        // A null value, as when the prop is removed, leaves the image already loaded in place.
        if (imageUrl != null) cropImageView.setImageUriAsync(Uri.parse(imageUrl));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                CMD_ROTATE, CMD_ROTATE_ID,
                CMD_CROP_FINISH, CMD_CROP_FINISH_ID);
    }

    @Override
    public void receiveCommand(CropImageView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case CMD_ROTATE_ID:
                // Each command turns the image a further 90 degrees, so four calls bring it back
                // to its start.
                root.rotateImage(90);
                break;
            case CMD_CROP_FINISH_ID:
                // Every crop writes to the same uploadImg.jpg in the external cache directory,
                // replacing the previous crop; the result arrives later through
                // onCropImageComplete.
                root.saveCroppedImageAsync(Uri.fromFile(new File(root.getContext().getExternalCacheDir(), "uploadImg.jpg")));
                break;
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if(result.getUri() != null) {
            Uri resultUri = result.getUri();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel and drops alpha, so a 1000x1000 crop takes about 2
            // MB instead of 4 MB with ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // This replaces the shared bitmap that SketchView2Manager's setBitmap command hands to
            // its view.
            SketchViewManager.imageBitmap =  BitmapFactory.decodeFile(resultUri.getPath(), options);
            WritableMap map = Arguments.createMap();
            map.putInt(CROPPED_WIDTH, SketchViewManager.imageBitmap.getWidth());
            map.putInt(CROPPED_HEIGHT, SketchViewManager.imageBitmap.getHeight());
            // msg is 1 on this path and 0 on the path without a uri, so JS can tell the two
            // outcomes apart.
            map.putInt("msg", 1);
            // The event goes to the JS component whose tag matches the cropped view's id.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    view.getId(),
                    "topChange",
                    map);
        }else {
            WritableMap map = Arguments.createMap();
            map.putInt("msg", 0);
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    view.getId(),
                    "topChange",
                    map);
        }

    }

}
