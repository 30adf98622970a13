/*
 * An ImageView that records finger strokes as colored paths over its image, keeps undo and redo
 * lists of strokes, can drag all strokes together, and renders itself to a JPEG, reporting the
 * result to React Native as a topChange event. Touch events append to and extend the last Path in
 * pathList, and onDraw paints that list after the base image. preStroke moves the newest stroke
 * onto tempList, nextStroke moves it back, and any finger lift empties tempList. The event carries
 * the saved file's URI with msg 1, or msg 0 when nothing was saved.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class SketchView extends ImageView {

    private static final String SKETCHED_URI = "sketchedUri";
    public static final String TEMP_UPLOAD_IMG_NAME = "uploadImg.jpg";


    /**
     * Strokes shown, oldest first; the last entry is the stroke being drawn and the first one
     * undone.
     */
    private LinkedList<PathWithColor> pathList = new LinkedList<PathWithColor>();
    /**
     * Undone strokes, most recent last, so nextStroke restores them in reverse order of undoing.
     */
    private LinkedList<PathWithColor> tempList = new LinkedList<PathWithColor>();

    /**
     * The stroke in progress, also held by its entry in pathList, so lineTo on it changes what
     * onDraw paints; null between gestures.
     */
    private Path path;
    /**
     * One Paint serves every stroke, so a width change shows on earlier strokes at the next
     * redraw, while color is set again per stroke in onDraw.
     */
    private Paint paint;

    private boolean canDraw = false;
    private boolean canMove = false;

    /**
     * Position of the previous touch event, not only of the down event; the move branch overwrites
     * it so each delta is per event.
     */
    private float downX;
    private float downY;
    private float movedX;
    private float movedY;
    private String color;

    public SketchView(Context context) {
        this(context, null);
    }

    public SketchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts with stroke style, width 3 and a default color string for new strokes.
     */
    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        color = "#00ff00";
        paint.setColor(Color.parseColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch (Exception e) {
            // errors while drawing the base image are ignored so the strokes are still drawn
        }
        // Strokes are painted after super.onDraw so they lie over the image.
        Iterator<PathWithColor> iterator = pathList.iterator();
        while (iterator.hasNext()) {
            PathWithColor next = iterator.next();
            // The color string is parsed on every draw; setPenStyle keeps only values that parse.
            paint.setColor(Color.parseColor(next.color));
            canvas.drawPath(next.path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The position is recorded even with drawing off, because moves measure their delta
            // from it.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (canDraw) {
                    path = new Path();
                    pathList.add(new PathWithColor(path, color));
                    path.moveTo(downX, downY);
                }
                break;
            // Any lift drops the redo list, even with drawing off, and ends the current stroke.
            case MotionEvent.ACTION_UP:
                tempList.clear();
                path = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Delta from the previous event: down at (10, 10) then a move to (15, 12) gives
                // (5, 2), and the next move is measured from (15, 12).
                movedX = moveX - downX;
                movedY = moveY - downY;
                downX = moveX;
                downY = moveY;
                if (canDraw && path != null) {
                    path.lineTo(moveX, moveY);
                }
                // While canMove is set, each move shifts the stored strokes by its delta once.
                if (canMove) {
                    // With both flags set, the stroke in progress is in pathList too, so it shifts
                    // along with the rest.
                    for (PathWithColor next : pathList) next.path.offset(movedX, movedY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    public boolean getCanDraw() {
        return this.canDraw;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public boolean getCanMove() {
        return canMove;
    }

    /**
     * Clears undo and redo lists alike, so nothing can be restored afterwards.
     */
    public void cleanUp() {
        tempList.clear();
        pathList.clear();
        invalidate();
    }

    /**
     * Pairs a Path with the color string it was started with; the Path is the same object the
     * touch handler extends.
     */
    static class PathWithColor {
        private Path path;
        private String color;

        public PathWithColor(Path path, String color) {
            this.path = path;
            this.color = color;
        }
    }

    public void preStroke() {
        // An empty list does nothing. Example: strokes A, B, C undone twice leave A shown and
        // tempList holding C then B, so nextStroke brings back B first.
        if (pathList.size() > 0) {
            PathWithColor path = pathList.remove(pathList.size() - 1);
            tempList.add(path);
            invalidate();
        }
    }

    public void nextStroke() {
        if (tempList.size() > 0) {
            PathWithColor path = tempList.remove(tempList.size() - 1);
            pathList.add(path);
            invalidate();
        }
    }

    /**
     * A negative width, or a null, empty or unparseable color, leaves that setting unchanged. The
     * color applies only to strokes started afterwards.
     */
    public void setPenStyle(int lineWidth, String color) {
        // Zero is accepted; Paint draws width 0 as a one-pixel hairline.
        if (lineWidth >= 0) {
            paint.setStrokeWidth(lineWidth);
        }
        if (!TextUtils.isEmpty(color)) {
            try {
                Color.parseColor(color);
                this.color = color;
            } catch (IllegalArgumentException e) {
                // not a color
            }
        }
    }

    public void saveToExternalStorage(boolean upload) {
        // A view not yet laid out has nothing to render, so a msg 0 event is sent and no file is
        // written.
        if (getWidth() == 0 || getHeight() == 0) {
            WritableMap event = Arguments.createMap();
            event.putInt("msg", 0);
            ReactContext reactContext = (ReactContext) getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    this.getId(),
                    "topChange",
                    event);
            return;
        }
        // RGB_565 has no alpha, so areas left transparent come out black.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        // draw renders background, image and, through onDraw, the strokes at view size.
        this.draw(c);
        if (upload) {
            // scale down to at most 550 px wide for upload
            Matrix matrix = new Matrix();
            float scaleWidth = 1;
            float screenWidth = 550;
            // The uniform scale keeps the aspect ratio: a 1100 by 800 view gives 0.5 and a 550 by
            // 400 bitmap, while views 550 wide or narrower stay at scale 1.
            if (getWidth() > screenWidth) {
                scaleWidth = screenWidth / getWidth();
            }
            matrix.postScale(scaleWidth, scaleWidth);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        BufferedOutputStream bos = null;
        try {
            // The millisecond prefix gives each save its own name in the external cache directory.
            File file = new File(getContext().getExternalCacheDir(), System.currentTimeMillis() + TEMP_UPLOAD_IMG_NAME);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Closed before the event, so the file is fully written when JavaScript gets the URI.
            bos.close();
            WritableMap event = Arguments.createMap();
            event.putString(SKETCHED_URI, Uri.fromFile(file).toString());
            event.putInt("msg", 1);
            ReactContext reactContext = (ReactContext) getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    this.getId(),
                    "topChange",
                    event);
        } catch (Exception e) {
            // Any failure, in opening the file or in compress, reports msg 0 and closes the stream
            // if it was opened.
            WritableMap event = Arguments.createMap();
            event.putInt("msg", 0);
            ReactContext reactContext = (ReactContext) getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    this.getId(),
                    "topChange",
                    event);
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

}
