/*
 * Shows a SeekBar vertically by handing the base class swapped sizes for measuring and layout and
 * rotating the canvas before it draws. Touch moves map the vertical position to progress, top
 * being the maximum, and report to a listener kept here rather than in the base class.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直方向的SeekBar,要使用在布局中使用然后配置宽高,如 200dp 600dp 宽 200dp高600dp的seekbar
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener myListener;
    private int width;
    private int height;
    private int oldWidth;
    private int oldHeight;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the base class lays out its track along the long side;
        // the real values are kept for setProgress.
        super.onSizeChanged(h, w, oldh, oldw);
        this.width = w;
        this.height = h;
        this.oldWidth = oldw;
        this.oldHeight = oldh;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Passes the swapped size again after each progress change so the base class places track
        // and thumb for it.
        onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setThumbOffset(22);
        // Height takes the long side the base class measured from the swapped specs.
        setMeasuredDimension(2, getMeasuredWidth());
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        // Not passed to the base class, so only this touch handler calls it.
        myListener = onChangeListener;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 turns the x axis upward and the translation brings it back into view, so
        // the bar's start sits at the bottom and its end at the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar doesn't consume the event.
            return false;
        }
        switch (event.getAction()) {
           /* 在Android SDK中提供了SeekBar.OnSeekBarChangeListener来处理用户交互的相关事件
              当用户拖动滑块时,调用onStartTrackingTouch()方法
              当滑块停止拖动时,onStopTrackingTouch()方法会被调用
              还可能需要滑块移动到新位置后执行一些操作,这就需要监听进度的改,他可以通过onProgressChanged()方法来监听
           */

            case MotionEvent.ACTION_DOWN:
                if (myListener != null)
                    myListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_UP:
                if (myListener != null)
                    myListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // Top gives max and bottom 0: with max 100 and height 400, y 100 gives 100 - 25 =
                // 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (myListener != null)
                    myListener.onProgressChanged(this, getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }
}
