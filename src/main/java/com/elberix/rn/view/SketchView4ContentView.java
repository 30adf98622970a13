/*
 * Implements a sketch layer over arbitrary content: one-finger touches draw pen, straight-line or
 * eraser strokes, and two-finger gestures pan and zoom the content. The container stacks a content
 * host, which holds a wrapper around the caller's view, under a transparent CanvasView that draws
 * every stroke in pathList. Strokes are stored in the wrapper's unscaled coordinates, so every
 * change to the wrapper's translation or scale must be followed by moveScaleCanvasView to keep the
 * overlay aligned. Strokes can be exported to and imported from a JSON array that records the
 * screen density, and coordinates and widths are rescaled when the density differs.
 */
package com.elberix.rn.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.elberix.rn.view.sketchview2.gesture.TwoFingersGestureDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Children are added in a fixed order, content host first and CanvasView second, so the overlay is
 * drawn above the content and gets single-finger touches first.
 */
public class SketchView4ContentView extends FrameLayout {

    /**
     * 曲线绘制
     */
    public static final int LINE_MODE_CURVE = 1;
    /**
     * 直线绘制
     */
    public static final int LINE_MODE_STRAIGHT = 2;
    /**
     * 橡皮擦
     */
    public static final int LINE_MODE_RUBBER = 3;

    /**
     * Hosts the wrapper created by setShowView and forces its height to at least the visible
     * height.
     */
    private CanvasContentView canvasContentView;
    private CanvasView canvasView;
    /**
     * The wrapper FrameLayout around the caller's view, not the view itself; translation and scale
     * are applied to it, and the overlay reads its bounds.
     */
    private View showView;

    /**
     * Previous touch point in content coordinates, used as the control point of the next quadratic
     * segment while drawing.
     */
    private float x;
    private float y;

    /**
     * Mode given to strokes started from now on; already stored strokes keep their own mode.
     */
    private int lineMode = LINE_MODE_CURVE;
    private boolean isDashLine;
    /**
     * Strokes in drawing order; CanvasView draws them in this order, and serialization writes them
     * in the same order.
     */
    private final List<PathWithConfig> pathList = new ArrayList<>();

    private Paint paintPen;
    private Paint paintRubber;
    /**
     * Kept as a string and parsed only when a stroke begins.
     */
    private String paintPenColor = "#00ff00";
    private int paintPenWidth = 2;
    private int paintRubberWidth = 0;
    /**
     * Dash pattern of 4 units drawn and 8 units skipped, applied per stroke when its isDashLine
     * flag is set.
     */
    private final DashPathEffect dashPathEffect = new DashPathEffect(new float[]{4, 8}, 0);

    private TwoFingersGestureDetector twoFingersGestureDetector;

    /**
     * Duration in milliseconds of each animation that snaps the content back into bounds.
     */
    private final long animDuration = 400;
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator(2f);
    private ValueAnimator vaX;
    private ValueAnimator vaY;
    private ValueAnimator vaScale;

    public SketchView4ContentView(Context context) {
        this(context, null);
    }

