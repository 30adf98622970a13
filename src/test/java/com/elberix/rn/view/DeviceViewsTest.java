/*
 * Creates native views through JsHost by tag, view manager name, size and props. The tests then
 * drive the views with touches, commands and the scheduler clock, and read the events the views
 * send back. They cover the camera preview, the crop view, a timer, and a seek bar bound to music
 * volume. Each test builds a fresh JsHost, and no local file server is used.
 */
package com.elberix.rn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;

import com.elberix.host.JsHost;
import com.elberix.rn.viewmanager.SketchViewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceViewsTest {
    private JsHost host;

    @Before
    public void start() {
        host = new JsHost();
    }

    /**
     * Returns the latest topChange event sent for the tag, and fails with an index error if none
     * was sent.
     */
    private Map<?, ?> lastChange(int tag) {
        List<Map<?, ?>> changes = host.events(tag, "topChange");
        return changes.get(changes.size() - 1);
    }

    @Test
    public void cameraPreviewTakesPicturesSwitchesCameraAndCountsFaces() throws Exception {
        // Tag 60 with isBackCamera true opens camera 0; switchCamera then opens camera 1.
        CameraPreview preview = (CameraPreview) host.create(60, "CameraPreview", 800, 600, new JSONObject().put("isBackCamera", true));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        host.touch(60, "down", 400, 300);
        host.command(60, "takePicture", new JSONArray());
        Map<?, ?> picture = lastChange(60);
        // takePicture reports msg 1 with a positive capture width, while takePictureAndSave
        // reports msg 5 with a faceUri naming a file that exists.
        assertEquals(1.0, picture.get("msg"));
        assertTrue((Double) picture.get("captureWidth") > 0);

        host.command(60, "switchCamera", new JSONArray());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        host.command(60, "takePictureAndSave", new JSONArray());
        Map<?, ?> saved = lastChange(60);
        assertEquals(5.0, saved.get("msg"));
        assertTrue(new File(Uri.parse((String) saved.get("faceUri")).getPath()).isFile());

        // Face detection is invoked directly, and two faces produce one eventTypeFaceNum event
        // with faceNum 2.
        preview.onFaceDetection(new Camera.Face[]{new Camera.Face(), new Camera.Face()}, null);
        assertEquals(2.0, host.events(60, "eventTypeFaceNum").get(0).get("faceNum"));
    }

    @Test
    public void cropImageViewLoadsRotatesAndCrops() throws Exception {
        // The image is 40 by 30, red in columns 0 to 19 and green elsewhere, so a quarter turn
        // moves the two colors into separate row bands.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 30; y++) photo.setPixel(x, y, Color.RED);
        File file = new File(host.activity.getExternalCacheDir(), "photo.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        com.cropper.CropImageView crop = (com.cropper.CropImageView) host.create(62, "CropImageView", 800, 600,
                new JSONObject().put("imageUri", Uri.fromFile(file).toString()));
        // The image loads in the background, so the poll waits up to three seconds for a drawable.
        for (int i = 0; i < 300 && crop.getDrawable() == null; i++) host.waitFor(10);
        host.command(62, "rotate", new JSONArray());
        host.command(62, "cropped", new JSONArray());
        Map<?, ?> cropped = host.awaitEvent(62, "topChange");
        assertEquals(1.0, cropped.get("msg"));
        // Width and height swap from 40 by 30 to 30 by 40, which shows the crop covered the whole
        // rotated image.
        assertEquals(30.0, cropped.get("croppedWidth"));
        assertEquals(40.0, cropped.get("croppedHeight"));
        // turned a quarter clockwise: the red left half is now on top
        Bitmap written = SketchViewManager.imageBitmap;
        // Turned clockwise, old column x becomes new row x, so rows 0 to 19 are red and rows 20 to
        // 39 are green; rows 5 and 35 fall one in each band.
        assertTrue(Color.red(written.getPixel(15, 5)) > 200 && Color.green(written.getPixel(15, 5)) < 60);
        assertTrue(Color.green(written.getPixel(15, 35)) > 200 && Color.red(written.getPixel(15, 35)) < 60);
    }

    private List<Double> millis(int tag, String type) {
        return host.events(tag, type).stream().map(e -> (Double) e.get("millis")).collect(Collectors.toList());
    }

    @Test
    public void timerViewCountsUpAndDownInWholeIntervals() throws Exception {
        // With timer true and a 500 ms interval the view counts up. 1600 ms holds three whole
        // intervals, so events report 500, 1000 and 1500, with no partial tick.
        host.create(63, "TimerView", 300, 80, new JSONObject().put("data", new JSONObject()
                .put("timer", true).put("intervalTime", 500).put("millisInFuture", 0)));
        host.advance(1600);
        assertEquals(List.of(500.0, 1000.0, 1500.0), millis(63, "timmer"));

        // countDown from 3000 in 1000 ms steps reports the time left after each step: 2000, 1000
        // and 0. It stops there even though five seconds pass, and the first event also carries
        // the total.
        host.command(63, "countDown", new JSONArray().put(3000).put(1000));
        host.advance(5000);
        assertEquals(List.of(2000.0, 1000.0, 0.0), millis(63, "countDown"));
        assertEquals(3000.0, host.events(63, "countDown").get(0).get("totalMillis"));
    }

    @Test
    public void seekBarSetsTheMusicVolumeFromADrag() throws Exception {
        host.create(64, "SeekBar", 60, 600, null);
        // A short advance lets the view finish setup before the drag.
        host.advance(100);
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        host.touch(64, "down", 30, 150);
        host.touch(64, "move", 30, 150);
        host.touch(64, "up", 30, 150);
        // Volume falls with distance from the top: a drop at 150 of 600 pixels subtracts a quarter
        // of the maximum, truncated. A maximum of 15 gives 15 minus 3 (3.75 truncated), which is
        // 12.
        assertEquals(max - (int) (max * 150f / 600), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A nonzero maximum keeps the check from passing trivially with both sides at zero.
        assertNotEquals(0, max);
    }
}
