package com.fenlalio.moefragmentex.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms its image with a two-finger pinch, around the point between the
 * fingers, from the fitted size up to MAX_SCALE times it, and moves a zoomed image with one
 * finger. A new image starts fitted again.
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image
     */
    private float scale = 1f;
    /**
     * Where the finger still down was at the last event, to move a zoomed image with it
     */
    private float lastX, lastY;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A pinch is not a long press
        if (scaleDetector.isInProgress()) cancelLongPress();
        if (scale > 1f) {
            // A zoomed image moves with one finger, and a parent such as a ViewPager doesn't take the drag
            getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                setImageMatrix(matrix);
            }
        }
        // When the first of two fingers is lifted, the second one stays down
        int remaining = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(remaining);
        lastY = event.getY(remaining);
        super.onTouchEvent(event);
        // Always take the gesture, so the second finger reaches the detector
        return true;
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Keep a parent such as a ViewPager from taking the gesture
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            if (newScale == 1f) {
                // Back to the fitted, centred image
                setScaleType(ScaleType.FIT_CENTER);
            } else {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted image as it is drawn
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
            }
            scale = newScale;
            return true;
        }
    }
}
