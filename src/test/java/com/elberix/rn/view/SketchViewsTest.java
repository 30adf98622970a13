/*
 * Drives the sketch views through the test host and checks what they produce. Each test creates a
 * view by tag with props, feeds it touches, commands and prop changes, then inspects either the
 * pixels of the saved picture or the serialized draw data. stroke and saved do most of the work:
 * stroke pushes one touch gesture, and saved sends a save command and decodes the file whose URI
 * arrives in the next topChange event. Colours are matched by loose bands rather than exact values
 * so that blended stroke edges and compression do not break a check. find walks the view tree to
 * reach the inner views of the composite sketch views.
 */
package com.elberix.rn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elberix.HostTestBase;
import com.elberix.rn.viewmanager.SketchViewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SketchViewsTest extends HostTestBase {

    @Before
    public void start() throws Exception {
        // The served root holds a 400 x 300 solid blue image, which the image-loading tests fetch
        // through server.url("question.png"); the blue checks below look for it under the strokes.
        png(new File(served.getRoot(), "question.png"), 400, 300, Color.BLUE);
    }

    private static File png(File file, int width, int height, int color) throws Exception {
        // Writes a solid-colour picture of the given size and returns the same file so that it can
        // be passed straight into a URI. The quality of 100 has no effect here because PNG is
        // lossless.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void stroke(int tag, float x1, float y1, float x2, float y2) {
        // Each stroke has three points: the start, the midpoint and the end. For example,
        // (100,100) to (300,100) passes through (200,100), which is the pixel most assertions
        // sample.
        host.touch(tag, "down", x1, y1);
        host.touch(tag, "move", (x1 + x2) / 2, (y1 + y2) / 2);
        host.touch(tag, "move", x2, y2);
        host.touch(tag, "up", x2, y2);
    }

    /** Saves the sketch and reads back the JPEG that JS is told of. */
    private Bitmap saved(int tag, String command, JSONArray args) throws Exception {
        // Counting the events before the command lets get(before) pick the event from this save
        // rather than one left by an earlier save in the same test. If no event arrives, get
        // throws instead of returning stale data.
        int before = host.events(tag, "topChange").size();
        host.command(tag, command, args);
        Map<?, ?> event = host.events(tag, "topChange").get(before);
        // The event map holds numbers as Double, so success is compared as 1.0 rather than 1.
        assertEquals(1.0, event.get("msg"));
        return BitmapFactory.decodeFile(Uri.parse((String) event.get("sketchedUri")).getPath());
    }

    private static boolean red(int pixel) {
        // Each band leaves wide margins on every channel, so anti-aliased and lossy pixels near a
        // stroke still count as the intended colour.
        return Color.red(pixel) > 180 && Color.green(pixel) < 90 && Color.blue(pixel) < 90;
    }

    private static boolean blue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    private static boolean black(int pixel) {
        return Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    @Test
    public void sketchViewDrawsUndoesRedoesAndSaves() throws Exception {
        host.create(40, "SketchView", 600, 400, new JSONObject().put("drawState", true).put("penColor", "#ff0000").put("penWidth", 8));
        // The stroke runs along y = 100, so (200,100) lies on the line and (200,300) is untouched
        // background.
        stroke(40, 100, 100, 300, 100);
        Bitmap drawn = saved(40, "saveSketch", new JSONArray().put(false));
        assertTrue(red(drawn.getPixel(200, 100)));
        assertTrue(black(drawn.getPixel(200, 300)));
        // preStroke takes the last stroke off, nextStroke puts it back, and clear empties the
        // sketch. The check at (200,100) flips from black to red to black.
        host.command(40, "preStroke", new JSONArray());
        assertTrue(black(saved(40, "saveSketch", new JSONArray().put(false)).getPixel(200, 100)));
        host.command(40, "nextStroke", new JSONArray());
        assertTrue(red(saved(40, "saveSketch", new JSONArray().put(false)).getPixel(200, 100)));
        host.command(40, "clear", new JSONArray());
        assertTrue(black(saved(40, "saveSketch", new JSONArray().put(false)).getPixel(200, 100)));
    }

    @Test
    public void drawIsSetByCommandAndMoveShiftsTheStrokesOnce() throws Exception {
        host.create(51, "SketchView", 600, 400, new JSONObject().put("penColor", "#ff0000").put("penWidth", 8));
        // a finger already down when drawing is set on
        host.touch(51, "down", 100, 300);
        // The finger touched down before drawing was switched on. The move and up that follow come
        // after setDraw.
        host.command(51, "setDraw", new JSONArray().put(true));
        host.touch(51, "move", 300, 300);
        host.touch(51, "up", 300, 300);
        // a colour that does not parse is not taken
        host.props(51, new JSONObject().put("penColor", "reddish"));
        stroke(51, 100, 100, 300, 100);
        // In move mode, a stroke from (200,200) to (200,250) shifts every stroke down by 50. The
        // red line at y = 100 therefore ends up at y = 150.
        host.props(51, new JSONObject().put("drawState", false).put("moveState", true));
        stroke(51, 200, 200, 200, 250);
        Bitmap moved = saved(51, "saveSketch", new JSONArray().put(false));
        assertTrue(red(moved.getPixel(200, 150)));
        assertTrue(black(moved.getPixel(200, 100)));
        // Undoing and redoing after the move must not apply the shift a second time, so the line
        // is expected at 150 and not at 200.
        host.command(51, "preStroke", new JSONArray());
        host.command(51, "nextStroke", new JSONArray());
        assertTrue(red(saved(51, "saveSketch", new JSONArray().put(false)).getPixel(200, 150)));
    }

    @Test
    public void aNewStrokeAfterAnUndoDropsTheRedo() throws Exception {
        host.create(41, "SketchView", 600, 400, new JSONObject().put("drawState", true).put("penColor", "#ff0000").put("penWidth", 8));
        stroke(41, 100, 100, 300, 100);
        // A new stroke after an undo discards the undone one. The nextStroke that follows has
        // nothing to restore, so y = 100 stays black and only the y = 300 line shows.
        host.command(41, "preStroke", new JSONArray());
        stroke(41, 100, 300, 300, 300);
        host.command(41, "nextStroke", new JSONArray());
        Bitmap sketch = saved(41, "saveSketch", new JSONArray().put(false));
        assertTrue(black(sketch.getPixel(200, 100)));
        assertTrue(red(sketch.getPixel(200, 300)));
    }

    @Test
    public void sketchViewTakesAnImageAndSharesIt() throws Exception {
        SketchView first = (SketchView) host.create(42, "SketchView", 600, 400, null);
        File image = png(new File(host.activity.getExternalCacheDir(), "photo.png"), 120, 90, Color.YELLOW);
        host.command(42, "setImage", new JSONArray().put(Uri.fromFile(image).toString()));
        // The first view shows the 120 px wide picture it was given.
        assertEquals(120, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        SketchView second = (SketchView) host.create(43, "SketchView", 600, 400, null);
        host.command(43, "setBitmap", new JSONArray());
        // The second view was given no picture, yet it shows the same bitmap object the manager
        // holds statically. That static bitmap is how one view's image is shared with another.
        assertEquals(SketchViewManager.imageBitmap, ((BitmapDrawable) second.getDrawable()).getBitmap());
        // fitted to the view's height (533 x 400 in the middle), then the upload scales 600 wide to 550
        Bitmap upload = saved(43, "saveSketch", new JSONArray().put(true));
        // Worked numbers: 120 x 90 scaled to the height 400 gives about 533 x 400, spanning x of
        // roughly 33 to 567. At a width of 550 the factor is 600/550. Pixel (500,350) maps back to
        // about x = 545, which is inside the image and so yellow. Pixel (10,180) maps back to
        // about x = 11, which is left of the image and so black.
        assertEquals(550, upload.getWidth());
        int yellow = upload.getPixel(500, 350);
        assertTrue(Color.red(yellow) > 200 && Color.green(yellow) > 200 && Color.blue(yellow) < 60);
        assertTrue(black(upload.getPixel(10, 180)));
    }

    @Test
    public void sketchView2DrawsOverItsImage() throws Exception {
        ViewGroup sketch = (ViewGroup) host.create(44, "SketchView2", 800, 600, new JSONObject()
                .put("imgUrl", server.url("question.png")).put("penColor", "#ff0000").put("penWidth", 6).put("lineMode", 1));
        ImageView image = null;
        // The image loads from the test server off the main flow, so the loop polls up to 300
        // times at 10 ms each until the ImageView has a drawable.
        for (int i = 0; i < 300; i++) {
            image = find(sketch, ImageView.class);
            if (image != null && image.getDrawable() != null) break;
            host.waitFor(10);
        }
        assertTrue(image.getDrawable() != null);
        stroke(44, 100, 100, 300, 100);
        // The props change between the strokes: lineMode 2 with dashes enabled for the second, and
        // lineMode 3 with a rubber width of 30 for the third. The third stroke runs over the
        // middle of the first line.
        host.props(44, new JSONObject().put("lineMode", 2).put("enableDashLine", true));
        stroke(44, 100, 200, 300, 200);
        host.props(44, new JSONObject().put("lineMode", 3).put("rubberWidth", 30));
        stroke(44, 150, 100, 250, 100);
        Bitmap saved = saved(44, "saveSketch", new JSONArray());
        // At x = 120 the line lies outside the eraser's span of 150 to 250, so it stays red.
        assertTrue(red(saved.getPixel(120, 100)));
        // the eraser takes the stroke off, and the image shows again
        assertTrue(blue(saved.getPixel(200, 100)));
        // the image under the strokes
        assertTrue(blue(saved.getPixel(400, 250)));

        host.create(45, "SketchView", 600, 400, null);
        File photo = png(new File(host.activity.getExternalCacheDir(), "photo.png"), 50, 40, Color.YELLOW);
        // View 45 takes a 50 x 40 file through command "7". Then setBitmap on view 44 shows a 50
        // px wide bitmap, so the picture set on one view reaches the other.
        host.command(45, "7", new JSONArray().put(Uri.fromFile(photo).toString()));
        host.command(44, "setBitmap", new JSONArray());
        assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private String drawData(int tag) throws Exception {
        // Uses the same count-then-index pattern as saved, reading the new drawData event's "data"
        // string.
        int before = host.events(tag, "drawData").size();
        host.command(tag, "saveSketch", new JSONArray());
        return (String) host.events(tag, "drawData").get(before).get("data");
    }

    @Test
    public void sketchView4SavesDrawDataThatRestoresAnEqualDrawing() throws Exception {
        host.create(45, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject()
                .put("type", "img").put("url", server.url("question.png")).put("note", "[]")).put("penColor", "#ff0000").put("penWidth", 6));
        // Lets the clock run so that the image in the data prop can load before any stroke.
        host.advance(100);
        stroke(45, 100, 100, 300, 100);
        host.props(45, new JSONObject().put("lineMode", 2));
        stroke(45, 100, 200, 300, 250);
        host.props(45, new JSONObject().put("enableDashLine", true));
        stroke(45, 100, 300, 300, 300);
        host.props(45, new JSONObject().put("lineMode", 3).put("rubberWidth", 20));
        stroke(45, 150, 100, 250, 100);
        String data = drawData(45);
        JSONArray strokes = new JSONArray(data);
        assertEquals(List.of("pen", "line", "dashLine", "eraser"), List.of(strokes.getJSONObject(0).getString("type"),
                strokes.getJSONObject(1).getString("type"), strokes.getJSONObject(2).getString("type"), strokes.getJSONObject(3).getString("type")));
        // The line stroke keeps only its ends, and its endy is the last touch y of 250. The
        // midpoint move does not affect it.
        assertEquals(250, strokes.getJSONObject(1).getJSONObject("data").getDouble("endy"), 0.01);

        // A second view is given the saved string as its note and must serialize back to exactly
        // the same text, which proves the round trip is exact.
        host.create(46, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject()
                .put("type", "img").put("url", server.url("question.png")).put("note", data)));
        assertEquals(data, drawData(46));
    }

    @Test
    public void drawDataIsRescaledToThisScreensDensity() throws Exception {
        // The note holds four strokes saved at density 3: a pen stroke, a line, a circle and a
        // line with no data.
        String note = new JSONArray().put(new JSONObject().put("id", 7).put("density", 3.0).put("type", "pen")
                .put("penColor", Color.RED).put("penSize", 6).put("data", new JSONArray()
                        .put(new JSONObject().put("x", 30).put("y", 60)).put(new JSONObject().put("x", 91).put("y", 60))))
                .put(new JSONObject().put("id", 8).put("density", 3.0).put("type", "line").put("penColor", Color.RED).put("penSize", 6)
                        .put("data", new JSONObject().put("startx", 30).put("starty", 60).put("endx", 90).put("endy", 120)))
                // an unknown type and a line without its ends are left out
                .put(new JSONObject().put("id", 9).put("density", 3.0).put("type", "circle").put("penSize", 6))
                .put(new JSONObject().put("id", 10).put("density", 3.0).put("type", "line").put("penColor", Color.RED).put("penSize", 6))
                .toString();
        host.create(47, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject().put("type", "img")
                .put("url", server.url("question.png")).put("note", note)));
        JSONArray strokes = new JSONArray(drawData(47));
        // Only the pen stroke and the first line survive.
        assertEquals(2, strokes.length());
        // Worked values: the line's endx of 90 becomes 90 * 1.5 / 3 = 45.
        assertEquals(45, strokes.getJSONObject(1).getJSONObject("data").getDouble("endx"), 0.01);
        JSONObject stroke = strokes.getJSONObject(0);
        // saved at density 3, shown at 1.5: half the pixels, rounded
        assertEquals(1.5, stroke.getDouble("density"), 0.001);
        assertEquals(3, stroke.getInt("penSize"));
        assertEquals(15, stroke.getJSONArray("data").getJSONObject(0).getDouble("x"), 0.01);
        // Worked values: 91 becomes 45.5, which rounds to 46.
        assertEquals(46, stroke.getJSONArray("data").getJSONObject(1).getDouble("x"), 0.01);
    }

    @Test
    public void sketchView4ShowsQuestionsAsWebViewOrImages() throws Exception {
        ViewGroup web = (ViewGroup) host.create(48, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject()
                .put("type", "webview").put("url", "<p>1+1=?</p>").put("note", "[]")));
        assertTrue(find(web, QuestionTitleWebView.class) != null);
        ViewGroup images = (ViewGroup) host.create(49, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject()
                .put("type", "imgs").put("url", server.url("question.png") + "&&&&" + server.url("question.png")).put("note", "[]")));
        android.widget.LinearLayout column = find(images, android.widget.LinearLayout.class);
        assertEquals(2, column.getChildCount());
    }

    private static <T> T find(View view, Class<T> type) {
        // The search is depth first and checks the view itself before its children. It returns the
        // first match, or null when nothing in the tree has the type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void twoFingersZoomAndPanWithinBounds() throws Exception {
        ViewGroup sketch = (ViewGroup) host.create(50, "SketchView4", 800, 600, new JSONObject().put("data", new JSONObject()
                .put("type", "img").put("url", server.url("question.png")).put("note", "[]")));
        host.advance(100);
        // The ImageView's parent is the view that the pinch gestures scale and translate, so its
        // scale and translation are what get checked.
        View shown = (View) find(sketch, ImageView.class).getParent();
        // fingers 200 px apart move to 600 px apart about the middle: the scale grows by 400 / 800
        host.touch(50, "down", 300, 300);
        // A second pointer goes down at 500. The gesture is tracked from the pair at 300 and 500,
        // which are 200 px apart.
        host.touch(50, "pointer_down", 300, 300, 500, 300);
        host.touch(50, "move", 300, 300, 500, 300);
        host.touch(50, "move", 100, 300, 700, 300);
        assertEquals(1.5, shown.getScaleX(), 0.01);
        // a pan far to the right, then the fingers lift: the content is brought back to its bound
        host.touch(50, "move", 600, 300, 1200, 300);
        host.touch(50, "pointer_up", 600, 300, 1200, 300);
        host.touch(50, "up", 600, 300);
        host.advance(1000);
        // Once the fingers lift and the clock runs, the translation settles at the largest pan
        // allowed for the scale. At 1.5 that is 0.25 of the view width.
        assertEquals((1.5 - 1) * shown.getWidth() / 2, shown.getTranslationX(), 0.5);
        // fingers closing far cannot zoom out below 1
        host.touch(50, "down", 100, 300);
        host.touch(50, "pointer_down", 100, 300, 700, 300);
        host.touch(50, "move", 100, 300, 700, 300);
        host.touch(50, "move", 390, 300, 410, 300);
        // The fingers close from 600 px to 20 px apart. The scale stops at 1 instead of dropping
        // below it.
        assertEquals(1.0, shown.getScaleX(), 0.001);
        host.touch(50, "pointer_up", 390, 300, 410, 300);
        host.touch(50, "up", 390, 300);
        // None of the pinch and pan gestures left a stroke in the draw data.
        assertEquals("[]", drawData(50));
    }
}
