package com.pelvino.triton.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap together with the rotation it must be shown at (0, 90, 180 or 270 degrees, usually
 * from EXIF). Width and height are those of the rotated image, as it appears on screen.
 */
public class ScaledImage {

    private Bitmap bitmap;
    private int rotation;

    public ScaledImage(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation % 360;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 360;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Rotates the bitmap about its centre and moves the result back to the origin, so the rotated
     * image spans (0, 0) to (getWidth(), getHeight()). A 400x300 bitmap at 90 degrees maps onto
     * 300x400.
     */
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            int cx = bitmap.getWidth() / 2;
            int cy = bitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    /**
     * True for 90 and 270 degrees, where the shown width is the bitmap height.
     */
    public boolean isOrientationChanged() {
        return (rotation / 90) % 2 != 0;
    }

    public int getWidth() {
        if (bitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        if (bitmap == null) {
            return 0;
        }
        return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
