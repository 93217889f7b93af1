/*
 * Spins an image by redrawing it rotated by a fixed number of degrees per step. A main-looper
 * Handler drives it with a message about every 50 ms. Start loads the image set by setSingleImage,
 * resets the step index to 0 and queues an immediate tick. Each tick advances the index, shows the
 * view and invalidates it, then schedules the next tick. Stop only raises a flag; the next tick
 * clears pending messages, sets the index to -1 and hides the view. A reentrant lock is shared by
 * onDraw, Start, SetOverlayImage and the handler.
 */
package com.talbemex.dis.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.disutils.DISDebugLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An image which can be spun around.
 *
 */
@SuppressLint("DrawAllocation")
public class DISSpinnerView extends ImageView {

    private final static int HANDLE_SPINNER = 100;
    public static int ONE_SECOND_MILLISECS = 1000;

    public enum MODE {
        CIRCLE_D
    };

    /**
     * 1000 / 20 gives 50 ms between steps, about twenty frames a second.
     */
    private int CIRCLE_D_MILLISECS = ONE_SECOND_MILLISECS / 20;

    /**
     * -1 means stopped. At -1 the handler hides the view and onDraw skips the overlay.
     */
    private int mSpinnerIndex = -1;
    private int mMillisecs = CIRCLE_D_MILLISECS;
    /**
     * It is reentrant because the handler holds the lock while it calls StopTimer, which locks it
     * again.
     */
    private ReentrantLock _lock = new ReentrantLock();
    /**
     * Each view owns one handler, and it targets the main looper.
     */
    private SpinnerHandler mHandler = new SpinnerHandler(this);
    private Bitmap mOverlayImage = null;
    /**
     * A value of 0 means no background fill is drawn.
     */
    private int mBackgroundColor = 0;
    private int mBackgroundOpacity = 255;

    private int mDegrees;
    private int mSteps;
    protected int mParentWidth;
    protected int mParentHeight;
    protected float mHOffset;
    protected float mVOffset;
    private int mSingleImage;


    public DISSpinnerView(Context context) {
        super(context);
    }


