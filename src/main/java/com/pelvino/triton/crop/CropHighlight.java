package com.pelvino.triton.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle over a CropImageView. It is kept in image coordinates (cropRect, inside
 * imageRect) and drawn through the view's matrix: the area outside is dimmed, and when selected the
 * edges carry handles that can be dragged to grow or shrink it. Dragging inside moves it.
 */
public class CropHighlight {

    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 1 << 1;
    public static final int GROW_RIGHT_EDGE = 1 << 2;
    public static final int GROW_TOP_EDGE = 1 << 3;
    public static final int GROW_BOTTOM_EDGE = 1 << 4;
    public static final int MOVE = 1 << 5;

    // Smallest side of the crop, in image pixels
    private static final float MIN_SIZE = 25f;

    private final View view;
    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final float density;

    private Matrix matrix = new Matrix();
    private RectF cropRect = new RectF();
    private RectF imageRect = new RectF();
    private Rect drawRect = new Rect();
    private boolean maintainAspect;
    private float initialAspectRatio = 1f;
    private boolean selected;

    public CropHighlight(View view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;

        outsidePaint.setColor(0x88000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setAntiAlias(true);
    }

    /**
     * m maps image coordinates to the view; cropRect must lie inside imageRect. With maintainAspect
     * the width to height ratio of cropRect is kept while resizing.
     */
    public void configure(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspect) {
        this.matrix = new Matrix(m);
        this.cropRect = cropRect;
        this.imageRect = new RectF(imageRect);
        this.maintainAspect = maintainAspect;
        this.initialAspectRatio = cropRect.height() == 0 ? 1f : cropRect.width() / cropRect.height();
        this.drawRect = computeLayout();
    }

    public void setMatrix(Matrix m) {
        this.matrix = new Matrix(m);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        view.invalidate();
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The crop in image coordinates multiplied by scale, e.g. the sample size the image was decoded
     * with, which gives the rectangle in the full-size source.
     */
    public Rect getRect(int scale) {
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    public Rect getDrawRect() {
        return drawRect;
    }

    /**
     * Recomputes the on-screen rectangle after the matrix or the crop changed.
     */
    public void invalidate() {
        drawRect = computeLayout();
    }

    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    void draw(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();

        // Dims the four bands around the crop.
        canvas.drawRect(0, 0, width, drawRect.top, outsidePaint);
        canvas.drawRect(0, drawRect.bottom, width, height, outsidePaint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, outsidePaint);
        canvas.drawRect(drawRect.right, drawRect.top, width, drawRect.bottom, outsidePaint);

        canvas.drawRect(drawRect, outlinePaint);

        if (selected) {
            float radius = 6 * density;
            float xMiddle = drawRect.left + drawRect.width() / 2f;
            float yMiddle = drawRect.top + drawRect.height() / 2f;
            canvas.drawCircle(drawRect.left, yMiddle, radius, handlePaint);
            canvas.drawCircle(drawRect.right, yMiddle, radius, handlePaint);
            canvas.drawCircle(xMiddle, drawRect.top, radius, handlePaint);
            canvas.drawCircle(xMiddle, drawRect.bottom, radius, handlePaint);
        }
    }

    /**
     * Which edges a touch at (x, y) in view coordinates grabs. Within 20 dp of an edge it grows
     * that edge (two edges at a corner); elsewhere inside it moves the crop.
     */
    int getHit(float x, float y) {
        Rect r = drawRect;
        final float hysteresis = 20f * density;
        int retval = GROW_NONE;

        boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        boolean horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);

        if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }

        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /**
     * Applies a drag of (dx, dy) view pixels for the edges from getHit.
     */
    void handleMotion(int edge, float dx, float dy) {
        if (edge == GROW_NONE || drawRect.width() == 0 || drawRect.height() == 0) {
            return;
        }

        // View pixels to image pixels
        float xDelta = dx * (cropRect.width() / drawRect.width());
        float yDelta = dy * (cropRect.height() / drawRect.height());

        if (edge == MOVE) {
            moveBy(xDelta, yDelta);
            return;
        }

        if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
            xDelta = 0;
        }
        if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
            yDelta = 0;
        }
        // Dragging the left or top edge outwards is a negative delta that must grow the crop.
        xDelta = xDelta * (((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1);
        yDelta = yDelta * (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1);
        growBy(xDelta, yDelta);
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);

        // Pushed back inside the image
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));

        drawRect = computeLayout();
        view.invalidate();
    }

    /**
     * Grows (or with negative values shrinks) the crop about its centre by dx on each side
     * horizontally and dy vertically, staying inside the image and above the minimum size.
     */
    private void growBy(float dx, float dy) {
        if (maintainAspect) {
            if (dx != 0) {
                dy = dx / initialAspectRatio;
            } else if (dy != 0) {
                dx = dy * initialAspectRatio;
            }
        }

        RectF r = new RectF(cropRect);
        // No wider or taller than the image
        if (dx > 0 && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2f;
            if (maintainAspect) {
                dy = dx / initialAspectRatio;
            }
        }
        if (dy > 0 && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2f;
            if (maintainAspect) {
                dx = dy * initialAspectRatio;
            }
        }

        r.inset(-dx, -dy);

        // No smaller than the minimum
        if (r.width() < MIN_SIZE) {
            r.inset(-(MIN_SIZE - r.width()) / 2f, 0f);
        }
        float heightCap = maintainAspect ? (MIN_SIZE / initialAspectRatio) : MIN_SIZE;
        if (r.height() < heightCap) {
            r.inset(0f, -(heightCap - r.height()) / 2f);
        }

        // Pushed back inside the image
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0f);
        } else if (r.right > imageRect.right) {
            r.offset(-(r.right - imageRect.right), 0f);
        }
        if (r.top < imageRect.top) {
            r.offset(0f, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0f, -(r.bottom - imageRect.bottom));
        }

        cropRect.set(r);
        drawRect = computeLayout();
        view.invalidate();
    }
}
