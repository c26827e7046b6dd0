/*
 * Draws its image through one matrix: resetZoomAndPan sets it to the fit scale, touch events post
 * scales and translations onto it, and keepInView corrects it after each change before handing it
 * to the view. onTouchEvent is a small state machine in mMode: one finger drags, a second finger
 * zooms, and lifting any finger ends both. mMoved decides whether the final lift counts as a
 * click. canScrollToLeft and canScrollToRight read the same matrix, so a parent can tell whether a
 * drag still belongs to the image.
 */
package com.dratemex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image that fits the view, zooms about the fingers with a pinch and pans with a drag while
 * zoomed. A tap still reaches the click listener.
 */
public class TouchImageView extends ImageView {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 2;

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final int mTouchSlop;
    private int mMode = MODE_NONE;
    /**
     * The scale at which the whole image fits the view.
     */
    private float mFitScale = 1f;
    /**
     * Where the finger was at the last applied move, and the last distance between the first two
     * fingers; each move applies only the change since then.
     */
    private float mLastX, mLastY, mLastSpan;
    /**
     * Set once a drag passes the touch slop or a second finger lands; while it stays false, the
     * lift is a tap.
     */
    private boolean mMoved;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * @return 0 when untouched, 1 while a finger drags, 2 while a pinch zooms
     */
    public int getMode() {
        return mMode;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Any zoom and pan left from the previous image is dropped.
        resetZoomAndPan();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Also covers an image that arrives before layout: the earlier reset returned early at
        // size 0, and it runs here once the size is known.
        resetZoomAndPan();
    }

    /**
     * Fits the whole image in the view, centred.
     */
    public void resetZoomAndPan() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        // Example: a 1600x1200 image in an 800x480 view gives min(0.5, 0.4) = 0.4, so it shows at
        // 640x480, and keepInView centres it with 80 pixels on each side.
        mFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        mMatrix.setScale(mFitScale, mFitScale);
        keepInView();
    }

    /**
     * @return whether a zoomed image hides some of its left side, so it can still pan that way
     */
    public boolean canScrollToLeft() {
        // The half-pixel margin ignores float rounding left by keepInView, so an image resting
        // exactly at the edge is not reported as scrollable.
        return getImageBounds().left < -0.5f;
    }

    /**
     * @return whether a zoomed image hides some of its right side, so it can still pan that way
     */
    public boolean canScrollToRight() {
        return getImageBounds().right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture starts as a possible drag and a possible tap, and the down point is
            // the reference for the slop test.
            mMode = MODE_DRAG;
            mMoved = false;
            mLastX = event.getX();
            mLastY = event.getY();
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            mMode = MODE_ZOOM;
            // A second finger means the gesture can no longer be a tap.
            mMoved = true;
            mLastSpan = span(event);
            break;

        case MotionEvent.ACTION_MOVE:
            if (mMode == MODE_ZOOM && event.getPointerCount() > 1) {
                float span = span(event);
                float zoom = getCurrentScale() / mFitScale;
                // zoom is the current scale relative to the fit scale, and the factor is clamped
                // so the result stays between 1 and MAX_ZOOM. Example: at zoom 3, with the fingers
                // spread to twice their last distance, min(2, 4/3) gives 1.33 and lands on zoom 4;
                // pinching in at zoom 1 is held at a factor of 1.
                float factor = Math.max(1f / zoom, Math.min(span / mLastSpan, MAX_ZOOM / zoom));
                // Scaling about the midpoint of the first two fingers keeps the spot between them
                // fixed on screen.
                mMatrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mLastSpan = span;
                keepInView();
            } else if (mMode == MODE_DRAG) {
                float dx = event.getX() - mLastX;
                float dy = event.getY() - mLastY;
                // The |= keeps mMoved true once it is set. Until the finger leaves the slop
                // square, mLastX and mLastY stay at the down point, so the first pan includes the
                // distance covered inside the slop.
                mMoved |= Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop;
                if (mMoved) {
                    mMatrix.postTranslate(dx, dy);
                    keepInView();
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // The rest of the gesture neither zooms nor pans, so the lifted finger's place never
            // makes the image jump.
            mMode = MODE_NONE;
            break;

        case MotionEvent.ACTION_UP:
            // A gesture that never passed the slop and never had a second finger is a tap, and
            // performClick makes the click listener fire.
            if (!mMoved)
                performClick();
            mMode = MODE_NONE;
            break;

        case MotionEvent.ACTION_CANCEL:
            mMode = MODE_NONE;
            break;
        }
        // Always true, so this view keeps getting the rest of a gesture it took the down for,
        // unless a parent intercepts.
        return true;
    }

    private static float span(MotionEvent event) {
        // Uses pointers 0 and 1 only; any further fingers are ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // MSCALE_X alone is enough because only uniform scales and translations are ever applied
        // to the matrix.
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageBounds() {
        Drawable drawable = getDrawable();
        RectF bounds = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(),
                drawable == null ? 0 : drawable.getIntrinsicHeight());
        // Maps the drawable's intrinsic rectangle through the matrix to find where the image sits
        // in view pixels; with no drawable it is an empty rectangle at the current translation.
        mMatrix.mapRect(bounds);
        return bounds;
    }

    /**
     * Centres the image along a side where it is smaller than the view; along a larger side, closes
     * any gap between its edge and the view's.
     */
    private void keepInView() {
        RectF bounds = getImageBounds();
        mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int viewSize) {
        // Example along an 800-pixel side: an image from 0 to 600 gets (800 - 600 - 0) / 2 = 100
        // and ends up centred. An image from 50 to 2050 is larger than the view, so it gets -50,
        // which closes the gap at its start.
        if (end - start <= viewSize)
            return (viewSize - end - start) / 2;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
