package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoomable image view: pinch or double tap to zoom, drag to pan while zoomed. The image is fitted
 * and centred when shown or reset. A horizontal fling on an image that is not zoomed is reported
 * to the swipe listener as "toleft" (finger moved right to left) or "toright". The listener is
 * shared by every TouchImageView, so registering it once covers all of them.
 */
public class TouchImageView extends ImageView {

    public interface SwipeListener {
        void onSwipe(String direction);
    }

    private static SwipeListener swipeListener = null;

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix imageMatrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF lastTouch = new PointF();
    private float currentScale = MIN_SCALE;
    private float fitWidth;
    private float fitHeight;
    private int viewWidth;
    private int viewHeight;
    private boolean dragging = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public static void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    private void init(Context context) {
        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public boolean isZoomed() {
        return currentScale > MIN_SCALE + 0.01f;
    }

    /**
     * Back to the fitted, centred image.
     */
    public void resetZoom() {
        currentScale = MIN_SCALE;
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        resetZoom();
    }

    /**
     * Scales the drawable to fit inside the view, keeping its aspect ratio, and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            dw = viewWidth;
            dh = viewHeight;
        }
        float scale = Math.min((float) viewWidth / dw, (float) viewHeight / dh);
        fitWidth = dw * scale;
        fitHeight = dh * scale;
        imageMatrix.reset();
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - fitWidth) / 2f, (viewHeight - fitHeight) / 2f);
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = currentScale * factor;
        if (target > MAX_SCALE) {
            factor = MAX_SCALE / currentScale;
        } else if (target < MIN_SCALE) {
            factor = MIN_SCALE / currentScale;
        }
        currentScale *= factor;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        setImageMatrix(imageMatrix);
    }

    /**
     * A side smaller than the view stays centred; a larger one may not leave a gap at its edges.
     */
    private void keepInBounds() {
        imageMatrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float width = fitWidth * currentScale;
        float height = fitHeight * currentScale;
        imageMatrix.postTranslate(boundOffset(transX, viewWidth, width), boundOffset(transY, viewHeight, height));
    }

    private float boundOffset(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans < viewSize - contentSize) {
            return viewSize - contentSize - trans;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // While zoomed the view keeps the gesture, so a pager around it does not turn the page.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(isZoomed());
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && isZoomed() && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                    keepInBounds();
                    setImageMatrix(imageMatrix);
                }
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isZoomed()) {
                resetZoom();
            } else {
                zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isZoomed() || swipeListener == null) {
                return false;
            }
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                swipeListener.onSwipe(velocityX < 0 ? "toleft" : "toright");
                return true;
            }
            return false;
        }
    }
}
