/*
 * Puts an image under the strokes of SketchView4ContentView. The constructor installs an ImageView
 * as the shown content, and that view is filled either from a URL through Glide or from a Bitmap.
 * saveToJPG renders the whole view, image and strokes together, onto white, writes it as a JPEG
 * and reports the outcome to JS.
 */
package com.elberix.rn.view.sketchview2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elberix.rn.view.SketchView;
import com.elberix.rn.view.SketchView4ContentView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * SketchView4ContentView's drawing over an image: the image is the content under the strokes.
 */
public class SketchView2 extends SketchView4ContentView {
    private final ImageView imageView;

    public SketchView2(Context context) {
        super(context);
        imageView = new ImageView(context);
        // Lets the ImageView resize its bounds to keep the image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        setShowView(imageView);
    }

    public void setImgUrl(String imgUrl) {
        // Glide loads asynchronously, so the image can appear after this returns. A later call
        // replaces any load still pending for this view.
        Glide.with(getContext()).load(imgUrl).into(imageView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Saves the sketch as a JPEG in the external cache; reports msg 1 with sketchedUri, or msg 0,
     * through "topChange", as SketchView does.
     */
    public void saveToJPG() {
        WritableMap event = Arguments.createMap();
        // msg becomes 1 only after the file is written. A view with zero width or height, or a
        // failed write, therefore reports 0 without sketchedUri.
        event.putInt("msg", 0);
        if (getWidth() > 0 && getHeight() > 0) {
            // RGB_565 has no alpha channel and the new bitmap starts black, so it is filled white
            // before draw to make empty areas save as white.
            Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            // Prefixing the current time in milliseconds keeps each save from overwriting an
            // earlier one.
            File file = new File(getContext().getExternalCacheDir(), System.currentTimeMillis() + SketchView.TEMP_UPLOAD_IMG_NAME);
            try (OutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                event.putString("sketchedUri", Uri.fromFile(file).toString());
                event.putInt("msg", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
    }
}