    public SketchView4ContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SketchView4ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addCanvasAndContentView(context);
        setPaint();
        setGestureDetector();
    }

    @Override
    public void requestLayout() {
        // After the normal request, a posted pass measures and lays out children again at exactly
        // the current width and height, so that children added later are placed even if no
        // framework layout pass follows.
        super.requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }

    /**
     * A null child is ignored. Each call adds another wrapper to the content host, and showView
     * then refers to the newest wrapper only.
     */
    public void setShowView(View child) {
        if (child != null) {
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            // The extra wrapper receives the pan and zoom transforms, so the caller's view keeps
            // its own translation and scale.
            FrameLayout contentParent = new FrameLayout(getContext());
            contentParent.addView(child, params);
            canvasContentView.addView(contentParent, params);
            showView = contentParent;
        }
    }

    /**
     * @return JSONArray
     */
    public String buildDrawData() {
        // One JSON object per stroke, each stamped with the current density; a stroke whose object
        // cannot be built is skipped and the rest are still written.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < pathList.size(); i++) {
            try {
                JSONObject recordJson = pathList.get(i).buildJsonObject(getDensity());
                jsonArray.put(recordJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Appends to the strokes already present and does not clear them. On invalid JSON, the entries
     * read before the failure stay. An entry of unknown type, or one that lacks a field it needs,
     * is left out.
     */
    public void initDrawData(String record) {
        try {
            //绘制数据为jsonarray
            JSONArray tempJsonArray = new JSONArray(record);
            for (int i = 0; i < tempJsonArray.length(); i++) {
                PathWithConfig stroke = new PathWithConfig(tempJsonArray.getJSONObject(i), getDensity());
                // Straight lines need their endpoints and every other mode needs a Path; a stroke
                // whose parsing failed before these were set is dropped here.
                if (stroke.lineMode == LINE_MODE_STRAIGHT ? stroke.lineStart != null : stroke.path != null)
                    this.pathList.add(stroke);
            }
            // Only the overlay is redrawn, because the strokes live in pathList and the content
            // view is unchanged.
            this.canvasView.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addCanvasAndContentView(Context context) {
        // The light gray background shows wherever the content does not cover the container.
        setBackgroundColor(Color.LTGRAY);

        canvasContentView = new CanvasContentView(context);
        LayoutParams canvasContentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        addView(canvasContentView, canvasContentParams);

        // The overlay is transparent, so strokes appear on top of the content while untouched
        // areas show the content.
        canvasView = new CanvasView(context);
        canvasView.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams canvasParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        addView(canvasView, canvasParams);
    }

    /**
     * 设置画笔颜色
     *
     * @param color #00ff00
     */
    public void setPenColor(String color) {
        // Parsed when the next stroke begins; a string Color.parseColor rejects throws at that
        // point, not here.
        paintPenColor = color;
    }

    /**
     * 设置画笔宽度
     *
     * @param px PX
     */
    public void setPenWidth(float px) {
        // The width is truncated to an int, so 2.7 becomes 2. Each stroke stores its own width,
        // and onDraw sets the paint from it.
        this.paintPenWidth = (int) px;
        paintPen.setStrokeWidth(paintPenWidth);
    }

    /**
     * 设置橡皮宽度
     *
     * @param px PX
     */
    public void setRubberWidth(float px) {
        // This width also sets the size of the rubber tip circle drawn while erasing.
        this.paintRubberWidth = (int) px;
        paintRubber.setStrokeWidth(paintRubberWidth);
    }

    /**
     * density
     *
     * @return The logical density of the display
     */
    public float getDensity() {
        // Read again from the default display on each call, and used to convert stored pixels to
        // pixels for the current screen when reading or writing JSON.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * 设置是否为虚线
     *
     * @param isDashLine true 虚线
     */
    public void setDashPathEffect(boolean isDashLine) {
        // The flag is copied into strokes started after this call; onDraw uses each stroke's own
        // flag, so existing strokes do not change.
        this.isDashLine = isDashLine;
        if (this.isDashLine) {
            paintPen.setPathEffect(dashPathEffect);
        } else {
            paintPen.setPathEffect(null);//去除效果
        }
    }

    /**
     * @param mode 画笔类型
     */
    public void setLineMode(int mode) {
        // Expected to be one of the LINE_MODE constants; read at the next ACTION_DOWN and by
        // onDraw to decide whether to show the rubber tip.
        this.lineMode = mode;
    }


    /**
     * Both paints are shared by all strokes; onDraw sets color, width and dash effect again for
     * each stroke before drawing it.
     */
    private void setPaint() {
        //画笔
        paintPen = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintPen.setAntiAlias(true);//抗锯齿
        paintPen.setDither(true);//防抖动

        paintPen.setColor(Color.parseColor(paintPenColor));
        paintPen.setStyle(Paint.Style.STROKE);
        paintPen.setStrokeWidth(paintPenWidth);

        paintPen.setStrokeCap(Paint.Cap.ROUND);
        paintPen.setStrokeJoin(Paint.Join.ROUND);//让连段有弧度
        paintPen.setPathEffect(null);

        //橡皮
        paintRubber = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRubber.setAntiAlias(true);//抗锯齿
        paintRubber.setDither(true);//防抖动

        // DST_OUT keeps the destination only where the source is transparent, so an eraser stroke
        // clears stroke pixels already drawn beneath it in the overlay.
        paintRubber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paintRubber.setStyle(Paint.Style.STROKE);
        paintRubber.setStrokeWidth(paintRubberWidth);
        paintRubber.setStrokeCap(Paint.Cap.ROUND);
        paintRubber.setStrokeJoin(Paint.Join.ROUND);//让连段有弧度
    }

    /**
     * The listener turns gesture deltas into changes of the wrapper's translation and scale, then
     * syncs the overlay after each change.
     */
    private void setGestureDetector() {
        twoFingersGestureDetector = new TwoFingersGestureDetector();
        twoFingersGestureDetector.enableInertialScrolling();

        twoFingersGestureDetector.setTwoFingersGestureListener(new TwoFingersGestureDetector.TwoFingersGestureListener() {
            @Override
            public void onMoved(float posX, float posY, float transX, float transY, long durationTime, int pointerCount) {
                // A snap-back animation still running would overwrite the translation on every
                // frame, so it is stopped before the gesture applies its own change.
                cancelClampBoundsAnim();

                float newTransX = showView.getTranslationX() + transX;
                float newTransY = showView.getTranslationY() + transY;

                showView.setTranslationX(newTransX);
                showView.setTranslationY(newTransY);

                moveScaleCanvasView();
            }

            @Override
            public void onScaled(float posX, float posY, float transX, float transY, float scale, long durationTime) {
                cancelClampBoundsAnim();

                float oldScale = showView.getScaleX();
                float scaleFactor = oldScale;
                // The scale grows in proportion to the current scale and the reported amount
                // relative to the container width: at width 1000, scale 2 and amount 100, it
                // becomes 2 + 100 * 2 / 1000 = 2.2, then is clamped to the range 1 to 5.
                scaleFactor += scale * scaleFactor / getWidth();
                if (scaleFactor > 5) {
                    scaleFactor = 5;
                } else if (scaleFactor < 1) {
                    scaleFactor = 1;
                }

                // With the default pivot at the view's center, the visual left edge is the
                // translation minus half the extra width the scale adds; top works the same way.
                float oldLeft = showView.getTranslationX() - (showView.getScaleX() - 1) * showView.getWidth() / 2;
                float oldTop = showView.getTranslationY() - (showView.getScaleY() - 1) * showView.getHeight() / 2;
                showView.setScaleX(scaleFactor);
                showView.setScaleY(scaleFactor);

                float newLeft = showView.getTranslationX() - (showView.getScaleX() - 1) * showView.getWidth() / 2;
                float newTop = showView.getTranslationY() - (showView.getScaleY() - 1) * showView.getHeight() / 2;

                // The new left edge is placed so the focus point keeps its screen position. Width
                // 1000, translation 0, scale 1 to 2 and posX 250 give oldLeft 0, newLeft -500 and
                // target -250, so the translation becomes 250.
                float dif = scaleFactor / oldScale;
                float newTransX = posX + (oldLeft - posX) * dif;
                float newTransY = posY + (oldTop - posY) * dif;

                // Shifting the translation by the target minus the edge it would have moves the
                // visual left edge onto the target.
                showView.setTranslationX(showView.getTranslationX() + newTransX - newLeft);
                showView.setTranslationY(showView.getTranslationY() + newTransY - newTop);

                moveScaleCanvasView();
            }

            @Override
            public void onUp(float posX, float posY, long durationTime, float velocityX, float velocityY) {
                touchEnd();
            }

            @Override
            public void onCancel() {
                touchEnd();
            }

            @Override
            public void onRotated(float posX, float posY, float degrees, long durationTime) {
            }

            @Override
            public void onInertialScrolling(float distanceX, float distanceY) {
                float newTransX = showView.getTranslationX() + distanceX;
                // The horizontal limit keeps the scaled content's left and right edges from moving
                // inside the container: at scale 1 the limit is 0, so no sideways scroll.
                float maxTransX = (showView.getScaleX() - 1) * getWidth() / 2;
                if (Math.abs(newTransX) > maxTransX) {
                    newTransX = newTransX > 0 ? maxTransX : -maxTransX;
                }
                showView.setTranslationX(newTransX);

                float newTransY = showView.getTranslationY() + distanceY;
                // Scrolling down is limited so the visual top edge, the translation minus (scale -
                // 1) * height / 2, never goes below the container top.
                if (newTransY > 0) {
                    float maxTransY = (showView.getScaleY() - 1) * showView.getHeight() / 2;
                    if (newTransY > maxTransY)
                        newTransY = maxTransY;
                } else if (newTransY < 0) {
                    // The visual bottom edge is the translation plus (1 + scale) * height / 2;
                    // keeping it at or below the container bottom gives this limit. With content
                    // height 3000, container height 1000 and scale 1, the content can scroll up by
                    // 2000.
                    float maxTransY = (1 + showView.getScaleY()) * showView.getHeight() / 2 - getHeight();
                    if (-newTransY > maxTransY)
                        newTransY = -maxTransY;
                }
                showView.setTranslationY(newTransY);
                moveScaleCanvasView();
            }
        });
    }

    private void moveScaleCanvasView() {
        // CanvasView first translates to this visual top-left corner and then scales, so a stroke
        // at content point (cx, cy) lands on the same screen point as that spot in the content.
        float oldLeft = showView.getTranslationX() - (showView.getScaleX() - 1) * showView.getWidth() / 2;
        float oldTop = showView.getTranslationY() - (showView.getScaleY() - 1) * showView.getHeight() / 2;
        float scale = showView.getScaleX();
        canvasView.setOffsetAndScale(oldLeft, oldTop, scale);
    }

    private void touchEnd() {
        clampBoundsIfNeed();
    }

    /**
     * Uses the same bounds as inertial scrolling and animates each axis that is out of range back
     * to its limit. It returns whether any axis needed to move.
     */
    private boolean clampBoundsIfNeed() {
        float offsetX = 0;
        float maxTransX = (showView.getScaleX() - 1) * showView.getWidth() / 2;
        float initTransX = showView.getTranslationX();
        if (Math.abs(initTransX) > maxTransX) {
            float finalTransX = initTransX > 0 ? maxTransX : -maxTransX;
            offsetX = finalTransX - initTransX;
        }
        float offsetY = 0;
        float initTransY = showView.getTranslationY();
        if (initTransY > 0) {
            float maxTransY = (showView.getScaleY() - 1) * showView.getHeight() / 2;
            if (initTransY > maxTransY) {
                offsetY = maxTransY - initTransY;
            }
        } else if (initTransY < 0) {
            // A negative offset is only corrected when the content's bottom edge has moved above
            // the container bottom.
            float maxTransY = (showView.getScaleY() + 1) * showView.getHeight() / 2 - getHeight();
            if (-initTransY > maxTransY) {
                offsetY = -maxTransY - initTransY;
            }
        }
        boolean doTrans = offsetX != 0 || offsetY != 0;
        if (offsetX != 0) {
            animTransX(initTransX, initTransX + offsetX);
        }
        if (offsetY != 0) {
            animTransY(initTransY, initTransY + offsetY);
        }
        return doTrans;
    }

    /**
     * Called at the start of each move or scale so a new gesture takes over at once from any
     * snap-back in progress.
     */
    private void cancelClampBoundsAnim() {
        if (vaX != null && vaX.isRunning()) vaX.cancel();
        if (vaY != null && vaY.isRunning()) vaY.cancel();
        if (vaScale != null && vaScale.isRunning()) vaScale.cancel();
    }

    /**
     * A new animator is created for each call and stored in vaX so cancelClampBoundsAnim can stop
     * it; every frame also updates the overlay.
     */
    private void animTransX(float start, float end) {
        vaX = ValueAnimator.ofFloat(start, end).setDuration(animDuration);
        vaX.setInterpolator(interpolator);
        vaX.removeAllUpdateListeners();
        vaX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showView.setTranslationX((Float) animation.getAnimatedValue());
                moveScaleCanvasView();
            }
        });
        vaX.start();
    }

    private void animTransY(float start, float end) {
        vaY = ValueAnimator.ofFloat(start, end).setDuration(animDuration);
        vaY.setInterpolator(interpolator);
        vaY.removeAllUpdateListeners();
        vaY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showView.setTranslationY((Float) animation.getAnimatedValue());
                moveScaleCanvasView();
            }
        });
        vaY.start();
    }

    /**
     * Animates both scale axes from start back to 1 and updates the overlay on each frame.
     */
    private void animScale(float start) {
        vaScale = ValueAnimator.ofFloat(start, 1f).setDuration(animDuration);
        vaScale.setInterpolator(interpolator);
        vaScale.removeAllUpdateListeners();
        vaScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showView.setScaleX((Float) animation.getAnimatedValue());
                showView.setScaleY((Float) animation.getAnimatedValue());
                moveScaleCanvasView();
            }
        });
        vaScale.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached for events this container intercepted and for events no child consumed; all of
        // them go to the gesture detector.
        return twoFingersGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A second finger means pan or zoom, not drawing: the container takes over the gesture
        // from CanvasView.
        int pointerCount = event.getPointerCount();
        if (pointerCount > 1) {
            if (pathList.size() > 0) {
                // Removes the most recent stroke, which the first finger's ACTION_DOWN added to
                // CanvasView, so starting a gesture leaves no stray mark.
                pathList.remove(pathList.size() - 1);
            }
            // -1 hides the rubber tip.
            canvasView.moveX = -1;
            return true;
        }
        return false;
    }

    /**
     * 实现 容器机制
     */
    private class CanvasContentView extends FrameLayout {

        public CanvasContentView(Context context) {
            this(context, null);
        }

        public CanvasContentView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CanvasContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass fixes the host's own size; the wrapper is then measured again below
            // to enforce a minimum height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height_screen = getMeasuredHeight();
            int width_screen = getMeasuredWidth();

            Log.d("wdy", "desiredHeight:" + height_screen);
            if (showView != null) {
                // A very large AT_MOST limit lets the wrapper report its natural height without
                // running into the container size.
                int inh = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

                showView.measure(widthMeasureSpec, inh);
                int profinalHeight = showView.getMeasuredHeight();
                Log.d("wdy", "inh:" + profinalHeight);
                //页面内容高度 小于屏幕高度
                if (profinalHeight < height_screen) {
                    // Content shorter than the visible area is stretched to exactly that height,
                    // which keeps the vertical scroll limits at zero or above at scale 1.
                    int finalh = MeasureSpec.makeMeasureSpec(height_screen, MeasureSpec.EXACTLY);

                    showView.measure(widthMeasureSpec, finalh);
                }
            }
        }
    }

    /**
     * 实现 画笔 橡皮擦 机制
     */
    public class CanvasView extends AppCompatImageView {

        /**
         * The visible top-left corner of showView and its scale, set by setOffsetAndScale.
         */
        private float offsetX;
        private float offsetY;
        private float scale = 1;

        /**
         * 橡皮提示
         */
        private final Paint rubberTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int rubberTipColor = Color.parseColor("#ffffff");
        private final int rubberBoundsColor = Color.parseColor("#666666");
        /**
         * Last touch point in content coordinates, where the rubber tip is drawn; -1 in moveX
         * hides it.
         */
        private float moveX, moveY;

        public CanvasView(Context context) {
            super(context, null);
            // A software layer gives this view its own offscreen bitmap, so the DST_OUT eraser
            // clears only stroke pixels in it, not the content behind.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Called after every pan or zoom change; left and top are the wrapper's visual top-left
         * corner and scale is its current scale.
         */
        public void setOffsetAndScale(float left, float top, float scale) {
            offsetX = left;
            offsetY = top;
            this.scale = scale;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Translating and then scaling maps content coordinates to screen coordinates, the
            // inverse of toX and toY.
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);

            // Strokes are clipped to the wrapper's unscaled bounds, which the transform above
            // turns into its on-screen area.
            if (showView != null)
                canvas.clipRect(0, 0, showView.getWidth(), showView.getHeight());
            else
                canvas.clipRect(0, 0, getWidth(), getHeight());

            // List order matters: an eraser stroke clears only strokes drawn before it, and later
            // strokes are painted over the cleared area.
            for (PathWithConfig path : pathList) {
                if (path.lineMode == LINE_MODE_RUBBER) {
                    paintRubber.setStrokeWidth(path.paintRubberWidth);
                    canvas.drawPath(path.path, paintRubber);
                } else if (path.lineMode == LINE_MODE_CURVE) {
                    paintPen.setColor(path.color);
                    paintPen.setStrokeWidth(path.paintPenWidth);
                    paintPen.setPathEffect(path.isDashLine ? dashPathEffect : null);
                    canvas.drawPath(path.path, paintPen);
                } else {
                    // Straight-line strokes have no Path; they are drawn from their two stored
                    // endpoints.
                    paintPen.setColor(path.color);
                    paintPen.setStrokeWidth(path.paintPenWidth);
                    paintPen.setPathEffect(path.isDashLine ? dashPathEffect : null);
                    canvas.drawLine(path.lineStart[0], path.lineStart[1], path.lineEnd[0], path.lineEnd[1], paintPen);
                }
            }

            //绘制橡皮外围
            if (lineMode == LINE_MODE_RUBBER && moveX != -1) {
                // The tip is a gray filled circle of the rubber's diameter with a white circle one
                // unit smaller on top, leaving a thin gray ring; both are drawn in content
                // coordinates and scale with the zoom.
                rubberTipPaint.setColor(rubberBoundsColor);
                canvas.drawCircle(moveX, moveY, paintRubberWidth / 2f, rubberTipPaint);

                rubberTipPaint.setColor(rubberTipColor);
                canvas.drawCircle(moveX, moveY, (paintRubberWidth / 2f) - 1, rubberTipPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d("wdy", "x:" + event.getX() + ",y:" + event.getY());

            float x;
            float y;
            PathWithConfig endOldPath;
            // Only the plain action is compared, so secondary-pointer actions and cancel match no
            // case and lead only to a redraw.
            switch (event.getAction()) {
                //down  将手指放上去
                case MotionEvent.ACTION_DOWN:
                    x = toX(event.getX());
                    y = toY(event.getY());
                    SketchView4ContentView.this.x = x;
                    SketchView4ContentView.this.y = y;

                    // The stroke copies the current color, mode, dash flag and widths, so later
                    // setter calls do not change it.
                    PathWithConfig pathWithConfig = new PathWithConfig(paintPenColor, lineMode, isDashLine, paintPenWidth, paintRubberWidth, x, y);
                    if (lineMode != LINE_MODE_STRAIGHT) {
                        if (pathWithConfig.points.size() > 1) {
                            PathWithConfig.FloatPoint lastPoint = pathWithConfig.points.get(pathWithConfig.points.size() - 1);
                            if (lastPoint.getX() == x && lastPoint.getY() == y) {
                                return true;
                            }
                        }
                        // Curve and eraser strokes start their Path and point list at the touch
                        // point; straight lines already hold it as both endpoints.
                        pathWithConfig.path.moveTo(x, y);
                        pathWithConfig.points.add(new PathWithConfig.FloatPoint(x, y));
                    }
                    pathList.add(pathWithConfig);
                    break;
                //moving 移动
                case MotionEvent.ACTION_MOVE:
                    x = toX(event.getX());
                    y = toY(event.getY());
                    moveX = x;
                    moveY = y;
                    // Assumes the last stroke in pathList is the one ACTION_DOWN added for this
                    // touch.
                    if (lineMode != LINE_MODE_STRAIGHT) {
                        endOldPath = pathList.get(pathList.size() - 1);
                        // A point equal to the previous stored point adds no segment.
                        if (endOldPath.points.size() > 1) {
                            PathWithConfig.FloatPoint lastPoint = endOldPath.points.get(endOldPath.points.size() - 1);
                            if (lastPoint.getX() == x && lastPoint.getY() == y) {
                                Log.d("wdy", "aaaaaaa");
                                return true;
                            }
                        }

                        // Quadratic smoothing uses the previous touch as control point and ends at
                        // the midpoint to the new touch: previous (10,10) and new (20,30) give
                        // quadTo(10,10,15,20).
                        pathList.get(pathList.size() - 1).path.quadTo(SketchView4ContentView.this.x, SketchView4ContentView.this.y,
                                (x + SketchView4ContentView.this.x) / 2,
                                (y + SketchView4ContentView.this.y) / 2);
                        // Every touch point is kept in order, so initPath can rebuild the same
                        // curve after a JSON round trip.
                        pathList.get(pathList.size() - 1).points.add(new PathWithConfig.FloatPoint(x, y));
                    } else {
                        // A straight line keeps its start and moves only its end with the finger.
                        pathList.get(pathList.size() - 1).setLineEnd(x, y);
                    }
                    SketchView4ContentView.this.x = x;
                    SketchView4ContentView.this.y = y;
                    break;
                //up  手指抬起时
                case MotionEvent.ACTION_UP:
                    moveX = toX(event.getX());
                    moveY = toY(event.getY());
                    if (lineMode != LINE_MODE_STRAIGHT) {
                        endOldPath = pathList.get(pathList.size() - 1);
                        // The final segment ends at the midpoint between the previous touch and
                        // the lift point, the same rule initPath uses when it rebuilds the curve.
                        endOldPath.path.quadTo(SketchView4ContentView.this.x, SketchView4ContentView.this.y,
                                (moveX + SketchView4ContentView.this.x) / 2,
                                (moveY + SketchView4ContentView.this.y) / 2);
                        endOldPath.points.add(new PathWithConfig.FloatPoint(moveX, moveY));
                    } else {
                        pathList.get(pathList.size() - 1).setLineEnd(moveX, moveY);
                    }
                    // Lifting the finger hides the rubber tip.
                    moveX = -1;
                    break;
            }
            invalidate();
            return true;
        }

        public final float toX(float x) {
            // Undoes translate then scale: offset 100 and scale 2 map screen x 300 to content x
            // (300 - 100) / 2 = 100.
            return (x - offsetX) / scale;
        }

        public final float toY(float y) {
            return (y - offsetY) / scale;
        }
    }

    /**
     * One stroke: straight lines use lineStart and lineEnd with no Path, while curves and eraser
     * strokes use a Path for drawing and points for serialization.
     */
    private static class PathWithConfig {
        float[] lineStart;
        float[] lineEnd;

        Path path;
        final List<FloatPoint> points = new ArrayList<>();
        boolean isDashLine;
        int paintPenWidth;
        int paintRubberWidth;
        int color;
        int lineMode; //线条模式
        /**
         * Creation time in milliseconds for new strokes; a loaded stroke keeps the id from its
         * JSON.
         */
        private long id;

        PathWithConfig(String paintPenColor, int lineMode, boolean isDashLine, int paintPenWidth, int paintRubberWidth, float x, float y) {
            // Throws here if the color string cannot be parsed, before the stroke is added to
            // pathList.
            this.color = Color.parseColor(paintPenColor);
            this.lineMode = lineMode;
            this.isDashLine = isDashLine;
            this.paintPenWidth = paintPenWidth;
            this.paintRubberWidth = paintRubberWidth;
            // A straight line starts with both endpoints at the touch point until ACTION_MOVE or
            // ACTION_UP moves the end.
            if (this.lineMode != LINE_MODE_STRAIGHT) {
                this.path = new Path();
            } else {
                this.lineStart = new float[]{x, y};
                this.lineEnd = new float[]{x, y};
            }
            this.id = System.currentTimeMillis();
        }

        /**
         * Any missing field ends parsing at that point with the remaining fields unset; the caller
         * drops strokes without the Path or endpoints their mode needs. An unknown type leaves
         * lineMode at 0.
         */
        public PathWithConfig(JSONObject json, float newDensity) {
            try {
                String type = json.getString("type");
                this.id = json.getLong("id");
                float oldDensity = (float) json.getDouble("density");
                // Stored widths are in pixels at the saving screen's density and are converted to
                // pixels at the current density.
                int penSize = getNewPx(json.getInt("penSize"), oldDensity, newDensity);
                switch (type) {
                    case "pen":
                        lineMode = LINE_MODE_CURVE;
                        // The color is an int as written by buildJsonObject, not the string form
                        // used for new strokes.
                        this.color = json.getInt("penColor");
                        this.paintPenWidth = penSize;
                        initPath(json, oldDensity, newDensity);
                        break;

                    case "line":
                        lineMode = LINE_MODE_STRAIGHT;
                        isDashLine = false;
                        this.color = json.getInt("penColor");
                        this.paintPenWidth = penSize;
                        initLine(json, oldDensity, newDensity);
                        break;

                    case "dashLine":
                        lineMode = LINE_MODE_STRAIGHT;
                        isDashLine = true;
                        this.color = json.getInt("penColor");
                        this.paintPenWidth = penSize;
                        initLine(json, oldDensity, newDensity);
                        break;

                    // Eraser entries carry no color; only their width and points are read.
                    case "eraser":
                        lineMode = LINE_MODE_RUBBER;
                        this.paintRubberWidth = penSize;
                        initPath(json, oldDensity, newDensity);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The line ends are read from the "data" object and rescaled to the current density.
         */
        private void initLine(JSONObject json, float oldDensity, float newDensity) {
            try {
                json = json.getJSONObject("data");
                // getNewPx rounds to whole pixels, so endpoints lose their fraction: 12.7 at an
                // unchanged density becomes 13.
                float startx = getNewPx((float) json.getDouble("startx"), oldDensity, newDensity);
                float starty = getNewPx((float) json.getDouble("starty"), oldDensity, newDensity);
                float endx = getNewPx((float) json.getDouble("endx"), oldDensity, newDensity);
                float endy = getNewPx((float) json.getDouble("endy"), oldDensity, newDensity);

                this.lineStart = new float[]{startx, starty};
                this.lineEnd = new float[]{endx, endy};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Points are rescaled and rounded like line endpoints, then joined by the same midpoint
         * quadratic rule used while drawing, which rebuilds the stroke's shape. An empty data
         * array gives an empty but non-null Path, so the stroke is kept.
         */
        private void initPath(JSONObject json, float oldDensity, float newDensity) {
            try {
                JSONArray array = json.getJSONArray("data");
                this.path = new Path();
                float oldEndX = 0;
                float oldEndY = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject point = array.getJSONObject(i);
                    float curX = (float) point.getDouble("x");
                    float curY = (float) point.getDouble("y");
                    curX = getNewPx(curX, oldDensity, newDensity);
                    curY = getNewPx(curY, oldDensity, newDensity);
                    points.add(new FloatPoint(curX, curY));
                    // The first point only moves the pen; each later point adds a segment
                    // controlled by the previous point and ending at the midpoint of the two.
                    if (i == 0)
                        path.moveTo(curX, curY);
                    else
                        path.quadTo(
                                oldEndX,
                                oldEndY,
                                (curX + oldEndX) / 2,
                                (curY + oldEndY) / 2);
                    oldEndX = curX;
                    oldEndY = curY;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Curve and eraser strokes have no lineEnd, so this does nothing for them.
         */
        void setLineEnd(float endX, float endY) {
            if (lineEnd == null) {
                return;
            }
            lineEnd[0] = endX;
            lineEnd[1] = endY;
        }

        public JSONObject buildJsonObject(float newDensity) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            // The current density is stored so a reader on another screen can rescale the pixel
            // values below.
            json.put("density", newDensity);

            // Maps each mode to its type name, the reverse of the JSON constructor: straight gives
            // line or dashLine, rubber gives eraser, and any other mode gives pen.
            String type = lineMode == LINE_MODE_STRAIGHT
                    ? (isDashLine ? "dashLine" : "line")
                    : lineMode == LINE_MODE_RUBBER ? "eraser" : "pen";
            json.put("type", type);
            if (!type.equals("eraser")) //橡皮不需要记录颜色
                json.put("penColor", this.color);
            // One penSize key holds the width that matters for the type: the rubber width for
            // eraser and the pen width otherwise.
            json.put("penSize", type.equals("eraser") ? this.paintRubberWidth : this.paintPenWidth);
            // Straight lines write one data object with their endpoints; the other modes write
            // data as an array of points in touch order.
            if (lineMode != LINE_MODE_RUBBER && lineMode != LINE_MODE_CURVE) {
                JSONObject data = new JSONObject();
                json.put("data", data);
                data.put("startx", this.lineStart[0]);
                data.put("starty", this.lineStart[1]);
                data.put("endx", this.lineEnd[0]);
                data.put("endy", this.lineEnd[1]);
            } else {//橡皮擦和曲线都只需要记录点
                JSONArray array = new JSONArray();
                json.put("data", array);
                for (int i = 0; i < points.size(); i++) {
                    JSONObject point = new JSONObject();
                    point.put("x", points.get(i).getX());
                    point.put("y", points.get(i).getY());
                    array.put(point);
                }
            }
            return json;
        }

        /**
         * Converts pixels to dp and back at the new density, rounding half up: 30 px at density 3
         * is 10 dp, which is 20 px at density 2; 7 px at density 2 gives 10.5 at density 3,
         * rounded to 11.
         */
        private int getNewPx(float oldVal, float oldDensity, float newDensity) {
            float dpVal = oldVal / oldDensity;
            float pxVal = dpVal * newDensity;
            return (int) (pxVal + 0.5f);
        }

        /**
         * An immutable coordinate pair with no setters; stored points are never changed after
         * being added.
         */
        public static class FloatPoint {
            private float x;
            private float y;

            public FloatPoint(float x, float y) {
                this.x = x;
                this.y = y;
            }

            public float getX() {
                return x;
            }

            public float getY() {
                return y;
            }
        }
    }
}
