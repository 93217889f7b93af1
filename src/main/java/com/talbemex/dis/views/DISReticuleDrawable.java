/*
 * Draws a light gray crosshair of four short tick lines around the view's center, with an open gap
 * in the middle. The tick path is rebuilt whenever layout changes or a new center offset is set.
 * Each rebuild also moves the whole view with setX and setY from its laid-out left and top, by a
 * fraction of its own size.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.disutils.DISDebugLog;

/**
 * Draws a default reticule on top of the Camera Preview
 * This can be swapped out for any camera preview view you wish.
 */
public class DISReticuleDrawable extends View {

    /**
     * The gap between the center and each tick is the smaller side divided by 9, using integer
     * division. For example, a smaller side of 360 gives a gap of 40.
     */
    private final static int PADDING_FACTOR = 9;
    /**
     * Each tick is the smaller side divided by 8.0. For example, a smaller side of 360 gives ticks
     * 45 pixels long.
     */
    private final static float LINE_FACTOR = 8.0f;
    private final static int STROKE_WIDTH = 2;

    private Paint mPaint;
    private Path mReticulePath;

    private int mParentWidth;
    private int mParentHeight;
    private float mHOffset = 0.0f;
    private float mVOffset = 0.0f;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            int w = right - left;
            int h = bottom - top;
            // If right minus left comes out as zero, the right edge itself is used as the width.
            if( w == 0 ) {
                w = right;
            }
            if( h == 0 ) {
                h = top;
            }

            // The size is doubled here and halved again in drawReticule, so an offset of 0.25 on a
            // 400 pixel wide view moves it 800 * 0.25 / 2 = 100 pixels.
            mParentWidth = w * 2 ;
            mParentHeight = h * 2;

            drawReticule();
        }
    }

    public void setCenterOffset(float hPercent, float vPercent) {
        mHOffset = hPercent;
        mVOffset = vPercent;
        drawReticule();
    }

    public DISReticuleDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

        mReticulePath = new Path();
        mPaint = new Paint();
    }

    private void drawReticule() {

        // convert dp to density pixels
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts the 2 dp stroke to pixels, rounded. At density 3 that is (int)(6 + 0.5) = 6.
        int width = (int) (STROKE_WIDTH * scale + 0.5f);

        mPaint.setARGB(0xFF, 0xCC, 0xCC, 0xCC);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(width);

        int w = getWidth();
        int h = getHeight();

        int cX = w >> 1;
        int cY = h >> 1;

        int smallerSide = w > h ? h : w;

        float padFix = smallerSide / PADDING_FACTOR;
        float lineFix = smallerSide / LINE_FACTOR;

        DISDebugLog.Write("RET: w: " + w + ", h: " + h + ", cX: " + cX + ", cY: " + cY);

        // A fresh path is built each time, so ticks from an earlier size or offset do not pile up.
        mReticulePath = null;
        mReticulePath = new Path();
        mReticulePath.moveTo(cX, cY - padFix);
        mReticulePath.lineTo(cX, cY - padFix - lineFix);
        mReticulePath.moveTo(cX, cY + padFix);
        mReticulePath.lineTo(cX, cY + padFix + lineFix);

        mReticulePath.moveTo(cX - padFix, cY);
        mReticulePath.lineTo(cX - padFix - lineFix, cY);

        mReticulePath.moveTo(cX + padFix, cY);
        mReticulePath.lineTo(cX + padFix + lineFix, cY);

        // translate the center
        float x1 = getLeft();
        float y1 = getTop();

        // Offsets from the laid-out position, so repeated calls keep the same place.
        setX((mParentWidth * mHOffset) / 2.0f + x1);
        setY((mParentHeight * mVOffset) / 2.0f + y1);

        invalidate();

    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears the canvas first so only the reticule shows over the preview behind it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPath(this.mReticulePath, this.mPaint);
    }

}
