package com.elberix.rn.view.sketchview2.gesture;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Turns a touch sequence into moves of the fingers' midpoint, changes of the distance between two
 * fingers and of their angle, and, when inertia is enabled, the steps of a fling after the fingers
 * lift. A sequence may start with any action, since the owner may take it over part way through.
 */
public class TwoFingersGestureDetector {

    public interface TwoFingersGestureListener {
        /**
         * transX and transY: how far the midpoint moved since the last event, in pixels.
         */
        void onMoved(float posX, float posY, float transX, float transY, long durationTime, int pointerCount);

        /**
         * scale: how much the distance between the two fingers grew since the last event, in
         * pixels; negative when they close.
         */
        void onScaled(float posX, float posY, float transX, float transY, float scale, long durationTime);

        /**
         * velocityX and velocityY: of the midpoint at lift, in pixels per millisecond.
         */
        void onUp(float posX, float posY, long durationTime, float velocityX, float velocityY);

        void onCancel();

        void onRotated(float posX, float posY, float degrees, long durationTime);

        /**
         * One step of the fling, in pixels.
         */
        void onInertialScrolling(float distanceX, float distanceY);
    }

    private static final long FRAME_MS = 16;
    private static final float FRICTION = 0.9f;
    private static final float MIN_VELOCITY = 0.05f;

    private TwoFingersGestureListener listener;
    private boolean inertialScrolling;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean tracking;
    private long startTime;
    private long lastTime;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    private float velocityX;
    private float velocityY;

    public void enableInertialScrolling() {
        inertialScrolling = true;
    }

    public void setTwoFingersGestureListener(TwoFingersGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The finger that lifts with ACTION_POINTER_UP no longer counts.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                handler.removeCallbacksAndMessages(null);
                if (!tracking) {
                    startTime = event.getEventTime();
                }
                track(event, skip);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    startTime = event.getEventTime();
                    track(event, -1);
                    break;
                }
                move(event);
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && listener != null) {
                    listener.onUp(event.getX(), event.getY(), event.getEventTime() - startTime, velocityX, velocityY);
                    if (inertialScrolling) {
                        fling(velocityX, velocityY);
                    }
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
        return true;
    }

    private void move(MotionEvent event) {
        float[] mid = midpoint(event, -1);
        float x = mid[0];
        float y = mid[1];
        float transX = x - lastX;
        float transY = y - lastY;
        long duration = event.getEventTime() - startTime;
        long dt = event.getEventTime() - lastTime;
        if (dt > 0) {
            velocityX = transX / dt;
            velocityY = transY / dt;
        }
        int count = event.getPointerCount();
        if (listener != null) {
            listener.onMoved(x, y, transX, transY, duration, count);
            if (count > 1) {
                float span = span(event, -1);
                float angle = angle(event, -1);
                if (span != lastSpan) {
                    listener.onScaled(x, y, transX, transY, span - lastSpan, duration);
                }
                if (angle != lastAngle) {
                    listener.onRotated(x, y, angle - lastAngle, duration);
                }
            }
        }
        track(event, -1);
    }

    private void track(MotionEvent event, int skip) {
        tracking = true;
        lastTime = event.getEventTime();
        float[] mid = midpoint(event, skip);
        lastX = mid[0];
        lastY = mid[1];
        lastSpan = span(event, skip);
        lastAngle = angle(event, skip);
    }

    private void fling(final float vx, final float vy) {
        if (Math.abs(vx) < MIN_VELOCITY && Math.abs(vy) < MIN_VELOCITY) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onInertialScrolling(vx * FRAME_MS, vy * FRAME_MS);
                fling(vx * FRICTION, vy * FRICTION);
            }
        }, FRAME_MS);
    }

    // The fingers' midpoint, without the one at index skip.
    private static float[] midpoint(MotionEvent event, int skip) {
        float x = 0;
        float y = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                n++;
            }
        }
        return n == 0 ? new float[]{event.getX(), event.getY()} : new float[]{x / n, y / n};
    }

    // The first two fingers that stay down.
    private static int[] pair(MotionEvent event, int skip) {
        int[] pair = new int[2];
        int n = 0;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i != skip) {
                pair[n++] = i;
            }
        }
        return n == 2 ? pair : null;
    }

    private static float span(MotionEvent event, int skip) {
        int[] p = pair(event, skip);
        return p == null ? 0 : (float) Math.hypot(event.getX(p[1]) - event.getX(p[0]), event.getY(p[1]) - event.getY(p[0]));
    }

    private static float angle(MotionEvent event, int skip) {
        int[] p = pair(event, skip);
        return p == null ? 0 : (float) Math.toDegrees(Math.atan2(event.getY(p[1]) - event.getY(p[0]), event.getX(p[1]) - event.getX(p[0])));
    }
}
