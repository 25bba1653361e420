package com.pelvino.triton.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvino.triton.mystatus.MyStatusCropFragment;

import java.util.ArrayList;

/**
 * Image view of the status crop screen (MyStatusCropFragment). It draws its crop highlights over
 * the image and lets the user drag them: inside to move, near an edge to resize. The image is
 * panned so a dragged highlight stays in view.
 */
public class CropImageView extends BaseImageView {

    public ArrayList<CropHighlight> highlights = new ArrayList<>();

    private CropHighlight motionHighlight;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHighlight(CropHighlight highlight) {
        highlights.add(highlight);
        invalidate();
    }

    @Override
    protected void onMatrixChanged() {
        // Keeps each highlight drawn over the same part of the image.
        if (highlights == null) {
            return;
        }
        for (CropHighlight highlight : highlights) {
            highlight.setMatrix(getUnrotatedMatrix());
            highlight.invalidate();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No editing while the crop is being saved
        MyStatusCropFragment cropFragment = MyStatusCropFragment.getInstance();
        if (cropFragment != null && cropFragment.isCropInProgress()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (CropHighlight highlight : highlights) {
                    int edge = highlight.getHit(event.getX(), event.getY());
                    if (edge != CropHighlight.GROW_NONE) {
                        motionEdge = edge;
                        motionHighlight = highlight;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    ensureVisible(motionHighlight);
                    // The layout is no longer the untouched default, so Done crops the region.
                    if (cropFragment != null) {
                        cropFragment.setPendingSave(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Pans the image by the smallest amount that brings the highlight back inside the view.
     */
    private void ensureVisible(CropHighlight highlight) {
        Rect r = highlight.getDrawRect();

        int panDeltaX1 = Math.max(0, -r.left);
        int panDeltaX2 = Math.min(0, getWidth() - r.right);
        int panDeltaY1 = Math.max(0, -r.top);
        int panDeltaY2 = Math.min(0, getHeight() - r.bottom);

        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            panBy(panDeltaX, panDeltaY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropHighlight highlight : highlights) {
            highlight.draw(canvas);
        }
    }
}
