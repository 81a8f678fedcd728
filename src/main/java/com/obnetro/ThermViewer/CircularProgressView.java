/*
 * Draws a circular progress ring as an ImageView whose image is an inner Drawable that reads the
 * view's fields on every draw. It draws a background ring, then a thinner foreground ring on top
 * of it, then an arc in the second color that sweeps mProcess/mTotal of a full turn. The setters
 * store the new value and invalidate that drawable so the next draw picks it up. onMeasure keeps
 * the view square, and the drawable relies on that because it sizes everything from the width
 * alone.
 */
package com.obnetro.ThermViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnetro.ThermViewer.utils.DensityUtils;

public class CircularProgressView extends ImageView {

    private int mStroke = 3;
    private int mProcess = 0;
    private int mTotal = 60000;
    private int mBgColor = 0xFF000000;
    private int mNormalColor = 0xFFFFFFFF;
    private int mSecondColor = 0xFFFF0000;
    private int mStartAngle = -90;
    /**
     * When true, draw caps the arc at 340 degrees and rotates its start once progress passes that
     * point.
     */
    public boolean LangMode = false;

    private Paint mPaint;
    private Drawable mDrawable;
    private RectF mRectF;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Runs once per instance, so every draw uses the value returned here rather than the
        // initial 3.
        mStroke = DensityUtils.dp2px(getContext(), mStroke);

        mPaint = new Paint();
        mPaint.setColor(mNormalColor);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mDrawable = new Progress();
        setImageDrawable(mDrawable);
    }

    public void setTotal(int total) {
        mTotal = total;
        mDrawable.invalidateSelf();
    }

    public void setProcess(int progress) {
        mProcess = progress;
        // The invalidate is posted through View.post, so it runs on the UI thread whichever thread
        // sets the progress.
        post(new Runnable() {
            @Override
            public void run() {
                mDrawable.invalidateSelf();
            }
        });
    }


    private class Progress extends Drawable {

        @Override
        public void draw(Canvas canvas) {
            int width = getWidth();
            int width_r = width >> 1;
            // Inset from the edge so the stroke is not clipped; for example, a 9 px stroke gives
            // (9 >> 2) + 3 = 5 px.
            int pd = (mStroke >> 2) + 3;
            // Set from the width of every draw, so the arc follows a resize like the circles.
            if (mRectF == null)
                mRectF = new RectF();
            mRectF.set(pd, pd, width - pd, width - pd);

            mPaint.setColor(mBgColor);
            mPaint.setStrokeWidth(mStroke);
            // The background ring is drawn wide first and the foreground ring 2 px narrower over
            // it, so 1 px of background shows on each side.
            canvas.drawCircle(width_r, width_r, width_r - pd, mPaint);

            mPaint.setColor(mNormalColor);
            mPaint.setStrokeWidth(mStroke - 2);
            canvas.drawCircle(width_r, width_r, width_r - pd, mPaint);

            mPaint.setColor(mSecondColor);
            // Sweep in degrees; for example, 30000 of the default total 60000 gives 180, half a
            // turn.
            float p = (float) (mProcess * 360) / mTotal;
            if(LangMode){
                // Past 340 degrees the sweep stays at 340 and the start moves so the leading end
                // still lands at p - 90. With p = 350 the start is (370 % 360) - 90 = -80 and the
                // arc ends at 260, leaving a 20 degree gap behind it. mStartAngle keeps that value
                // on later draws until the other branch resets it.
                if (p > 340) {
                    mStartAngle = ((int) p + 20) % 360 - 90;
                    p = 340;
                }
                canvas.drawArc(mRectF, mStartAngle, p, false, mPaint);
            }else{
                // -90 is twelve o'clock in Canvas angles, so the arc grows clockwise from the top.
                mStartAngle=-90;
                canvas.drawArc(mRectF, mStartAngle, p, false, mPaint);
            }

        }

        /**
         * Alpha and color filters are ignored; the ring colors come only from the view's fields.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
    }

    /**
     * Uses one measure spec for both dimensions so the view is square: the height spec when the
     * width is wrap_content, otherwise the width spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
