/*
 * Stands in for the system's surface handling of SurfaceView, so a ReaderView can draw under
 * Robolectric. The surface callbacks fire on attach and detach, guarded so each happens only once
 * per attachment. The holder's lockCanvas always returns one bitmap-backed canvas of the fixed
 * size.
 */
package com.torriren.app.fastreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Does the host's part for ReaderView under Robolectric: a surface is created when the view is
 * attached, destroyed when it is detached (each once, as on a device), and its holder hands out
 * a canvas to draw on.
 */
@Implements(SurfaceView.class)
public class DrawingSurfaceShadow extends ShadowSurfaceView {
    /**
     * The surface size sent to surfaceChanged, and the size of the bitmap the canvas draws into.
     */
    static final int WIDTH = 320;
    static final int HEIGHT = 400;

    private final Holder mHolder = new Holder();
    private boolean mCreated;

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        // A repeat attach without a detach between is ignored, so surfaceCreated isn't sent twice.
        if (mCreated)
            return;
        mCreated = true;
        // Iterates over a copy so a callback can add or remove callbacks without breaking the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(mHolder.getCallbacks()))
            callback.surfaceCreated(mHolder);
        // Sent right after surfaceCreated, so views learn the 320 x 400 size before they first
        // draw.
        mHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (!mCreated)
            return;
        mCreated = false;
        for (SurfaceHolder.Callback callback : new ArrayList<>(mHolder.getCallbacks()))
            callback.surfaceDestroyed(mHolder);
    }

    static class Holder extends FakeSurfaceHolder {
        /**
         * Each lock returns this same canvas, so every frame draws over one shared bitmap.
         */
        private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return mCanvas;
        }
    }
}
