package com.pelvino.triton.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows a ScaledImage through two matrices: the base matrix fits the rotated image
 * into the view (at most 3x enlarged) and centres it, and the supplementary matrix holds the
 * user's pan on top of that.
 */
public abstract class BaseImageView extends ImageView {

    /**
     * Receives each bitmap the view stops showing, so the owner can free it.
     */
    public interface Recycler {
        void recycle(Bitmap bitmap);
    }

    private static final float MAX_FIT_SCALE = 3f;

    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    protected ScaledImage displayed = new ScaledImage(null, 0);

    private Recycler recycler;
    private Runnable onLayoutRunnable;

    public BaseImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setRecycler(Recycler recycler) {
        this.recycler = recycler;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An image set before the first layout is installed now that the view has a size.
        Runnable pending = onLayoutRunnable;
        if (pending != null) {
            onLayoutRunnable = null;
            pending.run();
        }
        if (displayed.getBitmap() != null) {
            getProperBaseMatrix(displayed, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
            onMatrixChanged();
        }
    }

    /**
     * A plain bitmap is shown unrotated and fitted, like any other image.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImage(new ScaledImage(bitmap, 0), true);
    }

    private void setDisplayed(ScaledImage image) {
        Bitmap old = displayed.getBitmap();
        super.setImageBitmap(image.getBitmap());
        displayed = image;
        if (old != null && old != image.getBitmap() && recycler != null) {
            recycler.recycle(old);
        }
    }

    /**
     * Removes the image. The bitmap it showed goes to the recycler.
     */
    public void clearImage() {
        setImage(null, true);
    }

    /**
     * Shows the image fitted and centred. With resetSupp the user's pan is dropped as well. Before
     * the view is laid out, the image is installed at the first layout.
     */
    public void setImage(final ScaledImage image, final boolean resetSupp) {
        if (getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImage(image, resetSupp);
                }
            };
            return;
        }

        ScaledImage shown = image != null ? image : new ScaledImage(null, 0);
        if (shown.getBitmap() != null) {
            getProperBaseMatrix(shown, baseMatrix, true);
        } else {
            baseMatrix.reset();
        }
        setDisplayed(shown);

        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        onMatrixChanged();
    }

    /**
     * Centres the image on each axis where it is smaller than the view, and otherwise closes any
     * gap at the view edges.
     */
    public void fitImage() {
        Bitmap bitmap = displayed.getBitmap();
        if (bitmap == null) {
            return;
        }

        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);

        float deltaX = 0;
        float deltaY = 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (rect.height() < viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        if (rect.width() < viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        panBy(deltaX, deltaY);
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
        onMatrixChanged();
    }

    /**
     * Called whenever the shown matrix changes, after it is applied.
     */
    protected void onMatrixChanged() {
    }

    /**
     * Zoom of the supplementary matrix; 1 is the fitted image.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Maps coordinates of the rotated image (0 to getWidth(), 0 to getHeight()) to the view, with
     * the rotation itself left out.
     */
    public Matrix getUnrotatedMatrix() {
        Matrix unrotated = new Matrix();
        getProperBaseMatrix(displayed, unrotated, false);
        unrotated.postConcat(suppMatrix);
        return unrotated;
    }

    private void getProperBaseMatrix(ScaledImage image, Matrix matrix, boolean includeRotation) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float width = image.getWidth();
        float height = image.getHeight();
        matrix.reset();
        if (width <= 0 || height <= 0) {
            return;
        }

        // A 1000x500 image in a 500x500 view gets 0.5 and sits 125 px from the top.
        float scale = Math.min(Math.min(viewWidth / width, MAX_FIT_SCALE), Math.min(viewHeight / height, MAX_FIT_SCALE));
        if (includeRotation) {
            matrix.postConcat(image.getMatrix());
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
    }
}
