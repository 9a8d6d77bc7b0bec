/*
 * Draws one line of text centred horizontally near the top of a canvas and fades it out over one
 * second. showText starts the effect and records the start time. update, called before render,
 * sets the paint alpha from the elapsed time and stops the effect once EFFECT_MILLISECONDS have
 * passed. render draws only while the effect is running.
 */
package com.torriren.app.fastreader;

import android.graphics.Canvas;
import android.graphics.Paint;

public class WPMChangedEffect {

    private static final int EFFECT_MILLISECONDS = 1000;

    private long mStartTime;
    private Paint mPaint;
    private String mText;
    private boolean mRunning;

    public WPMChangedEffect() {
        mRunning = false;
        mText = null;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void update() {
        if (mRunning) {
            long now = System.currentTimeMillis();
            long elapsed = now - mStartTime;

            if (elapsed > EFFECT_MILLISECONDS)
                mRunning = false;
            else {
                // For example, 250 ms elapsed gives percent 0.25, and alpha becomes 255 - 63 =
                // 192.
                float percent = elapsed / (float) EFFECT_MILLISECONDS;
                int alpha = 255 - (int) (255.0f * percent);
                mPaint.setAlpha(alpha);
            }
        }
    }

    public void render(Canvas canvas) {
        // The y value 50 is the text baseline in pixels from the top edge.
        if (mRunning)
            canvas.drawText(mText, canvas.getWidth()*0.5f, 50, mPaint);
    }

    public void showText(String text) {
        mText = text;
        mRunning = true;
        mStartTime = System.currentTimeMillis();
    }

    public void hideText() {
        mRunning = false;
    }

    public void setFontSize(float size) {
        mPaint.setTextSize(size);
    }

    public void setFontColor(int color) {
        mPaint.setColor(color);
    }
}
