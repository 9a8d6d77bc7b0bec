/*
 * A SeekBar that is laid out, drawn and touched rotated by a quarter turn. Width and height are
 * swapped when measuring and resizing, so the base class lays out along the view's height. Drawing
 * is rotated to match, and touches are turned into progress by hand. The listener is kept here as
 * well, because onTouchEvent calls it itself instead of leaving that to the base class.
 */
package com.torriren.app.fastreader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar shown and dragged vertically, with its maximum at the top. Touches set the progress
 * from the vertical position and report it as a user change; setProgress from code moves the
 * thumb and reports no user change.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept because onTouchEvent calls the listener directly. The base class's copy is set as well.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapping the sizes makes the base class lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the measured result back so the view is
        // tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After rotating by -90 degrees the drawing would fall above the view. Shifting by -height
        // brings it back inside.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The rotated thumb is placed from the size, so it is laid out again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or before layout also avoids dividing by a zero height
        // below.
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                // fall through: the touch point is a position too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int max = getMax();
                // Top is max and bottom is 0. For example, max 100, height 400 and y 100 give 100
                // - 25 = 75.
                int progress = max - (int) (max * event.getY() / getHeight());
                // Clamped because y can fall outside the view during a drag.
                setProgress(Math.max(0, Math.min(max, progress)));
                if (mListener != null) {
                    mListener.onProgressChanged(this, getProgress(), true);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }
}