    public DISSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DISSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /// <summary>
    /// Image will be rotated degrees per step
    /// </summary>
    public void setSingleImage(int singleImage, int steps, int degrees) {
        // This resource id is loaded by Start. The image turns by degrees times the step index,
        // and the index wraps after steps. For example, steps 8 and degrees 45 cycle the index 1
        // to 8 for angles 45 to 360.
        mSingleImage = singleImage;
        mSteps = steps;
        mDegrees = degrees;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            int w = right - left;
            int h = bottom - top;
            if (w == 0) {
                w = right;
            }
            if (h == 0) {
                h = top;
            }

            // The size is doubled here and halved in updateLocation, so the offsets are fractions
            // of the view's own width and height.
            mParentWidth = w * 2;
            mParentHeight = h * 2;

            updateLocation();
        }
    }

    public void setCenterOffset(float hPercent, float vPercent) {
        mHOffset = hPercent;
        mVOffset = vPercent;
        updateLocation();
        invalidate();
    }

    /**
     * Offsets from the laid-out position, so repeated calls keep the same place.
     */
    private void updateLocation() {
        // The position is taken from getLeft and getTop, not from getX and getY. Repeated offset
        // calls therefore do not add up.
        float x1 = getLeft();
        float y1 = getTop();
        setX((mParentWidth * mHOffset) / 2.0f + x1);
        setY((mParentHeight * mVOffset) / 2.0f + y1);
    }

    public void SetBackgroundColor(int rgbColor) {
        mBackgroundColor = rgbColor;
    }

    public void SetBackgroundOpacity(int opacity) {
        mBackgroundOpacity = opacity;
    }


    public void onDraw(Canvas canvas) {
        try {
            _lock.lock();

            // The background is drawn before the canvas is rotated, so it stays upright and covers
            // the whole view.
            if (mBackgroundColor != 0) {
                Paint paint = new Paint();
                paint.setColor(mBackgroundColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(mBackgroundOpacity);

                Rect destRect = new Rect(0, 0, this.getWidth(), this.getHeight());
                canvas.drawRect(destRect, paint);
            }

            {
                canvas.save();

                float angle = (float) mDegrees * mSpinnerIndex;

                // The rotation is around the view's center. Save and restore keep the overlay
                // drawn below unrotated.
                canvas.rotate(angle, this.getWidth() / 2, this.getHeight() / 2);

                super.onDraw(canvas);

                canvas.restore();
            }

            // The overlay bitmap is drawn centered at its own pixel size, and only while spinning.
            if (mOverlayImage != null && mSpinnerIndex != -1) {
                int width = mOverlayImage.getWidth();
                int height = mOverlayImage.getHeight();
                if (width > 0 && height > 0) {

                    Rect srcRect = new Rect(0, 0, width, height);
                    int x = (canvas.getWidth() - width) / 2;
                    int y = (canvas.getHeight() - height) / 2;

                    Rect dstRect = new Rect(x, y, x + width, y + height);
                    canvas.drawBitmap(mOverlayImage, srcRect, dstRect, null);
                }
            }

            _lock.unlock();

        } catch (Exception ex) {
            DISDebugLog.Write("DMSSpinnerView.onDraw", ex);
        }
    }

    public void SetOverlayImage(Bitmap bitmap) {
        try {
            _lock.lock();
            mOverlayImage = bitmap;
            _lock.unlock();
            invalidate();
        } catch (Exception ex) {
            DISDebugLog.Write("DMSSpinnerView.SetOverlayImage", ex);
        }
    }

    public void Start() {
        try {
            // Removes queued ticks before restarting. Otherwise a second Start would add a second
            // tick chain and double the speed.
            StopTimer();
            _lock.lock();

            setImageResource(mSingleImage);

            mSpinnerIndex = 0;
            // true sends the tick without delay, but it still runs later through the handler on
            // the main looper.
            updateSpinner(true);

            _lock.unlock();
        } catch (Exception ex) {
            DISDebugLog.Write("DMSSpinnerView.Start", ex);
        }
    }

    private boolean mStopFlag = false;

    public void Stop() {
        // Only sets a flag. The actual stop happens on the next tick, under the lock.
        mStopFlag = true;
    }

    private void StopTimer() {
        try {
            _lock.lock();
            mHandler.removeMessages(HANDLE_SPINNER);
            mSpinnerIndex = -1;
            _lock.unlock();
        } catch (Exception ex) {
            DISDebugLog.Write("DMSSpinnerView.StopTimer", ex);
        }
    }

    private void updateSpinner(boolean now) {
        Message msg = mHandler.obtainMessage(HANDLE_SPINNER);
        if (now) {
            msg.sendToTarget();
        } else {
            mHandler.sendMessageDelayed(msg, mMillisecs);
        }
    }

    public void Show() {
        // isShown also checks the ancestors, so visibility is set only when the view is not
        // already visible on screen.
        if (!isShown()) {
            setVisibility(View.VISIBLE);
        }
    }

    public void Hide() {
        if (isShown()) {
            setVisibility(View.INVISIBLE);
        }
    }


    static class SpinnerHandler extends Handler {

        private final WeakReference<DISSpinnerView> mSpinnerView;

        SpinnerHandler(DISSpinnerView spinnerView) {
            // Using the main looper lets the ticks touch the view safely on the UI thread.
            super(Looper.getMainLooper());
            // The weak reference stops queued messages from keeping the view alive. Once the view
            // is collected, the tick returns without rescheduling, which ends the loop.
            mSpinnerView = new WeakReference<DISSpinnerView>(spinnerView);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg == null) {
                return;
            }

            // get a reference to the outer class equivalent
            DISSpinnerView spinnerView = mSpinnerView.get();
            if (spinnerView == null) {
                return;
            }

            switch (msg.what) {

                case HANDLE_SPINNER:
                    try {
                        spinnerView._lock.lock();

                        if (spinnerView.mStopFlag) {
                            // The flag is cleared once it has been acted on, so a later Start is
                            // not stopped by an old request.
                            spinnerView.mStopFlag = false;
                            spinnerView.StopTimer();
                        }

                        if (spinnerView.mSpinnerIndex == -1) {
                            spinnerView.Hide();
                        } else {
                            // Wraps the index back to 0 once it reaches the step count, and it is
                            // then incremented to 1. The drawn index therefore runs from 1 to
                            // mSteps.
                            if (spinnerView.mSpinnerIndex < 0 || spinnerView.mSpinnerIndex >= spinnerView.mSteps) {
                                spinnerView.mSpinnerIndex = 0;
                            }
                            spinnerView.mSpinnerIndex++;
                            spinnerView.Show();
                            spinnerView.invalidate(); // ask Android to update the screen
                        }

                        spinnerView._lock.unlock();

                        // must always updateSpinner, even if hidden.
                        spinnerView.updateSpinner(false);

                    } catch (Exception ex) {
                        DISDebugLog.Write("DMSSpinnerView.UpdateSpinnerRunnable.run", ex);
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }

}
