/*
 * Shows a live camera preview on its own texture surface inside a React Native screen, takes still
 * pictures, and reports results back to JavaScript as "topChange" events. The surface callbacks
 * drive the camera lifecycle: onSurfaceTextureAvailable stores the surface and calls startPreview,
 * which opens and configures the camera through initCamera and setCameraParams, and
 * onSurfaceTextureDestroyed releases it through stopPreview. The shared field mCamera is null
 * whenever no camera is open, and every camera operation checks it first. A capture releases the
 * camera, then either decodes the JPEG into the static SketchViewManager.imageBitmap or writes it
 * to the external cache and reports the file URI.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.Toast;

import com.elberix.rn.viewmanager.SketchViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, Camera.FaceDetectionListener {
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_TYPE_TAKE_PIC = "eventTypeTakePic";
    private static final String FACE_URI = "faceUri";
    private static final String FACE_NUM = "faceNum";
    private static final String EVENT_TYPE_FACE_NUM = "eventTypeFaceNum";
    private static final String CAPTURE_WIDTH = "captureWidth";
    private static final String CAPTURE_HEIGHT = "captureHeight";
    /**
     * Set only by the surface callbacks; startPreview does nothing while it is null, so opening
     * the camera waits for the surface.
     */
    private SurfaceTexture mSurface;
    /**
     * Set to null after stopPreview, after a picture is taken, or when opening fails, so
     * tap-to-focus and takePicture become no-ops.
     */
    private Camera mCamera = null;
    private boolean needTapToFocus = true;
    private boolean isBackCamera = false;
    private boolean needFaceDetection = false;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registering the view as its own listener is what starts and stops the camera as the
        // surface comes and goes.
        this.setSurfaceTextureListener(this);
    }

    /**
     * Only read by initCamera, so a change takes effect on the next startPreview, for example
     * through switchCamera.
     */
    public void setIsBackCamera(boolean back) {
        isBackCamera = back;
    }

    public void setNeedTapToFocus(boolean state) {
        needTapToFocus = state;
    }

    public void setNeedFaceDetection(boolean needFaceDetection) {
        this.needFaceDetection = needFaceDetection;
    }

    /**
     * Keeps the decoded picture in the static SketchViewManager.imageBitmap for other code to
     * read, and sends only its size and msg 1 to JavaScript.
     */
    private void takePicSuccess(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves the bitmap's memory at the
        // cost of alpha and some colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        SketchViewManager.imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        WritableMap args = Arguments.createMap();
        args.putString(EVENT_TYPE, EVENT_TYPE_TAKE_PIC);
        args.putInt("msg", 1);
        args.putInt(CAPTURE_WIDTH, SketchViewManager.imageBitmap.getWidth());
        args.putInt(CAPTURE_HEIGHT, SketchViewManager.imageBitmap.getHeight());
        ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", args);
    }

    public static final String TEMP_UPLOAD_IMG_NAME = "uploadImg.jpg";

    /**
     * Writes the decoded picture as a JPEG at quality 100 and sends its file URI with msg 5; any
     * failure sends only msg 4.
     */
    private void takePicSuccessAndSave(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bit = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        BufferedOutputStream bos = null;
        try {
            // The current millisecond count is put in front of the fixed name, so each save gets
            // its own file in the external cache directory.
            File imageFile = new File(getContext().getExternalCacheDir(), System.currentTimeMillis() + TEMP_UPLOAD_IMG_NAME);
            bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.close();
            WritableMap args = Arguments.createMap();
            args.putString(EVENT_TYPE, EVENT_TYPE_TAKE_PIC);
            args.putString(FACE_URI, Uri.fromFile(imageFile).toString());
            args.putInt("msg", 5);
            ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", args);
        } catch (Exception e) {
            WritableMap args = Arguments.createMap();
            args.putInt("msg", 4);
            ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", args);
            e.printStackTrace();
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the given text as a toast and sends msg 0 with the take-picture event type.
     */
    private void onErr(String toastContent) {
        Toast.makeText(this.getContext(), toastContent, Toast.LENGTH_SHORT).show();
        WritableMap args = Arguments.createMap();
        args.putString(EVENT_TYPE, EVENT_TYPE_TAKE_PIC);
        args.putInt("msg", 0);
        ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", args);
    }

    /**
     * Does nothing if no camera is open. The callback gets JPEG data because the shutter and raw
     * callbacks are null.
     */
    public void takePicture(final boolean isSave) {
        if (mCamera != null) {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The camera is released after each capture and the preview is not restarted,
                    // so switchCamera or a new surface is needed to reopen it.
                    if (mCamera != null) {
                        if (needFaceDetection) {
                            mCamera.stopFaceDetection();
                        }
                        mCamera.release();
                        mCamera = null;
                    }
                    // Empty or missing data reports an error through onErr instead of decoding.
                    if (data == null || data.length <= 0) {
                        onErr("拍照出现错误，请稍后重试");
                        return;
                    }
                    if (isSave) {
                        takePicSuccessAndSave(data);
                    } else {
                        takePicSuccess(data);
                    }
                }
            });
        }
    }

    /**
     * Flips the stored side, then fully closes and reopens the camera, which also restarts face
     * detection when it is enabled.
     */
    public void switchCamera() {
        isBackCamera = !isBackCamera;
        stopPreview();
        startPreview();
    }

    /**
     * Sends the face count with its own event type so JavaScript can tell it apart from picture
     * results.
     */
    public void faceNum(int num) {
        WritableMap args = Arguments.createMap();
        args.putString(EVENT_TYPE, EVENT_TYPE_FACE_NUM);
        args.putInt(FACE_NUM, num);
        ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", args);
    }

    /**
     * 初始化相机
     */
    private boolean initCamera() {
        try {
            // The back side uses id 0 and the front side uses the last id; on a device with one
            // camera both sides open id 0.
            int cameraId = isBackCamera ? 0 : Camera.getNumberOfCameras() - 1;
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                return false;
            }
            setCameraParams();
            return true;
        } catch (Exception e) {
            // Camera.open throws when the camera is busy or access is refused; this toast is shown
            // and false is returned.
            Toast.makeText(this.getContext(), "启动相机出现错误，请在 设置->应用->简而优->权限 中查看相机权限", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Sets a 4:3 preview size, then a 1440x1080 picture size if one is supported, otherwise the
     * first 4:3 picture size found.
     */
    private void setCameraParams() {
        mCamera.setFaceDetectionListener(this);
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> previewSups = params.getSupportedPreviewSizes();
        Camera.Size size = previewSups.get(find_4x3_Ratio_SizeIndex(previewSups));
        params.setPreviewSize(size.width, size.height);
        List<Camera.Size> previewSupPicSizes = params.getSupportedPictureSizes();
        int sizeIndex = find_1440x1080_IndexOfSize(previewSupPicSizes);
        if (sizeIndex != -1) {
            size = previewSupPicSizes.get(sizeIndex);
        } else {
            size = previewSupPicSizes.get(find_4x3_Ratio_SizeIndex(previewSupPicSizes));
        }
        params.setPictureSize(size.width, size.height);
        mCamera.setParameters(params);
    }

    /**
     * Returns the index of a size whose long side is 1440 and short side 1080 in either
     * orientation, or -1 when there is none.
     */
    private int find_1440x1080_IndexOfSize(List<Camera.Size> sizes) {
        // Lists may be sorted largest first or smallest first; comparing the first and last widths
        // picks a scan that starts at the large end either way.
        if (sizes.get(0).width >= sizes.get(sizes.size() - 1).width) {
            for (int i = 0, len = sizes.size(); i < len; i++) {
                Camera.Size size = sizes.get(i);
                int width = size.width >= size.height ? size.width : size.height;
                int height = size.width <= size.height ? size.width : size.height;
                if (width == 1440 && height == 1080) {
                    return i;
                }
            }
        } else {
            for (int i = sizes.size() - 1; i >= 0; i--) {
                Camera.Size size = sizes.get(i);
                int width = size.width >= size.height ? size.width : size.height;
                int height = size.width <= size.height ? size.width : size.height;
                if (width == 1440 && height == 1080) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first size with a long-to-short ratio strictly between 1.3 and
     * 1.34, scanning from the large end of the list.
     */
    private int find_4x3_Ratio_SizeIndex(List<Camera.Size> sizes) {
        if (sizes.get(0).width >= sizes.get(sizes.size() - 1).width) {
            for (int i = 0, len = sizes.size(); i < len; i++) {
                Camera.Size size = sizes.get(i);
                float width = size.width >= size.height ? size.width : size.height;
                float height = size.width <= size.height ? size.width : size.height;
                double ratio = width / height;
                // For example 1440x1080 gives 1.333 and passes, while 1920x1080 gives 1.778 and is
                // skipped.
                if (ratio > 1.3 && ratio < 1.34) {
                    return i;
                }
            }
            // With no 4:3 size, the largest-width end of the list is used: index 0 here and the
            // last index in the other branch.
            return 0;
        } else {
            for (int i = sizes.size() - 1; i >= 0; i--) {
                Camera.Size size = sizes.get(i);
                float width = size.width >= size.height ? size.width : size.height;
                float height = size.width <= size.height ? size.width : size.height;
                double ratio = width / height;
                if (ratio > 1.3 && ratio < 1.34) {
                    return i;
                }
            }
            return sizes.size() - 1;
        }
    }

    /**
     * Stops face detection and focusing before the preview and then releases the camera; any
     * exception during teardown is ignored.
     */
    private void stopPreview() {
        if (mCamera != null) {
            try {
                if (needFaceDetection) {
                    mCamera.stopFaceDetection();
                }
                mCamera.cancelAutoFocus();
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Once the camera is open, the surface is attached before the preview starts, and focusing and
     * face detection start only after the preview is running.
     */
    private void startPreview() {
        if (mSurface == null) {
            return;
        }
        if (initCamera()) {
            try {
                mCamera.setPreviewTexture(mSurface);
                mCamera.startPreview();
                mCamera.autoFocus(null);
                if (needFaceDetection) {
                    mCamera.startFaceDetection();
                }
            } catch (IOException e) {
                onErr("启动相机失败");
            }

        } else {
            // Opening failed, so initCamera has already shown its own toast and the event reports
            // msg 0.
            onErr("启动相机失败");
        }
    }

    /**
     * 点击屏幕时聚焦
     *
     * @param event MotionEvent
     */
    private void tapToFocus(MotionEvent event) {
        // A tap after a capture or before the camera opens is ignored.
        if (mCamera == null) {
            return;
        }
        Rect focusRect = calculateTapArea(event.getX(), event.getY());
        Rect meteringRect = calculateTapArea(event.getX(), event.getY());
        Camera.Parameters params = mCamera.getParameters();
        // Areas are set only when the camera reports support, because setting unsupported areas
        // can make setParameters fail.
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            // 1000 is the largest weight a Camera.Area accepts; with a single area the weight only
            // has to be in range.
            focusAreas.add(new Camera.Area(focusRect, 1000));
            params.setFocusAreas(focusAreas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            params.setMeteringAreas(meteringAreas);
        }
        mCamera.setParameters(params);
        mCamera.autoFocus(null);
    }

    /**
     * 将点击位置换算为相机坐标系（-1000~1000）中的对焦区域
     *
     * @param x x
     * @param y y
     * @return Rect
     */
    private Rect calculateTapArea(float x, float y) {
        // A tap at x 540 on a 1080-wide view gives centerX 0, so left is -100 and right is 0; a
        // tap near an edge is clamped to the -1000 to 1000 range.
        int clickSize = 100;
        int centerX = (int) (x / getWidth() * 2000 - 1000);
        int centerY = (int) (y / getHeight() * 2000 - 1000);
        int left = clamp(centerX - clickSize, -1000, 1000);
        int right = clamp(left + clickSize, -1000, 1000);
        int top = clamp(centerY - clickSize, -1000, 1000);
        int bottom = clamp(top + clickSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Limits res to the range min to max, returning the nearest bound when it falls outside.
     */
    private int clamp(int res, int min, int max) {
        if (res > max) {
            return max;
        }
        if (res < min) {
            return min;
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first finger down triggers focusing; the event is still passed to the default
        // TextureView handling.
        if (needTapToFocus && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tapToFocus(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = surface;
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true tells TextureView that it can release the surface, and the camera is closed
     * before that happens.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurface = null;
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Called by the camera while detection runs, and sends the number of faces in this frame.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        faceNum(faces.length);
    }
}
