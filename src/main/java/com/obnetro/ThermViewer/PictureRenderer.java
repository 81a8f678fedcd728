/*
 * Draws a bitmap onto a TextureView. Each draw locks the view's canvas, clears it to transparent,
 * stretches a width-by-height region of the bitmap into a destination rectangle the caller gives,
 * and posts the canvas. The Paint is set up at construction, and the two Rect objects are reused
 * on every frame. Private helpers work out a scale factor, a scaled size and a centring offset for
 * fitting an image to the view's width or height.
 */
package com.obnetro.ThermViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.TextureView;

class PictureRenderer {

    private static final int FIT_WIDTH = 0;
    private static final int FIT_HEIGHT = 1;
    private static final int FIT_CENTER = 2;
    private static final int FIT_CROP = 3;
    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;
    private Paint mPaint;
    private TextureView mTextureView;
    private int state = WIDTH;
    private float mScale;
    private int mScaleType;
    private int mWidth;
    private int mHeight;
    private Rect mSrcRect;
    private Rect mDstRect;


    /**
     * Each flag only turns its Paint option on; passing false leaves the Paint's default in place.
     */
    PictureRenderer(boolean isAntiAlias, boolean isFilterBitmap, boolean isDither,
                     int scaleType, TextureView textureView) {
        mScaleType = scaleType;
        mTextureView = textureView;
        mPaint = new Paint();

        if (isAntiAlias)
            mPaint.setAntiAlias(true);
        if (isFilterBitmap)
            mPaint.setFilterBitmap(true);
        if (isDither)
            mPaint.setDither(true);

        mSrcRect = new Rect();
        mDstRect = new Rect();
    }

    void setScaleType(int scaleType) {
        this.mScaleType = scaleType;
    }

    void drawClear() {
        // A zero width or height means the view has no laid-out size yet, so clearing is skipped.
        if (getWidth() != 0 && getHeight() != 0) {
            Canvas canvas = mTextureView.lockCanvas();
            // lockCanvas returns null when the surface is not available; the canvas is unlocked
            // and posted only after a lock has succeeded.
            if (canvas != null) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                mTextureView.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void onDraw(int frame, Bitmap bitmap, int width, int height, int left, int top, int right, int bottom) {
        // A null or recycled bitmap cannot be drawn, so the frame is dropped and the previous
        // content stays on screen.
        if (bitmap == null || bitmap.isRecycled()) return;

        Canvas canvas = mTextureView.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // The source is the bitmap's top-left width-by-height region; drawBitmap stretches it
            // to fill the destination rectangle in view coordinates.
            mSrcRect.set(0, 0, width, height);
            mDstRect.set(left, top, right, bottom);
            canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
            mTextureView.unlockCanvasAndPost(canvas);
        }
    }


    private void calculateScale(int width, int height) {
        // The fit is computed only while mScale is still 0. FIT_CENTER example: view 800x400,
        // image 384x288. Since 800*288=230400 exceeds 400*384=153600, the height is fitted: scale
        // 400/288≈1.389, size 533x400. FIT_CROP takes the opposite branch.
        if (mScale == 0.0f) {
            switch (mScaleType) {
                case FIT_WIDTH:
                    callWidth(width, height);
                    break;
                case FIT_HEIGHT:
                    callHeight(width, height);
                    break;
                case FIT_CENTER:
                    if (getWidth() * height > getHeight() * width) {
                        callHeight(width, height);
                    } else {
                        callWidth(width, height);
                    }
                    break;
                case FIT_CROP:
                    if (getWidth() * height > getHeight() * width) {
                        callWidth(width, height);
                    } else {
                        callHeight(width, height);
                    }
                    break;
            }
        }
    }

    private void callWidth(int width, int height) {
        mScale = getWidth() / (float) width;
        mWidth = getWidth();
        mHeight = (int) (height * mScale);
        state = WIDTH;
    }

    private void callHeight(int width, int height) {
        mScale = getHeight() / (float) height;
        mWidth = (int) (width * mScale);
        mHeight = getHeight();
        state = HEIGHT;
    }


    private int calculateLeft() {
        // Centres the scaled image; with the example above the left offset is (800-533)/2 = 133.
        return (getWidth() - mWidth) / 2;
    }

    private int calculateTop() {
        return (getHeight() - mHeight) / 2;
    }

    private int getWidth() {
        return mTextureView.getWidth();
    }

    private int getHeight() {
        return mTextureView.getHeight();
    }
}
