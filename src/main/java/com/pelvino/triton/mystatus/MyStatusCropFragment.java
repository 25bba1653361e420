/*
 * Lets the user crop and rotate an image from a source URI and writes the result to a destination
 * URI, showing a circular preview of the saved file afterwards. readArguments sets both URIs, then
 * onCreateView wires the buttons and calls init. init decodes a downsampled copy into cropSource
 * and, after a short delay, shows it in cropView with a centered highlight. Done either copies the
 * source file unchanged, saves the rotated downsampled bitmap, or decodes the highlighted region
 * from the full file through applyCrop and decodeRegion. It then repoints the matching preview
 * status to the destination.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.crop.BaseImageView;
import com.pelvino.triton.crop.CropHighlight;
import com.pelvino.triton.crop.CropImageView;
import com.pelvino.triton.crop.ImageUtils;
import com.pelvino.triton.crop.ScaledImage;
import com.mursal.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MyStatusCropFragment extends PageFragment implements View.OnClickListener {
    /**
     * Static handle set in onAttach and returned by getInstance; it keeps the last attached
     * fragment.
     */
    private static MyStatusCropFragment instance;
    private static final String TAG = "e";
    private Activity activity;
    private Button cancelButton;
    public CropImageView cropView;
    private Button doneButton;
    private CropHighlight cropHighlight;
    /**
     * Highlight built by CropLayoutHelper. cropHighlight is the one read back from cropView and
     * selected, and applyCrop works only when it is non-null.
     */
    private CropHighlight cropOverlay = null;
    /**
     * Downsampled bitmap of the source, decoded with sampleSize and tagged with rotation.
     * decodeRegion recycles it before reading the full-resolution region.
     */
    private ScaledImage cropSource;
    /**
     * Set when applyCrop starts and cleared only on decode failure or in onPause, so a second tap
     * on Done does not crop again.
     */
    private boolean cropInProgress;
    /**
     * Output caps used by applyCrop; when either is 0 or less, the crop is kept at full size.
     */
    private int maxHeight;
    private int maxWidth;
    private Uri destUri;
    private Uri sourceUri;
    /**
     * Degrees clockwise, starting from the EXIF value and stepped by 90 through 0, 90, 180 and 270
     * by the rotate button.
     */
    private int rotation;
    /**
     * Pixel size of the circular preview drawn after a save: 128 dp on normal or small screens,
     * otherwise 256 dp.
     */
    private int cropSize = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 128 : 256);
    private Handler handler = new Handler();
    private OnSaveListener saveListener;
    /**
     * Power of two used to decode cropSource, passed to getRect so the highlight is reported at
     * the source's resolution. It is 0 if the bounds probe failed.
     */
    private int sampleSize;
    private int aspectWidth;
    private int aspectHeight;
    private boolean usePng;
    /**
     * True while the highlight is still the freshly centered one. It is set each time
     * CropLayoutHelper installs a highlight, cleared by rotation and by a save, and can also be
     * set through setPendingSave. While true, Done skips region decoding.
     */
    private boolean pendingSave = false;
    private ImageView rotateButton;
    private int pendingCount = 0;
    /**
     * Once set by the rotate button it stays true, so Done takes the path that bakes the rotation
     * into the saved bitmap.
     */
    private boolean rotatedByUser = false;

    /**
     * Builds a centered highlight over cropSource in image coordinates and installs it as
     * cropView's only highlight.
     */
    private class CropLayoutHelper {
        /**
         * Covers four fifths of the shorter side, narrowed on one axis to the aspect ratio. For a
         * 1000x600 image with no aspect ratio, this gives a 480x480 square at left 260 and top 60.
         */
        private void centerSquareCrop() {
            if (MyStatusCropFragment.this.cropSource == null) {
                return;
            }
            MyStatusCropFragment.this.cropOverlay = new CropHighlight(MyStatusCropFragment.this.cropView);
            int sizeX = MyStatusCropFragment.this.cropSource.getWidth();
            int sizeY = MyStatusCropFragment.this.cropSource.getHeight();
            Rect imageRect = new Rect(0, 0, sizeX, sizeY);
            int minDimension = (Math.min(sizeX, sizeY) * 4) / 5;
            int height = minDimension;
            int width = minDimension;
            // The aspect is applied only when both terms are non-zero, and the same test decides
            // whether configure locks the ratio.
            if (!(MyStatusCropFragment.this.aspectWidth == 0 || MyStatusCropFragment.this.aspectHeight == 0)) {
                if (MyStatusCropFragment.this.aspectWidth > MyStatusCropFragment.this.aspectHeight) {
                    height = (MyStatusCropFragment.this.aspectHeight * width) / MyStatusCropFragment.this.aspectWidth;
                } else {
                    width = (MyStatusCropFragment.this.aspectWidth * height) / MyStatusCropFragment.this.aspectHeight;
                }
            }
            int left = (int) ((((float) sizeX) - ((float) width)) / 2.0f);
            int top = (int) ((((float) sizeY) - ((float) height)) / 2.0f);
            RectF cropRect = new RectF((float) left, (float) top, ((float) left) + ((float) width), ((float) top) + ((float) height));
            MyStatusCropFragment.this.cropOverlay.configure(MyStatusCropFragment.this.cropView.getUnrotatedMatrix(), imageRect, cropRect, MyStatusCropFragment.this.aspectWidth != 0 && MyStatusCropFragment.this.aspectHeight != 0);
            // Clearing first keeps exactly one highlight, which scheduleCrop relies on when it
            // picks index 0.
            MyStatusCropFragment.this.cropView.highlights.clear();
            MyStatusCropFragment.this.cropView.addHighlight(MyStatusCropFragment.this.cropOverlay);
            MyStatusCropFragment.this.pendingSave = true;
        }

        /**
         * Covers the whole image, or the largest centered band of the aspect ratio. For example,
         * 1000x600 at 16:9 gives width 1000, height 9*1000/16 = 562, and top (600-562)/2 = 19.
         */
        private void centerFitCrop() {
            int width;
            int height;
            if (MyStatusCropFragment.this.cropSource == null) {
                return;
            }
            MyStatusCropFragment.this.cropOverlay = new CropHighlight(MyStatusCropFragment.this.cropView);
            int sizeX = MyStatusCropFragment.this.cropSource.getWidth();
            int sizeY = MyStatusCropFragment.this.cropSource.getHeight();
            Rect imageRect = new Rect(0, 0, sizeX, sizeY);
            if (!(MyStatusCropFragment.this.aspectWidth == 0 || MyStatusCropFragment.this.aspectHeight == 0)) {
                if (MyStatusCropFragment.this.aspectWidth > MyStatusCropFragment.this.aspectHeight) {
                    width = sizeX;
                    height = (MyStatusCropFragment.this.aspectHeight * width) / MyStatusCropFragment.this.aspectWidth;
                } else {
                    height = sizeY;
                    width = (MyStatusCropFragment.this.aspectWidth * height) / MyStatusCropFragment.this.aspectHeight;
                }
            } else {
                width = sizeX;
                height = sizeY;
            }
            int left = (int) ((((float) sizeX) - ((float) width)) / 2.0f);
            int top = (int) ((((float) sizeY) - ((float) height)) / 2.0f);
            RectF cropRect = new RectF((float) left, (float) top, ((float) left) + ((float) width), ((float) top) + ((float) height));
            MyStatusCropFragment.this.cropOverlay.configure(MyStatusCropFragment.this.cropView.getUnrotatedMatrix(), imageRect, cropRect, MyStatusCropFragment.this.aspectWidth != 0 && MyStatusCropFragment.this.aspectHeight != 0);
            MyStatusCropFragment.this.cropView.highlights.clear();
            MyStatusCropFragment.this.cropView.addHighlight(MyStatusCropFragment.this.cropOverlay);
            MyStatusCropFragment.this.pendingSave = true;
        }

        /**
         * Posts the layout so it runs after cropView has taken its image. It then selects the
         * single highlight and stores it in cropHighlight for applyCrop.
         */
        public void scheduleCrop(final boolean isFitCrop) {
            MyStatusCropFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFitCrop) {
                        CropLayoutHelper.this.centerFitCrop();
                    } else {
                        CropLayoutHelper.this.centerSquareCrop();
                    }
                    MyStatusCropFragment.this.cropView.invalidate();
                    if (MyStatusCropFragment.this.cropView.highlights.size() == 1) {
                        MyStatusCropFragment.this.cropHighlight = MyStatusCropFragment.this.cropView.highlights.get(0);
                        MyStatusCropFragment.this.cropHighlight.setSelected(true);
                    }
                }
            });
        }
    }

    public interface OnSaveListener {
        void onSaved(Uri uri);
    }

    public MyStatusCropFragment() {
        this.page = ChatData.Screen.MyStatusCrop;
    }

    /**
     * With pendingSave still set, the crop was never changed, so the source file is copied byte
     * for byte instead of being re-encoded. Otherwise the bitmap is compressed on a later handler
     * turn. A null bitmap does nothing.
     */
    private void onBitmapReady(Bitmap bitmap) {
        if (bitmap != null) {
            if (this.pendingSave) {
                this.pendingSave = false;
                MediaStorage.copyFile(this.sourceUri.getPath(), this.destUri.getPath());
                if (this.saveListener != null) {
                    this.saveListener.onSaved(this.destUri);
                    return;
                }
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MyStatusCropFragment.this.saveBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Reads the selected area at full resolution from the file on disk, not from the downsampled
     * copy. It returns null on any failure.
     */
    private Bitmap decodeRegion(Rect rect, int outWidth, int outHeight) {
        Bitmap croppedImage = null;
        try {
            // Frees the view image and cropSource before the region decode, to reduce memory
            // pressure during it. Afterwards cropSource is no longer usable.
            releaseBitmaps();
            InputStream is = this.activity.getContentResolver().openInputStream(this.sourceUri);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            int decoderWidth = decoder.getWidth();
            int decoderHeight = decoder.getHeight();
            // Maps the rect, given in rotated display coordinates, back into the file's unrotated
            // coordinates. It rotates by -rotation about the origin, then shifts a negative axis
            // by the decoder size. At 90 with height 1000, rect (10,20,110,220) becomes
            // (20,-110,220,-10) and then (20,890,220,990).
            if (this.rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate((float) (-this.rotation));
                RectF trect = new RectF();
                matrix.mapRect(trect, new RectF(rect));
                trect.offset(trect.left < 0.0f ? (float) decoderWidth : 0.0f, trect.top < 0.0f ? (float) decoderHeight : 0.0f);
                rect = new Rect((int) trect.left, (int) trect.top, (int) trect.right, (int) trect.bottom);
                // At 90 or 270 the file's width and height are swapped relative to the display, so
                // the output size is swapped to match the unrotated rect.
                if (this.rotation % 180 != 0) {
                    int swap = outWidth;
                    outWidth = outHeight;
                    outHeight = swap;
                }
            }
            croppedImage = decoder.decodeRegion(rect, new BitmapFactory.Options());
            decoder.recycle();
            is.close();
            // Scales only when the region exceeds the output size in some dimension, using
            // separate x and y factors of out/region.
            if (!(croppedImage == null || (rect.width() <= outWidth && rect.height() <= outHeight))) {
                Matrix matrix2 = new Matrix();
                matrix2.postScale(((float) outWidth) / ((float) rect.width()), ((float) outHeight) / ((float) rect.height()));
                croppedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix2, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Region decode failed", e);
        }
        return croppedImage;
    }

    /**
     * Reads EXIF rotation, picks a sample size, then decodes the downsampled bitmap. Any exception
     * is swallowed and leaves cropSource unchanged.
     */
    private void loadSource(Uri uri) {
        if (uri != null) {
            try {
                ContentResolver cr = this.activity.getContentResolver();
                InputStream imgStream = null;
                this.rotation = ImageUtils.getExifRotation(ImageUtils.resolveFilePath(this.activity, cr, uri));
                this.sampleSize = computeSampleSize(uri);
                imgStream = this.activity.getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = this.sampleSize;
                this.cropSource = new ScaledImage(BitmapFactory.decodeStream(imgStream, null, options), this.rotation);
                imgStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Probes only the bounds, then doubles from 1 until both sides fit getMaxBitmapSize. For
     * 6000x4000 with a limit of 4096, 1 gives 6000, which is too wide, so the result is 2. It
     * returns 0 if the probe throws.
     */
    private int computeSampleSize(Uri uri) {
        int sampleSize = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = this.activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            int maxBitmapSize = getMaxBitmapSize();
            sampleSize = 1;
            while (true) {
                if (options.outHeight / sampleSize <= maxBitmapSize && options.outWidth / sampleSize <= maxBitmapSize) {
                    break;
                }
                sampleSize <<= 1;
            }
        } catch (Exception e) {
        }
        return sampleSize;
    }

    /**
     * Encodes as PNG or as JPEG at quality 90, recycles the bitmap and notifies the listener. The
     * view's image is cleared on the next handler turn even when destUri is null. Errors are
     * swallowed.
     */
    private void saveBitmap(Bitmap bitmap) {
        try {
            if (this.destUri != null) {
                OutputStream outputStream = this.activity.getContentResolver().openOutputStream(this.destUri);
                if (outputStream != null) {
                    bitmap.compress(this.usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.close();
                }
                bitmap.recycle();
                if (this.saveListener != null) {
                    this.saveListener.onSaved(this.destUri);
                }
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MyStatusCropFragment.this.cropView.clearImage();
                }
            });
        } catch (Exception e) {
        }
    }

    public static MyStatusCropFragment getInstance() {
        return instance;
    }

    /**
     * The 100 ms delay gives cropView time before the image is set. An unscaled view is fitted,
     * and the full-image highlight is then scheduled.
     */
    private void setupCropOverlay() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyStatusCropFragment.this.cropView.setImage(MyStatusCropFragment.this.cropSource, true);
                if (MyStatusCropFragment.this.cropView.getScale() == 1.0f) {
                    MyStatusCropFragment.this.cropView.fitImage();
                }
                new CropLayoutHelper().scheduleCrop(true);
            }
        }, 100);
    }

    /**
     * Converts the highlight to source pixels and fits it inside maxWidth by maxHeight while
     * keeping its ratio. It decodes that region, shows it unrotated, and passes the rotated copy
     * on for saving.
     */
    private void applyCrop() {
        if (this.cropHighlight != null && !this.cropInProgress) {
            this.cropInProgress = true;
            Rect rect = this.cropHighlight.getRect(this.sampleSize);
            int width = rect.width();
            int height = rect.height();
            int outWidth = width;
            int outHeight = height;
            // For 3000x2000 with a 1000x1000 cap, the ratio is 1.5 and 1 is not greater than 1.5,
            // so the output is 1000 wide and 2000/3 rounded to 667 high. For 2000x3000, the height
            // becomes 1000 and the width 667.
            if (this.maxWidth > 0 && this.maxHeight > 0 && (width > this.maxWidth || height > this.maxHeight)) {
                float ratio = ((float) width) / ((float) height);
                if (((float) this.maxWidth) / ((float) this.maxHeight) > ratio) {
                    outHeight = this.maxHeight;
                    outWidth = (int) ((((float) this.maxHeight) * ratio) + 0.5f);
                } else {
                    outWidth = this.maxWidth;
                    outHeight = (int) ((((float) this.maxWidth) / ratio) + 0.5f);
                }
            }
            Bitmap croppedImage = null;
            try {
                croppedImage = decodeRegion(rect, outWidth, outHeight);
            } catch (Exception e) {
            }
            if (croppedImage != null) {
                this.cropView.setImage(new ScaledImage(croppedImage, 0), true);
                this.cropView.fitImage();
                this.cropView.highlights.clear();
            } else {
                this.cropInProgress = false;
                init(this.sourceUri, this.destUri);
                return;
            }
            // The region comes from the unrotated file, so the display rotation is applied before
            // saving.
            if (this.rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) this.rotation);
                croppedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, false);
            }
            onBitmapReady(croppedImage);
        }
    }

    private void releaseBitmaps() {
        this.cropView.clearImage();
        if (this.cropSource != null) {
            this.cropSource.recycle();
        }
        System.gc();
    }

    /**
     * Falls back to 2048 when the texture query reports 0, and caps the value at 4096.
     */
    private int getMaxBitmapSize() {
        int maxSize = queryMaxTextureSize();
        if (maxSize == 0) {
            return 2048;
        }
        return Math.min(maxSize, 4096);
    }

    private int queryMaxTextureSize() {
        int[] maxSize = new int[1];
        // GL_MAX_TEXTURE_SIZE
        GLES10.glGetIntegerv(3379, maxSize, 0);
        return maxSize[0];
    }

    private static void setInstance(MyStatusCropFragment fragment) {
        instance = fragment;
    }

    /**
     * Installs a recycler that frees bitmaps cropView drops, stores the URIs and loads the source.
     * The overlay is scheduled only if a bitmap was decoded.
     */
    public void init(Uri source, Uri dest) {
        this.cropView.setRecycler(new BaseImageView.Recycler() {
            @Override
            public void recycle(Bitmap bitmap) {
                bitmap.recycle();
                System.gc();
            }
        });
        this.sourceUri = source;
        this.destUri = dest;
        loadSource(this.sourceUri);
        if (this.cropSource != null) {
            setupCropOverlay();
        }
    }

    /**
     * Takes the URIs from a map whose keys are matched case-insensitively against source and dest,
     * ignoring other keys. It must run before onCreateView, which passes these URIs to init.
     */
    public void readArguments(Object arg1) {
        if (arg1 instanceof HashMap) {
            for (Map.Entry<String, Uri> entry : ((HashMap<String, Uri>) arg1).entrySet()) {
                String key = entry.getKey();
                Uri value = entry.getValue();
                if (key.equalsIgnoreCase("source")) {
                    this.sourceUri = value;
                } else {
                    if (key.equalsIgnoreCase("dest")) {
                        this.destUri = value;
                    }
                }
            }
        }
    }

    public void setPendingSave(boolean save) {
        this.pendingSave = save;
    }

    public boolean isCropInProgress() {
        return this.cropInProgress;
    }

    public boolean isPendingSave() {
        return this.pendingSave;
    }

    @Override
    public void onAttach(Activity activity) {
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mcfBtCancel:
                MainActivity.getInstance().onBackPressed();
                break;
            case R.id.mcfBtDone:
                try {
                    // After a rotation with an untouched highlight, the full downsampled bitmap is
                    // saved through cropSource's matrix. An untouched highlight without rotation
                    // copies the file. Any other case crops.
                    if (this.rotatedByUser && this.pendingSave) {
                        setPendingSave(false);
                        Matrix m = this.cropSource.getMatrix();
                        Bitmap b = this.cropSource.getBitmap();
                        saveBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false));
                    } else if (this.pendingSave && this.cropSource != null) {
                        onBitmapReady(this.cropSource.getBitmap());
                    } else {
                        applyCrop();
                    }
                    // Once the destination file exists, the first preview status pointing at the
                    // source is repointed to it, and the preview reopens. This runs after any
                    // save posted to the handler.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (MediaStorage.isReadableFile(MyStatusCropFragment.this.destUri.getPath())) {
                                    for (int index = 0; index < StatusPreviewFragment.statuses.size(); index++) {
                                        ChatData.MyStatus theStatus = StatusPreviewFragment.statuses.get(index);
                                        if (theStatus.mediaPath.equals(MyStatusCropFragment.this.sourceUri.getPath())) {
                                            theStatus.mediaPath = MyStatusCropFragment.this.destUri.getPath();
                                            MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusPreview);
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    break;
                }
                break;
            case R.id.mcfIvRotate:
                // Each tap adds 90 degrees, wrapping from 270 to 0. pendingSave is cleared, and
                // the overlay rebuild sets it again.
                if (!this.rotatedByUser) {
                    this.rotatedByUser = true;
                }
                setPendingSave(false);
                this.rotation += 90;
                if (this.rotation > 270) {
                    this.rotation =0;
                }
                this.cropSource.setRotation(this.rotation);
                setupCropOverlay();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mystatus_crop, container, false);
        this.activity =getActivity();
        this.cropView = (CropImageView) root.findViewById(R.id.mcfIvCrop);
        CropImageView cropImageView = this.cropView;
        cropImageView.highlights.clear();
        this.cancelButton = (Button) root.findViewById(R.id.mcfBtCancel);
        this.doneButton = (Button) root.findViewById(R.id.mcfBtDone);
        this.rotateButton = (ImageView) root.findViewById(R.id.mcfIvRotate);
        this.rotateButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        MainActivity.getInstance().togglePanel(false);
        this.doneButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.rotateButton.setOnClickListener(this);
        // After a save, reads the written file back from its resolved path and shows it as a
        // circle of cropSize pixels in cropView.
        this.saveListener = new OnSaveListener() {
            @Override
            public void onSaved(Uri uri) {
                BitmapDrawable drawable = (BitmapDrawable) Drawable.createFromPath(new File(ImageUtils.resolveFilePath(uri, MainActivity.getCurrentActivity().getContentResolver())).getAbsolutePath());
                MyStatusCropFragment.this.cropView.setImageBitmap(BitmapUtils.makeCircular(drawable.getBitmap(), MyStatusCropFragment.this.cropSize));
            }
        };
        // Runs at the end so that the views and listener it uses are in place.
        init(this.sourceUri, this.destUri);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the busy flag so Done works again after the fragment returns.
        this.cropInProgress = false;
    }
}
