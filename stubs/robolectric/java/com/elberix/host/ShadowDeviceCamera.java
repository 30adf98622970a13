package com.elberix.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The tablet's camera: Robolectric's camera, whose picture callback gets no JPEG, takes a picture
 * here as a JPEG of the chosen picture size made from the preview, which shows nothing.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, picture);
        if (jpeg != null) jpeg.onPictureTaken(picture.toByteArray(), camera);
    }
}
